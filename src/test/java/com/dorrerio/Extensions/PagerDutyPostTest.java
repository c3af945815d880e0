/*
 * Calls PagerDuty.sendhttpPostrequest directly against a local HttpServer whose paths echo,
 * redirect, fail or return gzip. /echo sends back the request body and the X-Route header, joined
 * by "|", so one string shows whether both survived a redirect. The helper is expected to give ""
 * for a cross-origin redirect or a failing status, and decoded text for a gzip body.
 */
package com.dorrerio.Extensions;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * PagerDuty's own POST helper, against a small server that redirects, fails and compresses.
 */
public class PagerDutyPostTest
{
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int port = server.getAddress().getPort();
        base = "http://127.0.0.1:" + port;
        // Answers 202, so the helper must treat 202 as success.
        server.createContext("/echo", exchange -> answer(exchange, 202,
                (new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "|" + exchange.getRequestHeaders().getFirst("X-Route")).getBytes(StandardCharsets.UTF_8)));
        // A relative Location resolves to the same scheme, host and port.
        server.createContext("/moved", exchange -> redirect(exchange, "/echo"));
        // The same server under another host name is another origin.
        server.createContext("/away", exchange -> redirect(exchange, "http://localhost:" + port + "/echo"));
        server.createContext("/fail", exchange -> answer(exchange, 500, "down".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/gzip", exchange -> {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            // Closing the stream writes the gzip trailer before toByteArray; without it the data
            // would be incomplete.
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped))
            {
                gzip.write("{\"status\":\"success\"}".getBytes(StandardCharsets.UTF_8));
            }
            // No Content-Encoding header is sent, yet the test expects decoded text.
            answer(exchange, 200, zipped.toByteArray());
        });
        server.start();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        // Drains the request body first; on /echo it was already read, so this read returns
        // nothing.
        exchange.getRequestBody().readAllBytes();
        // For a redirect's empty body, length 0 makes HttpServer use chunked encoding, and close
        // ends the response with no chunks.
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException
    {
        exchange.getResponseHeaders().add("Location", location);
        answer(exchange, 302, new byte[0]);
    }

    private String post(String path)
    {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Route", "r1");
        return PagerDuty.sendhttpPostrequest(base + path, "{\"a\":1}", 5000, null, headers);
    }

    @Test
    public void redirectIsFollowedOnlyWithinTheSameOrigin()
    {
        assertEquals("{\"a\":1}|r1", post("/moved"));
        // The redirect goes to another host name, so it is not followed and the call gives "".
        assertEquals("", post("/away"));
    }

    @Test
    public void otherFailingStatusGivesEmptyString()
    {
        assertEquals("", post("/fail"));
    }

    @Test
    public void gzipBodyComesBackDecoded()
    {
        assertEquals("{\"status\":\"success\"}", post("/gzip"));
    }
}
