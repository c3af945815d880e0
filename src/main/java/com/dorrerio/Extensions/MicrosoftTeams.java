/*
 * Posts an incident summary to each configured webhook connector URL. processIncident stores the
 * config and logger, then builds one JSON body via getRequestContent with a "title" and a markdown
 * "text". It posts that same body to every connector, using the proxy and timeout from
 * initConnectionConfig. Root-cause indices come from MakeHTML and are expanded over child
 * incidents for ids starting with "T".
 */
package com.dorrerio.Extensions;

import Cav.ML.Utility.Connection;

import Schema.RcaLegendObj;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import db.schema.Incident;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import serverGraphRCA.MakeHTML;

public class MicrosoftTeams implements ServiceData 
{
    private JsonObject config ;
    private Proxy systemProxy;
    private Integer timeOut ;
    
    /**
     * Static, so it is replaced on every processIncident call and shared across instances.
     */
    public static Logger teamslogger ;
 
    @Override
    public void initConnectionConfig(Proxy sysProxy, Integer timeOutConn) throws Exception
    {
       systemProxy = sysProxy;
       timeOut = timeOutConn;
    }
        
    @SuppressWarnings("unchecked")
    public void processIncident(Incident incidentObj, JsonObject config, Logger log) throws Exception
 {
    // Must come before getRequestContent, which reads this field rather than the parameter.
    this.config = config ;
    teamslogger = log;
         
                 // Built once and reused for every connector.
                 String requestJson = new Gson().toJson(getRequestContent(incidentObj));
                 // connectors is an array of objects, and every value in each object is one
                 // webhook URL.
                 JsonArray webhookArray = config.getAsJsonArray("connectors");
                 for(JsonElement ele : webhookArray)
                {
                  for(Map.Entry<String , JsonElement> kVp : ele.getAsJsonObject().entrySet())
                {
                   teamslogger.info("connector url : -- " + kVp.getValue().getAsString());
                   // An empty map is passed, so no authorization header is added.
                   String jsonResponse = Connection.sendhttpsPostrequest(kVp.getValue().getAsString(), requestJson, timeOut, systemProxy, new HashMap()); 
                   teamslogger.info("response: -- " +jsonResponse);
                }
               }       
                System.out.println("Done");
                teamslogger.info("incident id -- {" + incidentObj.getId()+"} message sent successfully");
     
 }
    
    
    
  /**
   * Returns a map with "title" and "text". The title is empty unless incident_id holds
   * "$incident.id$", and the text uses bold markdown labels with <br> breaks. Each section is
   * included only when its IncidentMessageData key holds the exact placeholder.
   */
  private Object getRequestContent(Incident incidentObj) throws Exception
    {
	Map<String, Object> body = new HashMap<>();
        MakeHTML make = new MakeHTML();
        String summary = "";
        ArrayList<RcaLegendObj> rca = null;
        // For "T" ids, each child from ChildRootcause.getRoot whose probable root cause is not
        // "NA" adds a newline and its index lines; a failing child is logged and skipped.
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
                      for (RcaLegendObj obj : rca) {
                      // One line per legend entry, "graph vector [value @ timestamp]", followed by
                      // the platform line separator.
                      indices.append(obj.getGraph()).append(" ").append(obj.getVector()).append(" [").append(obj.getValue()).append(" @ ").append(obj.getTimeStamp()).append("]").append(System.getProperty("line.separator"));
                 }
                  summary = summary + "\n" + indices.toString();
                  }
                  catch (Exception et) {
                      teamslogger.error("unable to build causing indices for incident id -- {" + inc.get(i).getId() + "}", et);
                  }
              }
         }
        }
        else{
  
        try {
            // If this fails, summary stays empty and the message is still built.
            rca = make.rcaMakeLineChartV2(incidentObj.getProbableRootCause());
            StringBuilder indices = new StringBuilder();
            for (RcaLegendObj obj : rca) {
                indices.append(obj.getGraph()).append(" ").append(obj.getVector()).append(" [").append(obj.getValue()).append(" @ ").append(obj.getTimeStamp()).append("]").append(System.getProperty("line.separator"));
            }
            summary = indices.toString();
        } catch (Exception e) {
            teamslogger.error("unable to build causing indices for incident id -- {" + incidentObj.getId() + "}", e);
        }
    }
       

        StringBuilder sb = new StringBuilder();
        StringBuilder title = new StringBuilder();

        
        HashMap<String, String> msgMap = new HashMap();
        JsonObject jobj = config.get("IncidentMessageData").getAsJsonObject();
        for (Map.Entry<String, JsonElement> kVp : jobj.entrySet()) {
            msgMap.put(kVp.getKey(), kVp.getValue().getAsString());

        } 
        if(msgMap.containsKey("incident_id") && msgMap.get("incident_id").equals("$incident.id$"))
        {         
           title.append("ML Dashboard Incident : ").append(incidentObj.getId());
        }
        
        if (msgMap.containsKey("Start_Time") && msgMap.get("Start_Time").equals("$incident.starttime$")) {
            sb.append("**Start_Time**").append("<br>" + incidentObj.getStartTime() + "<br>");
        }
        if (msgMap.containsKey("End_Time") && msgMap.get("End_Time").equals("$incident.endtime$")) {
             sb.append("**End_Time**").append("<br>" + incidentObj.getEndTime()+ "<br>");

        }
        if (msgMap.containsKey("Root_Cause") && msgMap.get("Root_Cause").equals("$incident.rootcause$")) {             
            String rcause = incidentObj.getRootCause();
            // Removes every '#' (regex) and '$' (literal), so "#db$slow#" becomes "dbslow".
            String root = rcause.replaceAll("#", "").replace("$", "");
            sb.append("**RootCause**").append("<br>"+root+"<br>");
            
        }
        if (msgMap.containsKey("Causing_Indices") && msgMap.get("Causing_Indices").equals("$incident.indices$")) {
            try {
                sb.append("**Causingindices**").append("<br>" + summary);
            } catch (Exception e) {
            }
        }
        
       
        body.put("text", sb.toString());
        body.put("title", title.toString());             
        
       return body;

      }

   }
