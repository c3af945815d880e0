/*
 * Contract for incident notifiers: initConnectionConfig supplies proxy and timeout, and
 * processIncident delivers one incident using its JSON config.
 */
package com.dorrerio.Extensions;

import com.google.gson.JsonObject;

import db.schema.Incident;

import java.net.Proxy;

import org.apache.log4j.Logger;

public interface ServiceData
{
   
  public void initConnectionConfig(Proxy sysProxy, Integer timeOutConn) throws Exception;
  public void processIncident(Incident obj, JsonObject con, Logger logger) throws Exception;
  
}
