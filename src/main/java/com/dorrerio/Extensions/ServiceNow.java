/*
 * Creates a ServiceNow incident by posting a JSON body to the incident table API under the
 * configured domain, then logs and prints the ticket number from the reply. initConnectionConfig
 * stores the proxy and timeout that the POST uses. processIncident stores the config and
 * credentials in fields before calling getRequestContent, which reads that config to build the
 * body. The description includes only the sections whose IncidentMessageData value equals the
 * expected placeholder token. The causing-indices text comes from rcaMakeLineChartV2 legend rows,
 * either for each child of an incident whose ID starts with "T" or for the incident itself.
 */
package com.dorrerio.Extensions;

import Cav.ML.Utility.Connection;

import Schema.RcaLegendObj;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import db.schema.Incident;

import java.io.IOException;
import java.net.Proxy;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import serverGraphRCA.MakeHTML;

public class ServiceNow implements ServiceData{

    /**
     * Static, so every instance logs through whichever logger the latest processIncident call
     * passed in; getRequestContent logs through it, so it must be set before that method runs.
     */
    public static Logger ServiceNowLogger;
    private JsonObject config;
    /**
     * Appended to the configured domain to form the POST target.
     */
    private String urlExtension = "/api/now/table/incident";
    private String Url ;
    private String userName;
    private String Password; 
    private Proxy systemProxy;
    private Integer timeOut;

    /**
     * To Initiate config settings of Proxy, Timeout 
     * @param proxy
     * @param connectionTimeout
     */
    @Override
    public void initConnectionConfig(Proxy proxy, Integer connectionTimeout) throws Exception {
        // Kept for the POST in processIncident; if processIncident runs first, both values passed
        // to Connection are null.
        this.systemProxy = proxy;
        this.timeOut = connectionTimeout;
    }

    /**
     * To process incident
     * @param incident
     * @param con
     */
    @Override
    public void processIncident(Incident incident, JsonObject con,Logger logger) throws Exception {
         ServiceNowLogger = logger;
        
        this.config = con; 
   
        // The config must hold string values for domain, username and password; a missing key
        // makes get return null, and getAsString then throws.
        Url = config.get("domain").getAsString() + urlExtension;
       userName  = config.get("username").getAsString(); 
        Password = config.get("password").getAsString();     
        
        // getRequestContent reads this.config, so the assignment above must come first.
        String requestJson = new Gson().toJson(getRequestContent(incident));
        ServiceNowLogger.info("url : --" +Url);
        String jsonResponse = Connection.sendhttpsPostrequest(Url, requestJson, userName, Password, timeOut, systemProxy);
        
        
        // The reply must have the shape {"result":{"number":...}}; any other shape throws out of
        // processIncident before the success log is written.
        String ticketnumber = new JsonParser().parse(jsonResponse).getAsJsonObject().get("result").getAsJsonObject().get("number").getAsString();      
          
        ServiceNowLogger.info("Incident id :-- {" + incident.getId() + "} message sent successfully with ticket number {" +ticketnumber+"} ");
        System.out.println(ticketnumber);
    }
    //Reads the ticket number from the response
    private void updateIncidentTicket(String jsonResponse) {
     String ticketNumber = "";
         if (jsonResponse != null) {
            ticketNumber = new JsonParser().parse(jsonResponse).getAsJsonObject().get("result").getAsJsonObject().get("number").getAsString();
     }
        }
    
        /**
         * To create request content to be sent to the servicenow
         * @param incidentObj
         * @return
         * @throws InterruptedException
         * @throws ClassNotFoundException 
         */
          private Object getRequestContent(Incident incidentObj) throws InterruptedException, ClassNotFoundException, ParseException, IOException  {
       Map<String, Object> body = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        MakeHTML make = new MakeHTML();
        String summary = "";
         ArrayList<RcaLegendObj> rca = null;
        // An ID starting with "T" marks an incident whose children, from ChildRootcause.getRoot,
        // each add their own indices block.
        if(incidentObj.getId().startsWith("T"))
        {
            ArrayList<Incident> inc = ChildRootcause.getRoot(incidentObj.getId(), incidentObj);
            for(int i=0;i<inc.size();i++)
            {
                String probableRootCause = inc.get(i).getProbableRootCause();
                // Children whose probable root cause is "NA" add nothing; a null value would throw
                // here, outside the try.
                if(!probableRootCause.equals("NA"))
                {
                    try {
                        rca = make.rcaMakeLineChartV2(inc.get(i).getProbableRootCause());
                    StringBuilder indices = new StringBuilder();
                     for(RcaLegendObj obj : rca)
                        indices.append(obj.getGraph() + " " +obj.getVector() + " [" +obj.getValue() +" @ " + obj.getTimeStamp() + "]" ).append(System.getProperty("line.separator"));
                     // Each child's block is prefixed with "\n", so a non-empty summary starts
                     // with a newline.
                     summary = summary + "\n" + indices.toString();
                    } catch (Exception e) {
                        // A failure for one child is logged, and the loop goes on to the next
                        // child.
                        ServiceNowLogger.error("unable to build causing indices for incident id :-- {" + inc.get(i).getId() + "}", e);
                    }
                    
                }
            }
        } 
         else
        {
             // This call sits outside the try, so its exceptions leave getRequestContent; only
             // errors while iterating the rows are caught, and they leave summary empty.
             rca = make.rcaMakeLineChartV2(incidentObj.getProbableRootCause());
                    StringBuilder indices = new StringBuilder();
                     try {
                         for(RcaLegendObj obj : rca)
                        indices.append(obj.getGraph() + " " +obj.getVector() + " [" +obj.getValue() +" @ " + obj.getTimeStamp() + "]" ).append(System.getProperty("line.separator"));
                     summary =  indices.toString();
                     } catch (Exception e) {
                     }
        }
        // IncidentMessageData must be an object whose values are all primitives, because each one
        // is read with getAsString.
        JsonObject jobj = config.get("IncidentMessageData").getAsJsonObject();
        HashMap<String,String> msgMap = new  HashMap<> ();
        
        for (Map.Entry<String,JsonElement> kVp : jobj.entrySet()) {
            msgMap.put(kVp.getKey() , kVp.getValue().getAsString());
        }
      
        String sdesc = "ML Dashboard Incident: " + incidentObj.getId();
        
        body.put("short_description", sdesc);
             // A section is added only when its key maps to the exact placeholder; an absent key
             // or any other value omits it, and the order of these checks sets the section order.
             if(msgMap.containsKey("Start_Time") && msgMap.get("Start_Time").equals("$incident.starttime$"))
               { 
                   sb.append("StartTime\n").append(incidentObj.getStartTime()+ System.getProperty("line.separator"));
                }
             if(msgMap.containsKey("End_Time") && msgMap.get("End_Time").equals("$incident.endtime$"))
            {
                sb.append("EndTime \n").append(incidentObj.getEndTime()+ System.getProperty("line.separator"));
            }
                 if(msgMap.containsKey("Root_Cause") && msgMap.get("Root_Cause").equals("$incident.rootcause$"))
           {
               String rcause = incidentObj.getRootCause();
               // Removes every "#" and "$" from the root cause, so "#cpu$high" becomes "cpuhigh".
               String root = rcause.replaceAll("#", "").replace("$","");
               sb.append("RootCause\n").append(root+ System.getProperty("line.separator"));
           }
             if(msgMap.containsKey("Causing_Indices") && msgMap.get("Causing_Indices").equals("$incident.indices$"))
           {
            try {
            // If no indices were built, summary is empty and only the heading appears.
            sb.append("Causingindices").append("\n").append(summary);
            } catch (Exception e) {
            }
           }  
        
      
       body.put("description", sb.toString());
       // These six fields are copied verbatim from the config, and each key must be present.
       body.put("impact", config.get("impact").getAsString());
        body.put("priority", config.get("priority").getAsString());
        body.put("state", config.get("state").getAsString());
        body.put("urgency", config.get("urgency").getAsString());
        body.put("assignment_group", config.get("assignment_group").getAsString());
         body.put("assigned_to", config.get("assigned_to").getAsString());
       return body;
          }

    
}
