/*
 * Posts an incident summary as a message to every configured room through a REST "messages"
 * endpoint, using a bearer token obtained with a refresh-token grant. processIncident first stores
 * the logger and JSON config in static fields. setAccessToken then reuses or refreshes the token,
 * and getRequestContent builds a plain-text and HTML body from the incident and its root-cause
 * indices. That one body is posted once per room id. Because logger and apiConfig are static,
 * every instance shares them, and processIncident must set them before the static helpers run.
 */
package com.dorrerio.Extensions;

import Cav.ML.Utility.Connection;

import Schema.RcaLegendObj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import db.schema.Incident;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import serverGraphRCA.MakeHTML;

public class CiscoSpark implements ServiceData 
{
  /**
   * Static and reassigned on each processIncident call, so the latest caller's logger is used by
   * every instance and by the static helpers.
   */
  public static Logger logger;
  /**
   * Config read by getRequestContent (IncidentMessageData) and by setAccessToken (hostName,
   * expires_in, access_token and the client credentials); static, so each processIncident call
   * overwrites it.
   */
  public static JsonObject apiConfig;
  private Proxy systemProxy;
  /**
   * Used as the connect timeout for HTTP calls and also in the token expiry arithmetic of
   * setAccessToken, which sets it to 0 when it is null.
   */
  private Integer timeOut;

  /**
   * Bearer token for the messages call; it is null until setAccessToken obtains one, and nothing
   * is posted while it stays null.
   */
  private String access_token = null;
  
  @Override
  public void initConnectionConfig(Proxy sysProxy, Integer timeOutConn) throws Exception
  {
     systemProxy = sysProxy;
     timeOut = timeOutConn;
  }
    
    @SuppressWarnings("unchecked")
    public void processIncident(Incident obj, JsonObject con, Logger log) throws Exception {
        logger = log;
        apiConfig = con;
        // Must run after apiConfig and logger are assigned, because it reads both.
        setAccessToken();
        
        if (access_token != null) {
            // One map is reused for every room; only its roomId entry changes between posts.
            HashMap<String, Object> requestContent = (HashMap) getRequestContent(obj);
            // hostName is joined to "messages" with no separator, so the configured value must
            // carry its own trailing path separator.
            String url =  apiConfig.get("hostName").getAsString() + "messages";
            // roomId is an array of objects, and every value in every object is one room id, so
            // [{"a":"r1","b":"r2"}] yields two posts.
            JsonArray ciscoRooms = apiConfig.getAsJsonArray("roomId");

            HashMap<String, String> authProperty = new HashMap();
            authProperty.put("authorization", "Bearer "+  access_token);

            for (JsonElement ele : ciscoRooms) {
                for (Map.Entry<String, JsonElement> kVp : ele.getAsJsonObject().entrySet()) {
                     requestContent.put("roomId", kVp.getValue().getAsString());
                     // Serialized inside the loop so each request carries the room id set just
                     // above.
                     String requestJson = new Gson().toJson(requestContent);
                     logger.info("url - " + url);
                     String jsonResponse = Connection.sendhttpsPostrequest(url, requestJson, timeOut, systemProxy, authProperty); 
                     logger.info("response :-- " + jsonResponse);
                 }
            }                	
        }
        // Reached whether or not a token was obtained or any post was made.
        logger.debug("message status -- successfully sent");
        System.out.println("Done");
    }

    /**
     * Returns a map with "text" (labels and values run together) and "markdown" (HTML). A section
     * is included only when its IncidentMessageData key holds the exact placeholder, e.g.
     * Start_Time must equal "$incident.starttime$".
     */
    private static Object getRequestContent(Incident incidentObj) throws Exception {
	Map<String, Object> body = new HashMap<>();
        MakeHTML make = new MakeHTML();
        String summary = "";
        ArrayList<RcaLegendObj> rca = null;
        // For ids starting with "T", each incident from ChildRootcause.getRoot whose probable root
        // cause is not "NA" adds a newline and then its index lines.
        if(incidentObj.getId().startsWith("T"))
        {  
           ArrayList<Incident> inc = ChildRootcause.getRoot(incidentObj.getId(), incidentObj);
	   for (int i = 0; i < inc.size(); i++) 
         {
               String probableRootCause = inc.get(i).getProbableRootCause();
               if (!probableRootCause.equals("NA")) {
                  try {
                     // Each legend entry becomes one line "graph vector [value @ timestamp]"; for
                     // example, graph CPU, vector host1 and value 95 give "CPU host1 [95 @ ...]".
                     rca = make.rcaMakeLineChartV2(inc.get(i).getProbableRootCause());
                      StringBuilder indices = new StringBuilder();
                      for (RcaLegendObj obj : rca) {
                      indices.append(obj.getGraph()).append(" ").append(obj.getVector()).append(" [").append(obj.getValue()).append(" @ ").append(obj.getTimeStamp()).append("]").append(System.getProperty("line.separator"));
                 }
                  summary = summary + "\n" + indices.toString();
                  }
                  catch (Exception et) {
                      // A failure for one child incident is logged, and the remaining children are
                      // still processed.
                      logger.error("unable to build causing indices for incident id {" + inc.get(i).getId() + "}", et);
                  }
              }
         }
        }
        else{
  
        try {
            // For a single incident the summary is only its own indices; if building them fails,
            // the summary stays empty and the message is still built.
            rca = make.rcaMakeLineChartV2(incidentObj.getProbableRootCause());
            StringBuilder indices = new StringBuilder();
            for (RcaLegendObj obj : rca) {
                indices.append(obj.getGraph()).append(" ").append(obj.getVector()).append(" [").append(obj.getValue()).append(" @ ").append(obj.getTimeStamp()).append("]").append(System.getProperty("line.separator"));
            }
            summary = indices.toString();
        } catch (Exception e) {
            logger.error("unable to build causing indices for incident id {" + incidentObj.getId() + "}", e);
        }
    }
       
        

        StringBuilder sb = new StringBuilder();
        StringBuilder markdown = new StringBuilder();

        
        HashMap<String, String> msgMap = new HashMap();
        // IncidentMessageData is required, because without it the call chain throws out of
        // getRequestContent.
        JsonObject jobj = apiConfig.get("IncidentMessageData").getAsJsonObject();
        for (Map.Entry<String, JsonElement> kVp : jobj.entrySet()) {
            msgMap.put(kVp.getKey(), kVp.getValue().getAsString());

        } 
        
        // The incident heading goes only into markdown, not into text.
        if(msgMap.containsKey("incident_id") && msgMap.get("incident_id").equals("$incident.id$"))
        {         
           markdown.append("<h4>ML Dashboard Incident : " + incidentObj.getId()+ "</h4>");
        }
        
        if (msgMap.containsKey("Start_Time") && msgMap.get("Start_Time").equals("$incident.starttime$")) {
            sb.append("Start_Time").append(incidentObj.getStartTime());
            markdown.append("<strong>StartTime</strong>").append("<br>" + incidentObj.getStartTime()).append("<br>");
        }
        if (msgMap.containsKey("End_Time") && msgMap.get("End_Time").equals("$incident.endtime$")) {
             sb.append("End_Time").append(incidentObj.getEndTime());
             markdown.append("<strong>EndTime</strong>").append("<br>" + incidentObj.getEndTime()).append("<br>");

        }
        if (msgMap.containsKey("Root_Cause") && msgMap.get("Root_Cause").equals("$incident.rootcause$")) {             
            String rcause = incidentObj.getRootCause();
            // replaceAll takes a regex and replace takes a literal, and together they remove every
            // '#' and '$', so "#db$slow#" becomes "dbslow"; the text field keeps the raw value.
            String root = rcause.replaceAll("#", "").replace("$", "");
            sb.append("Root_Cause").append(incidentObj.getRootCause());
            markdown.append("<strong>RootCause</strong>").append("<br>").append(root).append("<br>");
            
        }
        if (msgMap.containsKey("Causing_Indices") && msgMap.get("Causing_Indices").equals("$incident.indices$")) {
            try {
                // summary is empty when index building failed or no child had a root cause, which
                // leaves only the label.
                sb.append("Causingindices").append("\n").append(summary);
                markdown.append("<strong>Causingindices</strong>").append("<br>").append(summary);
            } catch (Exception e) {
            }
        }

        body.put("text", sb.toString());
        body.put("markdown", markdown.toString());
        return body;
    }

    /**
     * Reuses the configured access_token while it is considered valid, and otherwise requests a
     * new one; any exception is logged and leaves access_token unchanged.
     */
    public void setAccessToken() 
    {
        try {
            
            // A missing expires_in key throws here, which skips both branches below.
            String tmpExpiryTime = apiConfig.get("expires_in").getAsString();

            if (tmpExpiryTime == null) {
                tmpExpiryTime = "0";
            }

            if (timeOut == null) {
                timeOut = 0;
            }

            long expiryTime = Long.parseLong(tmpExpiryTime);
            // The lapse is current epoch milliseconds minus timeOut; when timeOut is 0 the lapse
            // is forced to 0, so only the other two conditions can trigger a request.
            long totalTimeLapse = System.currentTimeMillis() - timeOut;

            if (timeOut == 0) {
                totalTimeLapse = 0;
            }

            logger.info("tmpExpiryTime:{" + tmpExpiryTime + "}, tmpResponseTime:{" + tmpExpiryTime + "}, totalTimeLapse:{" + totalTimeLapse + "}");

            // Request a new token unless the current one is still considered valid
            if ((totalTimeLapse > expiryTime) || (timeOut == expiryTime) || (access_token == null)) 
             {
                // Empty when a credential is missing, and the request is still sent with that
                // empty body.
                String bodyContent = createAccessTokenBody(apiConfig);
                // get returns the JSON element, whose string form keeps its quotes, which is why
                // the replace below is needed.
                String url = apiConfig.get("hostName") + "access_token";
                String responseBody = Connection.sendhttpPostrequest(url.replace("\"", ""), bodyContent, systemProxy, timeOut);
                // If the response has no access_token field, the previous token is kept.
                JsonObject authResponse = new JsonParser().parse(responseBody).getAsJsonObject();
                if (authResponse != null)
                 {
                    if (authResponse.get("access_token") == null) {
                         logger.info("unable to get auth_token");
                     } 
                    else 
                      access_token = authResponse.get("access_token").getAsString();
                 }
            } else {
                // Reached only when access_token is already set; it is replaced by the configured
                // value.
                access_token = apiConfig.get("access_token").getAsString();
            }
        } catch (Exception ex) {
            logger.error("unable to get auth_token", ex);
        }

        // Only a mask or null is logged, never the token itself.
        logger.debug("accessToken : {" + (access_token != null ? "****" : null) + "}");
    }

    /**
     * Builds the refresh_token grant body from client_id, client_secret and refresh_token, checked
     * in that order; the first missing one is logged and "" is returned. It uses the static
     * logger, so processIncident must have set it.
     */
    public static String createAccessTokenBody(JsonObject config) {
        logger.debug("Going to create request body");
        String body = "";
        try {
            HashMap<String, Object> bodyContent = new HashMap();
            bodyContent.put("grant_type", "refresh_token");
            if (config.get("client_id") == null) {
                logger.info("Please provide client id in cisco spark extension configuration.");
                return body;
            }
            bodyContent.put("client_id", config.get("client_id").getAsString());
            if (config.get("client_secret") == null) {
                logger.info("Please provide client secreat key in cisco spark extension configuration.");
                return body;
            }
            bodyContent.put("client_secret", config.get("client_secret").getAsString());
            if (config.get("refresh_token") == null) {
                logger.info("Please provide refresh token in cisco spark extension configuration.");
                return body;
            }
            bodyContent.put("refresh_token", config.get("refresh_token").getAsString());
            body = new GsonBuilder().create().toJson(bodyContent);
        } catch (Exception e) {
            logger.error("Exception:", e);
        }
        return body;
}
    
}
