/*
 * Stand-in for the dashboard's Cav.ML.Utility.Connection: the HTTP POST helpers the extensions
 * call, done for real with java.net.HttpURLConnection.
 */
package Cav.ML.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class Connection
{
  /**
   * POSTs json with each given header; returns the response body, and throws IOException for a
   * status of 400 or more.
   */
  public static String sendhttpsPostrequest(String url, String json, Integer timeout, Proxy proxy, HashMap<String, String> headers) throws IOException
  {
    HttpURLConnection conn = (HttpURLConnection) (proxy == null ? new URL(url).openConnection() : new URL(url).openConnection(proxy));
    if (timeout != null)
    {
      conn.setConnectTimeout(timeout);
      conn.setReadTimeout(timeout);
    }
    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    conn.setRequestProperty("Content-Type", "application/json");
    for (Map.Entry<String, String> header : headers.entrySet())
    {
      conn.setRequestProperty(header.getKey(), header.getValue());
    }
    try (OutputStream os = conn.getOutputStream())
    {
      os.write(json.getBytes(StandardCharsets.UTF_8));
    }
    int status = conn.getResponseCode();
    if (status >= 400)
    {
      throw new IOException("POST " + url + " answered " + status);
    }
    try (InputStream is = conn.getInputStream())
    {
      return new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** The same, with basic authentication as user and password. */
  public static String sendhttpsPostrequest(String url, String json, String user, String password, Integer timeout, Proxy proxy) throws IOException
  {
    HashMap<String, String> headers = new HashMap<>();
    String credentials = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    headers.put("Authorization", "Basic " + credentials);
    return sendhttpsPostrequest(url, json, timeout, proxy, headers);
  }

  /** The same, with no extra header. */
  public static String sendhttpPostrequest(String url, String body, Proxy proxy, Integer timeout) throws IOException
  {
    return sendhttpsPostrequest(url, body, timeout, proxy, new HashMap<String, String>());
  }

  /**
   * Makes a TLS context with the JVM's own key and trust managers the default for the HTTPS
   * connections opened next; it trusts nothing beyond what the JVM trusts.
   */
  public static void doSslHandshake() throws GeneralSecurityException
  {
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, null, null);
    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
  }
}
