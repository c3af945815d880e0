/*
 * Stand-in for the services the extensions post to: Slack incoming webhooks, Teams connectors,
 * Cisco Spark, PagerDuty events and the ServiceNow table API, none of which can be reached here.
 * It listens on 127.0.0.1, checks each request as the service would, computes its answer from the
 * request, prints each message it takes and keeps every body it received, by path, in memory.
 */
package services;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ServiceStandIn
{
  /** The lifetime, in seconds, of the access tokens it issues. */
  private static final long TOKEN_LIFETIME = 1209600;

  private final HttpServer server;
  private final String user;
  private final String password;
  private final Map<String, List<String>> received = new HashMap<>();
  private final Set<String> tokens = new HashSet<>();
  private int tickets = 0;

  public ServiceStandIn(int port, String user, String password) throws IOException
  {
    this.user = user;
    this.password = password;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
  }

  public static void main(String[] args) throws IOException
  {
    // The defaults are the credentials of example/servicenow.json.
    String user = args.length > 1 ? args[1] : "ml.dashboard";
    String password = args.length > 2 ? args[2] : "standin-secret";
    ServiceStandIn standIn = new ServiceStandIn(Integer.parseInt(args[0]), user, password);
    standIn.start();
    System.out.println("services stand-in listening on 127.0.0.1:" + standIn.getPort());
  }

  public void start()
  {
    server.start();
  }

  public void stop()
  {
    server.stop(0);
  }

  public int getPort()
  {
    return server.getAddress().getPort();
  }

  /** Every body posted to path, in the order received. */
  public synchronized List<String> received(String path)
  {
    return new ArrayList<>(received.getOrDefault(path, Collections.<String>emptyList()));
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    String path = exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    synchronized (this)
    {
      received.computeIfAbsent(path, k -> new ArrayList<>()).add(body);
    }
    JsonObject request = parse(body);
    int status;
    String answer;
    if (!exchange.getRequestMethod().equals("POST"))
    {
      status = 404;
      answer = "";
    }
    else if (path.startsWith("/slack/"))
    {
      status = has(request, "text") ? 200 : 400;
      answer = status == 200 ? "ok" : "no_text";
    }
    else if (path.startsWith("/teams/"))
    {
      status = has(request, "text") ? 200 : 400;
      answer = status == 200 ? "1" : "Text is required";
    }
    else if (path.equals("/v1/access_token"))
    {
      status = 400;
      answer = "{\"message\":\"invalid refresh token grant\"}";
      // Any non-empty client_id, client_secret and refresh_token get a token in this stub, whereas
      // Webex checks them against the registered integration.
      if (request != null && "refresh_token".equals(string(request, "grant_type"))
          && has(request, "client_id") && has(request, "client_secret") && has(request, "refresh_token"))
      {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JsonObject grant = new JsonObject();
        grant.addProperty("access_token", token);
        grant.addProperty("expires_in", TOKEN_LIFETIME);
        grant.addProperty("refresh_token", string(request, "refresh_token"));
        status = 200;
        answer = grant.toString();
      }
    }
    else if (path.equals("/v1/messages"))
    {
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7)))
      {
        status = 401;
        answer = "{\"message\":\"The request requires a valid access token.\"}";
      }
      else if (!has(request, "roomId"))
      {
        // This stub accepts only roomId, while the Webex messages API also takes toPersonId or
        // toPersonEmail as the target.
        status = 400;
        answer = "{\"message\":\"roomId is required\"}";
      }
      else
      {
        JsonObject message = new JsonObject();
        message.addProperty("id", UUID.randomUUID().toString());
        message.addProperty("roomId", string(request, "roomId"));
        message.addProperty("text", string(request, "text"));
        message.addProperty("markdown", string(request, "markdown"));
        message.addProperty("created", Instant.now().toString());
        status = 200;
        answer = message.toString();
      }
    }
    else if (path.equals("/v2/enqueue"))
    {
      List<String> errors = eventErrors(request);
      JsonObject result = new JsonObject();
      if (errors.isEmpty())
      {
        result.addProperty("status", "success");
        result.addProperty("message", "Event processed");
        result.addProperty("dedup_key", UUID.randomUUID().toString().replace("-", ""));
        status = 202;
      }
      else
      {
        result.addProperty("status", "invalid event");
        result.addProperty("message", "Event object is invalid");
        result.add("errors", new Gson().toJsonTree(errors));
        status = 400;
      }
      answer = result.toString();
    }
    else if (path.equals("/api/now/table/incident"))
    {
      String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
      if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization")))
      {
        status = 401;
        answer = "{\"error\":{\"message\":\"User Not Authenticated\"},\"status\":\"failure\"}";
      }
      else if (request == null)
      {
        status = 400;
        answer = "{\"error\":{\"message\":\"Invalid JSON body\"},\"status\":\"failure\"}";
      }
      else
      {
        // The result echoes only the posted fields plus number and sys_id, whereas the ServiceNow
        // Table API returns the whole stored record.
        JsonObject record = request.deepCopy();
        record.addProperty("number", String.format("INC%07d", 10001 + tickets++));
        record.addProperty("sys_id", UUID.randomUUID().toString().replace("-", ""));
        JsonObject result = new JsonObject();
        result.add("result", record);
        status = 201;
        answer = result.toString();
      }
    }
    else
    {
      status = 404;
      answer = "";
    }
    System.out.println(exchange.getRequestMethod() + " " + path + " -> " + status + "\n" + body);
    byte[] out = answer.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
    try (OutputStream os = exchange.getResponseBody())
    {
      os.write(out);
    }
  }

  /** What makes a PagerDuty event invalid; empty for a valid one. */
  private static List<String> eventErrors(JsonObject event)
  {
    List<String> errors = new ArrayList<>();
    if (event == null)
    {
      errors.add("Body must be a JSON object.");
      return errors;
    }
    if (!has(event, "routing_key"))
    {
      errors.add("'routing_key' is missing.");
    }
    String action = string(event, "event_action");
    if (!"trigger".equals(action) && !"acknowledge".equals(action) && !"resolve".equals(action))
    {
      errors.add("'event_action' must be one of trigger, acknowledge or resolve.");
    }
    JsonElement payload = event.get("payload");
    // This stub demands a payload for every action and never checks payload.summary or the
    // severity value, whereas PagerDuty Events API v2 needs a payload only for trigger, needs its
    // summary, and allows only four severities.
    if (payload == null || !payload.isJsonObject() || !has(payload.getAsJsonObject(), "source") || !has(payload.getAsJsonObject(), "severity"))
    {
      errors.add("'payload' needs 'source' and 'severity'.");
    }
    return errors;
  }

  /** The body as a JSON object, or null when it isn't one. */
  private static JsonObject parse(String body)
  {
    try
    {
      JsonElement element = JsonParser.parseString(body);
      return element.isJsonObject() ? element.getAsJsonObject() : null;
    }
    catch (RuntimeException e)
    {
      return null;
    }
  }

  /** Whether object holds key as a string that is not empty. */
  private static boolean has(JsonObject object, String key)
  {
    String value = object == null ? null : string(object, key);
    return value != null && !value.isEmpty();
  }

  private static String string(JsonObject object, String key)
  {
    JsonElement value = object.get(key);
    return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
  }
}
