/*
 * Sends an incident as an event to a configured URL, once per routing key, through a local HTTP
 * POST helper. processIncident reads url and routing_keys from the config and builds a body per
 * key with getRequestContent. It posts that body with sendhttpPostrequest and parses the dedup_key
 * from the response. The helper accepts status 200, 201 or 202 and follows a redirect only to the
 * same origin; any other outcome returns "". The logger and config are set by processIncident and
 * reach the other methods through fields.
 */
package com.dorrerio.Extensions;

import Cav.ML.Utility.Compress;
import Cav.ML.Utility.Connection;

import Schema.RcaLegendObj;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import db.schema.Incident;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.log4j.Logger;

import serverGraphRCA.MakeHTML;

public class PagerDuty implements ServiceData 
{
    /**
     * Target URL, reread from config on each processIncident call.
     */
    private String url;
    private JsonObject  config; 
    private Proxy systemProxy;
    private Integer timeOut;
    /**
     * Static, so the logger from the latest processIncident call is used by all instances.
     */
    public static Logger PagerDutylogger;
   
   
    @Override
    public void initConnectionConfig(Proxy sysProxy, Integer timeOutConn) throws Exception
    {
       systemProxy = sysProxy;
       timeOut = timeOutConn;
    }
    
    public void processIncident(Incident incidentObj, JsonObject con, Logger logger) throws Exception 
   {
      PagerDutylogger = logger;
      this.config = con;
      url = config.get("url").getAsString();
      // routing_keys is an array of objects; every value is a routing key, and each key gets its
      // own body and post.
      JsonArray routing_keys = config.getAsJsonArray("routing_keys");
      PagerDutylogger.info("url: -- " + url);
      
      for (JsonElement ele : routing_keys) 
      {
            for (Map.Entry<String, JsonElement> kVp : ele.getAsJsonObject().entrySet()) 
            {
                 // The body is rebuilt for each key, so the index summary is recomputed every
                 // time.
                 String requestJson = new Gson().toJson(getRequestContent(incidentObj,kVp.getValue().getAsString()));
                 String jsonResponse = sendhttpPostrequest(url, requestJson, timeOut, systemProxy, new HashMap<String,String>());
                 // Logged as soon as the call returns, whatever the response.
                 PagerDutylogger.info("Incident id :-- {" + incidentObj.getId() + "} message sent successfully ");
                 // The response must be a JSON object with a dedup_key field.
                 updateIncidentTicket(jsonResponse);
            }
      }
         
    System.out.println("Done");
   }
    
  private void updateIncidentTicket(String jsonResponse)
  {
     JsonObject jobj = new JsonParser().parse(jsonResponse).getAsJsonObject();
     String ticketNumber = jobj.get("dedup_key").getAsString();
  }
    
 
  /**
   * The payload part is built inside a try. If config such as payload, IncidentMessageData or
   * event_action is missing, the error is printed and the map is returned with only the entries
   * added before the failure, possibly none.
   */
  private Object getRequestContent(Incident incidentObj,String routing_key) throws Exception 
  {
       Map<String, Object> bodyMap = new HashMap<>();
       MakeHTML make = new MakeHTML();
       String summary = "";
       ArrayList<RcaLegendObj> rca = null;
       // For "T" ids, each child whose probable root cause is not "NA" adds a newline and its
       // index lines; a failing child is logged and skipped.
       if(incidentObj.getId().startsWith("T"))
       {  
             ArrayList<Incident> inc = ChildRootcause.getRoot(incidentObj.getId(), incidentObj);
	     for (int i = 0; i < inc.size(); i++) 
             {
                String probableRootCause = inc.get(i).getProbableRootCause();
                if (!probableRootCause.equals("NA")) {
                try {
                     rca = make.rcaMakeLineChartV2(inc.get(i).getProbableRootCause());
                     StringBuilder indices = new StringBuilder();
                      for (RcaLegendObj obj : rca) 
                     {
                      // One line per legend entry, "graph vector [value @ timestamp]".
                      indices.append(obj.getGraph()).append(" ").append(obj.getVector()).append(" [").append(obj.getValue()).append(" @ ").append(obj.getTimeStamp()).append("]").append(System.getProperty("line.separator"));
                     }
                  summary = summary + "\n" + indices.toString();
                }
                catch (Exception et) {
                     PagerDutylogger.error("unable to build causing indices for Incident id :-- {" + inc.get(i).getId() + "}", et);
                }
              }
            }
      }
      else{
  
        try {
            rca = make.rcaMakeLineChartV2(incidentObj.getProbableRootCause());
            StringBuilder indices = new StringBuilder();
            for (RcaLegendObj obj : rca) {
                indices.append(obj.getGraph()).append(" ").append(obj.getVector()).append(" [").append(obj.getValue()).append(" @ ").append(obj.getTimeStamp()).append("]").append(System.getProperty("line.separator"));
            }
            summary = indices.toString();
        } catch (Exception e) {
            PagerDutylogger.error("unable to build causing indices for Incident id :-- {" + incidentObj.getId() + "}", e);
        }
     }
      try {
      HashMap<String, Object> payload = new HashMap<>();
      StringBuilder sb =  new StringBuilder();

      JsonObject  sobj = config.get("payload").getAsJsonObject();
      HashMap<String,String> pMap = new HashMap<String, String>();
      for(Map.Entry<String, JsonElement> skVp : sobj.entrySet())
      {
          pMap.put(skVp.getKey(), skVp.getValue().getAsString());

      }    

      // source and severity are copied as configured; a missing key gives null.
      payload.put("source", pMap.get("source"));
      payload.put("severity", pMap.get("severity"));
       // summary is set only when it is configured as "$summary$", giving "ML Dashboard Incident:
       // <id>".
       if(pMap.containsKey("summary") && pMap.get("summary").equals("$summary$"))
       {
         payload.put("summary", "ML Dashboard Incident: "+incidentObj.getId());
       }

      JsonObject jobj = config.get("IncidentMessageData").getAsJsonObject();
      HashMap<String,String> msgMap = new HashMap<String, String>();
      for(Map.Entry<String, JsonElement> kVp : jobj.entrySet())
      {
          msgMap.put(kVp.getKey(), kVp.getValue().getAsString());

      }
      // Each section puts its label and value on separate lines; End_Time ends with the platform
      // line separator, the others with "\n".
      if (msgMap.containsKey("Start_Time") && msgMap.get("Start_Time").equals("$incident.starttime$")) {
          sb.append("StartTime" + "\n").append(incidentObj.getStartTime() + "\n");
      }
      if (msgMap.containsKey("End_Time") && msgMap.get("End_Time").equals("$incident.endtime$")) {
          sb.append("EndTime ").append("\n").append(incidentObj.getEndTime()+System.getProperty("line.separator"));

      }
      if (msgMap.containsKey("Root_Cause") && msgMap.get("Root_Cause").equals("$incident.rootcause$")) {             
         String rcause = incidentObj.getRootCause();
         // Removes every '#' and '$', so "#db$slow#" becomes "dbslow".
         String root = rcause.replaceAll("#", "").replace("$", "");
         sb.append("RootCause" + "\n").append(root +System.getProperty("line.separator"));
      }
      if (msgMap.containsKey("Causing_Indices") && msgMap.get("Causing_Indices").equals("$incident.indices$")) {
           try {
              sb.append("Causingindices").append("\n").append(summary);
           } catch (Exception e) {}
      }
      
     // custom_details is sent as a single plain-text string.
     payload.put("custom_details", sb.toString());
     bodyMap.put("payload",payload);
     bodyMap.put("event_action",config.get("event_action").getAsString());
     bodyMap.put("routing_key", routing_key);
      
      } catch (Exception e) {
             e.printStackTrace();
      }

       return bodyMap;

   }
  
    /**
     * POSTs json as UTF-8 and returns the response body, decompressed when Compress accepts it and
     * otherwise decoded as UTF-8 text. It returns "" for a non-HTTP connection, a failing status,
     * an off-origin redirect or any exception.
     */
    public static String sendhttpPostrequest(String baseURLPath, String json, Integer connectiontimeoutinMillis, Proxy systemProxy, HashMap<String, String> authProperty) 
{
    int resStatus = 0;
    InputStream is = null;
  try {
    URL url = new URL(baseURLPath);
    Connection.doSslHandshake();
    URLConnection urlConn = url.openConnection();
    // The timeout is applied only when given; null keeps the connection default.
    if (connectiontimeoutinMillis != null) {
    urlConn.setConnectTimeout(connectiontimeoutinMillis);
     }
    if (systemProxy != null) {
    urlConn = (HttpsURLConnection) url.openConnection(systemProxy);
     }
    urlConn.setDoInput(true);
    urlConn.setUseCaches(false);
    if (!(urlConn instanceof HttpURLConnection)) {
    return "";
     }
      HttpURLConnection httpConnection = (HttpURLConnection) urlConn;
      httpConnection.setRequestMethod("POST");
      httpConnection.setDoOutput(true);
      // Encoded once, so the fixed length matches the bytes written; for example, "é" counts as 2
      // bytes.
      byte[] out = json.getBytes(StandardCharsets.UTF_8);
      httpConnection.setFixedLengthStreamingMode(out.length);
      httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
    // Each entry becomes a request header; an empty map adds none.
    for (Map.Entry<String, String> kVp : authProperty.entrySet())
   {
        httpConnection.setRequestProperty(kVp.getKey(), kVp.getValue());
    }
      httpConnection.connect();

    try (OutputStream os = httpConnection.getOutputStream()) {
       os.write(out);
    }
            httpConnection.setInstanceFollowRedirects(true);
            // Reading the status completes the request and waits for the reply.
            resStatus = httpConnection.getResponseCode();

            // Only 200, 201 and 202 count as success.
            if (resStatus != HttpURLConnection.HTTP_OK && resStatus != HttpURLConnection.HTTP_CREATED && resStatus != HttpURLConnection.HTTP_ACCEPTED) {
                if (resStatus >= 300 && resStatus < 400) {
                    String location = httpConnection.getHeaderField("Location");

                    // Follow the redirect target when it stays on the same origin
                    if (location != null) {
                        // A relative Location such as "/v2/x" is resolved against the request URL.
                        URL target = new URL(url, location);
                        if (isSameOrigin(url, target)) {
                            // The recursive call sends the same body and headers to the redirect
                            // target.
                            return PagerDuty.sendhttpPostrequest(target.toString(), json, connectiontimeoutinMillis, systemProxy, authProperty);
                        }
                    }
                    System.out.println(resStatus);
                    return "";
                } else {
                    System.out.println(resStatus);
                    return "";
                }
            }

          is = urlConn.getInputStream();
          // The buffer is at least 1024 bytes, or larger if more is already available; the loop
          // reads until end of stream.
          int available = is.available();
          byte[] curr = new byte[Math.max(available, 1024)];
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          int numberofBytesRead;
          while ((numberofBytesRead = is.read(curr)) != -1) {
              baos.write(curr, 0, numberofBytesRead);
          }
          is.close();
          byte[] byteBuff = baos.toByteArray();
          try {
            // If decompression throws, the bytes are decoded as plain UTF-8 text instead.
            return Compress.decompress(byteBuff, null);
          }catch (Exception ex) {
              return new String(byteBuff, StandardCharsets.UTF_8); // not compressed
          }
} catch (Exception e) {
   e.printStackTrace();
   return "";
}

}

    private static boolean isSameOrigin(URL from, URL to)
    {
        int fromPort = from.getPort() != -1 ? from.getPort() : from.getDefaultPort();
        int toPort = to.getPort() != -1 ? to.getPort() : to.getDefaultPort();
        return from.getProtocol().equalsIgnoreCase(to.getProtocol())
                && from.getHost().equalsIgnoreCase(to.getHost())
                && fromPort == toPort;
    }
  }
