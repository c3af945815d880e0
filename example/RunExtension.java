/*
 * The dashboard's part, as one short example: creates the extension named by its first argument,
 * as the dashboard does, and hands it the incident.
 * Arguments: the extension's class name, its config JSON file, an incident JSON file.
 */
import com.dorrerio.Extensions.ServiceData;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import db.schema.Incident;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class RunExtension
{
  /**
   * Needs three arguments, the class name first; with fewer, indexing args throws before anything
   * is sent.
   */
  public static void main(String[] args) throws Exception
  {
    // Gives log4j a console appender, so the lines the extension logs are printed.
    BasicConfigurator.configure();
    // The class needs a public no-argument constructor and must be a ServiceData, or reflection or
    // the cast throws.
    ServiceData extension = (ServiceData) Class.forName(args[0]).getDeclaredConstructor().newInstance();
    // Comes before processIncident, the same order ExtensionTestBase.run keeps.
    extension.initConnectionConfig(null, 5000);
    JsonObject config = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(args[1])), "UTF-8")).getAsJsonObject();
    Incident incident = new Gson().fromJson(new String(Files.readAllBytes(Paths.get(args[2])), "UTF-8"), Incident.class);
    extension.processIncident(incident, config, Logger.getLogger(args[0]));
  }
}
