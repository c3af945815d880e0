/*
 * Stand-in for the dashboard's db.schema.Incident, with only the members the extensions call.
 * The dashboard fills it from its store; here it is read from JSON with Gson.
 */
package db.schema;

import java.util.ArrayList;

public class Incident
{
  private String id;
  private String startTime;
  private String endTime;
  private String rootCause;
  private String probableRootCause;
  /** The incidents that the dashboard groups under one whose id starts with "T". */
  private ArrayList<Incident> childIncidents;

  public String getId()
  {
    return id;
  }

  public String getStartTime()
  {
    return startTime;
  }

  public String getEndTime()
  {
    return endTime;
  }

  public String getRootCause()
  {
    return rootCause;
  }

  public String getProbableRootCause()
  {
    return probableRootCause;
  }

  public ArrayList<Incident> getChildIncidents()
  {
    return childIncidents;
  }
}
