/*
 * Stand-in for the dashboard's Schema.RcaLegendObj: one causing index of a probable root cause,
 * as the chart renderer (serverGraphRCA.MakeHTML) lists it in its legend.
 */
package Schema;

public class RcaLegendObj
{
  private String graph;
  private String vector;
  private String value;
  private String timeStamp;

  public RcaLegendObj(String graph, String vector, String value, String timeStamp)
  {
    this.graph = graph;
    this.vector = vector;
    this.value = value;
    this.timeStamp = timeStamp;
  }

  public String getGraph()
  {
    return graph;
  }

  public String getVector()
  {
    return vector;
  }

  public String getValue()
  {
    return value;
  }

  public String getTimeStamp()
  {
    return timeStamp;
  }
}
