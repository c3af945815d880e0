/*
 * Runs all five extensions over one incident and one config change each, and checks a shared
 * message rule in every body they deliver. deliverByAll pairs each extension with its example
 * config and its target path, and keeps the first body received at that path. The remaining tests
 * cover a root cause that cannot be charted, which Slack and ServiceNow handle differently, and
 * ServiceNow's credentials being refused.
 */
package com.dorrerio.Extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dorrerio.Extensions.Slack.Slack;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import db.schema.Incident;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

/**
 * The rules every extension's message rests on, checked in the message each of the five sends.
 */
public class MessageRulesTest extends ExtensionTestBase
{
    /** The first body each extension delivers for incident, its example config changed by change. */
    private List<String> deliverByAll(Incident incident, Consumer<JsonObject> change) throws Exception
    {
        // These three arrays are parallel by index, so a new extension needs an entry in each.
        ServiceData[] extensions = {new Slack(), new MicrosoftTeams(), new CiscoSpark(), new PagerDuty(), new ServiceNow()};
        String[] configs = {"slack", "teams", "ciscospark", "pagerduty", "servicenow"};
        String[] paths = {"/slack/services/T0001/B0001/ops", "/teams/webhookb2/ops", "/v1/messages", "/v2/enqueue", "/api/now/table/incident"};
        List<String> bodies = new ArrayList<>();
        for (int i = 0; i < extensions.length; i++)
        {
            JsonObject config = config(configs[i]);
            // change edits a fresh copy of each config, so the changes never carry over between
            // extensions.
            change.accept(config);
            run(extensions[i], config, incident);
            // Only the first body is read, which is the ops webhook or the first room. get(0)
            // throws if an extension sent nothing to its path.
            bodies.add(standIn.received(paths[i]).get(0));
        }
        return bodies;
    }

    @Test
    public void groupedIncidentListsEachChartedChildOnANewLine() throws Exception
    {
        // The grouped id starts with "T" and its own cause is "NA". Child I8 has one causing
        // index, I9 has none, and I10 has two, separated by ';'.
        Incident grouped = incident("{\"id\":\"T7\",\"startTime\":\"s\",\"endTime\":\"e\",\"rootCause\":\"r\",\"probableRootCause\":\"NA\","
                + "\"childIncidents\":[{\"id\":\"I8\",\"probableRootCause\":\"CPU,n1,1,t1\"},{\"id\":\"I9\",\"probableRootCause\":\"NA\"},"
                + "{\"id\":\"I10\",\"probableRootCause\":\"Disk,n2,2,t2;Net,n2,3,t3\"}]}");
        // As serialized in each body: the indices end the message, and the "NA" child adds no line.
        String indices = new Gson().toJson("\nCPU n1 [1 @ t1]\n\nDisk n2 [2 @ t2]\nNet n2 [3 @ t3]\n").substring(1);

        for (String body : deliverByAll(grouped, config -> { }))
        {
            // Matching against the raw body works for every service's JSON layout alike.
            assertTrue(body, body.contains(indices));
        }
    }

    @Test
    public void sectionWithoutItsExactPlaceholderIsLeftOut() throws Exception
    {
        List<String> bodies = deliverByAll(exampleIncident("incident"), config -> {
            config.getAsJsonObject("IncidentMessageData").remove("Start_Time");
            // Root_Cause now holds a value that is not the placeholder the extensions match, so
            // that section must drop out like the removed Start_Time one.
            config.getAsJsonObject("IncidentMessageData").addProperty("Root_Cause", "$incident.rootcause");
        });

        for (String body : bodies)
        {
            assertFalse(body, body.contains("2026-12-01 10:00:00"));
            assertFalse(body, body.contains("saturation"));
            // The end time's section is unchanged, so its value must still appear.
            assertTrue(body, body.contains("2026-12-01 10:15:00"));
        }
    }

    @Test
    public void unchartableRootCauseLeavesSlackTheHeadingAloneAndAbortsServiceNow() throws Exception
    {
        // "CPU,node-3" has two comma fields, where each causing index needs four, so reading the
        // legend throws ParseException.
        Incident unchartable = incident("{\"id\":\"I5\",\"startTime\":\"s\",\"endTime\":\"e\",\"rootCause\":\"r\",\"probableRootCause\":\"CPU,node-3\"}");

        run(new Slack(), config("slack"), unchartable);
        // Slack still posts, with nothing after the Causingindices heading.
        assertTrue(onlyBody("/slack/services/T0001/B0001/ops").get("text").getAsString().endsWith("_*RootCause*_\nr\n_*Causingindices*_\n"));

        assertThrows(ParseException.class, () -> run(new ServiceNow(), config("servicenow"), unchartable));
        // ServiceNow fails before it posts, so standIn holds no record.
        assertEquals(0, standIn.received("/api/now/table/incident").size());
    }

    @Test
    public void serviceNowThrowsWhenItsCredentialsAreRefused() throws Exception
    {
        JsonObject config = config("servicenow");
        // standIn answers 401 to these credentials. Connection turns any status of 400 or more
        // into an IOException, which reaches the test.
        config.addProperty("password", "not-the-password");

        assertThrows(IOException.class, () -> run(new ServiceNow(), config, exampleIncident("incident")));
    }
}
