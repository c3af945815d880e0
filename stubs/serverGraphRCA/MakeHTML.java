/*
 * Stand-in for the dashboard's chart renderer serverGraphRCA.MakeHTML. It draws no chart: it only
 * reads the causing indices of a probable root cause into the chart's legend objects.
 */
package serverGraphRCA;

import Schema.RcaLegendObj;

import java.text.ParseException;
import java.util.ArrayList;

public class MakeHTML
{
  /**
   * A probable root cause lists its causing indices as entries "graph,vector,value,timestamp"
   * separated by ';'. Gives one legend object per entry, in order, and an empty list for "NA".
   */
  public ArrayList<RcaLegendObj> rcaMakeLineChartV2(String probableRootCause) throws ParseException
  {
    ArrayList<RcaLegendObj> legend = new ArrayList<>();
    if (probableRootCause.equals("NA"))
    {
      return legend;
    }
    int offset = 0;
    for (String entry : probableRootCause.split(";"))
    {
      String[] fields = entry.split(",", -1);
      if (fields.length != 4)
      {
        throw new ParseException("causing index needs graph,vector,value,timestamp: " + entry, offset);
      }
      legend.add(new RcaLegendObj(fields[0].trim(), fields[1].trim(), fields[2].trim(), fields[3].trim()));
      offset += entry.length() + 1;
    }
    return legend;
  }
}
