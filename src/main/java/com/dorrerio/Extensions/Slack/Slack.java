/*
 * Posts an incident summary as a Slack message to every webhook URL listed in the config, using
 * the proxy and timeout stored by initConnectionConfig. processIncident builds the JSON body once
 * with getRequestContent and then sends that same body to each URL, logging each response. The
 * message text contains only the sections whose IncidentMessageData value equals the expected
 * placeholder token; the headings are wrapped in _* *_ for Slack's bold-italic markup. The
 * causing-indices text is built from rcaMakeLineChartV2 legend rows, either for each child of an
 * incident whose ID starts with "T" or for the incident itself.
 */
package com.dorrerio.Extensions.Slack;

import Cav.ML.Utility.Connection;

import Schema.RcaLegendObj;

import com.dorrerio.Extensions.ChildRootcause;
import com.dorrerio.Extensions.ServiceData;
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

public class Slack implements ServiceData{
   /**
    * Static and shared by all instances; it is set in processIncident before getRequestContent,
    * which logs through it.
    */
   public static Logger slacklogger; 

    private JsonObject config;

    private Proxy systemProxy;
    private Integer timeOut;

    /**
     * To Initiate config settings of Proxy, Timeout 
     * @param proxy
     * @param connectionTimeout
     */
    @Override
    public void initConnectionConfig(Proxy proxy, Integer connectionTimeout) throws Exception {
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
        
         slacklogger = logger;
        String requestJson = null;
        // Must be assigned before getRequestContent, which reads the IncidentMessageData entry.
        this.config = con;
               
        String jsonResponse = null;
        requestJson = new Gson().toJson(getRequestContent(incident));
          // "url" must be an array of objects, and every value in each object is a webhook, so
          // [{"a":U1,"b":U2}] posts twice.
          JsonArray webhookArray = config.getAsJsonArray("url");
       
        for(JsonElement ele : webhookArray ){
          for (Map.Entry<String,JsonElement> kVp : ele.getAsJsonObject().entrySet()) {
              slacklogger.info("webhookurl --" + kVp.getValue().getAsString());
                // Each POST sends an empty header map; a thrown failure stops the remaining
                // webhooks and skips the success log.
                jsonResponse = Connection.sendhttpsPostrequest(kVp.getValue().getAsString(), requestJson, timeOut, systemProxy, new HashMap<String, String>());
               // jsonResponse is overwritten on each send, so only the latest reply is kept.
               slacklogger.info("response : -- " + jsonResponse);
                      }

           }
        
        slacklogger.info("incident id - " + incident.getId() + " message sent successfully");
    }
    

        /**
         * To create request content to be sent to slack
         * @param incidentObj
         * @return
         * @throws Exception
         */
         private Object getRequestContent(Incident incidentObj) throws Exception {
       Map<String, Object> body = new HashMap<>();

       MakeHTML make = new MakeHTML();
        String summary = "";
         ArrayList<RcaLegendObj> rca = null;
        // An ID starting with "T" makes each child from ChildRootcause.getRoot add its own indices
        // block.
        if(incidentObj.getId().startsWith("T"))
        {
            ArrayList<Incident> inc = ChildRootcause.getRoot(incidentObj.getId(), incidentObj);
            for(int i=0;i<inc.size();i++)
            {
                String probableRootCause = inc.get(i).getProbableRootCause();
                // Children whose probable root cause is "NA" are skipped.
                if(!probableRootCause.equals("NA"))
                {
                    try {
                        rca = make.rcaMakeLineChartV2(inc.get(i).getProbableRootCause());
                    StringBuilder indices = new StringBuilder();
                     for(RcaLegendObj obj : rca)
                        indices.append(obj.getGraph() + " " +obj.getVector() + " [" +obj.getValue() +" @ " + obj.getTimeStamp() + "]" ).append(System.getProperty("line.separator"));
                     // Blocks accumulate, each one prefixed with a newline.
                     summary = summary + "\n" + indices.toString();
                    } catch (Exception e) {
                        slacklogger.error("unable to build causing indices for incident id - " + inc.get(i).getId(), e);
                    }
                    
                }
            }
        } 
         else
        {
			try {
				// The whole build sits inside the try, so a failure is logged and summary stays
				// empty.
				rca = make.rcaMakeLineChartV2(incidentObj.getProbableRootCause());
				StringBuilder indices = new StringBuilder();
				for(RcaLegendObj obj : rca)
					indices.append(obj.getGraph() + " " +obj.getVector() + " [" +obj.getValue() +" @ " + obj.getTimeStamp() + "]" ).append(System.getProperty("line.separator"));
				summary =  indices.toString();
			}catch(Exception ex) {
				slacklogger.error("unable to build causing indices for incident id - " + incidentObj.getId(), ex);
			}
        }
        StringBuilder sb = new StringBuilder();
	HashMap<String,String> msgMap = new  HashMap<> ();
	JsonObject jobj = config.get("IncidentMessageData").getAsJsonObject();

	for (Map.Entry<String,JsonElement> kVp : jobj.entrySet()) {
	    msgMap.put(kVp.getKey() , kVp.getValue().getAsString());
	}
	     
            // The incident ID line exists only in this message, and only when incident_id holds
            // its placeholder.
            if(msgMap.containsKey("incident_id") && msgMap.get("incident_id").equals("$incident.id$")) {
                sb.append("_*ML Dashboard Incident*_").append(" :" + incidentObj.getId() + "\n\n");
            }   
           
            if(msgMap.containsKey("Start_Time") && msgMap.get("Start_Time").equals("$incident.starttime$"))
           { 
               sb.append("_*StartTime*_ \n").append(incidentObj.getStartTime()+ System.getProperty("line.separator"));
           }
           if(msgMap.containsKey("End_Time") && msgMap.get("End_Time").equals("$incident.endtime$"))
           {
               sb.append("_*EndTime*_ \n").append(incidentObj.getEndTime()+ System.getProperty("line.separator"));
           }
           if(msgMap.containsKey("Root_Cause") && msgMap.get("Root_Cause").equals("$incident.rootcause$"))
           {
               String rcause = incidentObj.getRootCause();
               // Strips every "#" and "$", so "#cpu$high" becomes "cpuhigh".
               String root = rcause.replaceAll("#", "").replace("$","");
               sb.append("_*RootCause*_\n").append(root+ System.getProperty("line.separator"));
           }
           if(msgMap.containsKey("Causing_Indices") && msgMap.get("Causing_Indices").equals("$incident.indices$"))
           {
            try {
            sb.append("_*Causingindices*_\n").append(summary);
            } catch (Exception ex) {
            }
           }  
           
        // The map's single "text" key becomes the message body when Gson serializes it.
        body.put("text", sb.toString());
       return body;
       }

	
  
}
