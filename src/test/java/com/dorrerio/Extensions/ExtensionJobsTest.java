/*
 * Runs each extension once with its example config and the example incident, then compares the
 * exact bodies standIn recorded for each target path. INDICES and DETAILS hold the parts of the
 * message that several services share. Slack, Teams and Cisco Spark get their own markup around
 * the same values. PagerDuty and ServiceNow carry the DETAILS text, and the ServiceNow test also
 * reads the ticket number from the log.
 */
package com.dorrerio.Extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrerio.Extensions.Slack.Slack;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.StringWriter;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/**
 * One test a job: each extension sends example/incident.json to every target of its example
 * config, and the stand-in receives that service's message.
 */
public class ExtensionJobsTest extends ExtensionTestBase
{
    /**
     * One line per causing index, in the form "graph vector [value @ timestamp]". For example, the
     * legend entry CPU,n1,1,t1 gives "CPU n1 [1 @ t1]" and a newline.
     */
    static final String INDICES = "CPU node-3 [97.5 @ 2026-12-01 10:02:00]\nMemory node-3 [88.1 @ 2026-12-01 10:04:00]\n";
    /**
     * Each heading and each value sits on its own line. The space after EndTime is part of the
     * expected text, so the comparison fails without it.
     */
    static final String DETAILS = "StartTime\n2026-12-01 10:00:00\nEndTime \n2026-12-01 10:15:00\nRootCause\ncpu saturation on node-3\nCausingindices\n" + INDICES;

    @Test
    public void slackPostsTheSameTextToBothWebhooks() throws Exception
    {
        run(new Slack(), config("slack"), exampleIncident("incident"));

        // Headings are wrapped in _*…*_, the id follows " :", and a blank line comes before the
        // first section.
        String text = "_*ML Dashboard Incident*_ :I1024\n\n_*StartTime*_ \n2026-12-01 10:00:00\n_*EndTime*_ \n2026-12-01 10:15:00\n"
                + "_*RootCause*_\ncpu saturation on node-3\n_*Causingindices*_\n" + INDICES;
        // onlyBody also proves that each webhook got exactly one post.
        assertEquals(text, onlyBody("/slack/services/T0001/B0001/ops").get("text").getAsString());
        assertEquals(text, onlyBody("/slack/services/T0001/B0002/oncall").get("text").getAsString());
    }

    @Test
    public void teamsPostsTheTitleAndBoldSectionsToEachConnector() throws Exception
    {
        run(new MicrosoftTeams(), config("teams"), exampleIncident("incident"));

        for (String path : new String[] {"/teams/webhookb2/ops", "/teams/webhookb2/oncall"})
        {
            JsonObject card = onlyBody(path);
            assertEquals("ML Dashboard Incident : I1024", card.get("title").getAsString());
            // Teams separates the sections with <br>, yet the INDICES block keeps its plain
            // newlines.
            assertEquals("**Start_Time**<br>2026-12-01 10:00:00<br>**End_Time**<br>2026-12-01 10:15:00<br>"
                    + "**RootCause**<br>cpu saturation on node-3<br>**Causingindices**<br>" + INDICES, card.get("text").getAsString());
        }
    }

    @Test
    public void ciscoSparkGetsATokenThenPostsToEachRoom() throws Exception
    {
        run(new CiscoSpark(), config("ciscospark"), exampleIncident("incident"));

        // onlyBody here proves there is a single grant for two rooms: the token is fetched once
        // and used for both.
        JsonObject grant = onlyBody("/v1/access_token");
        assertEquals("refresh_token", grant.get("grant_type").getAsString());
        assertEquals("ml-dashboard", grant.get("client_id").getAsString());
        assertEquals("standin-client-secret", grant.get("client_secret").getAsString());
        assertEquals("standin-refresh-token", grant.get("refresh_token").getAsString());
        // The stand-in answers 401 to a bearer token it did not issue, and processIncident then throws.
        List<String> messages = standIn.received("/v1/messages");
        // One message per room, in the order the rooms appear in the config, which the loop below
        // relies on.
        assertEquals(2, messages.size());
        String[] rooms = {"room-ops", "room-oncall"};
        for (int i = 0; i < rooms.length; i++)
        {
            JsonObject message = JsonParser.parseString(messages.get(i)).getAsJsonObject();
            assertEquals(rooms[i], message.get("roomId").getAsString());
            // The text and markdown fields are built differently and each is compared whole, so a
            // change to either format breaks this test.
            assertEquals("Start_Time2026-12-01 10:00:00End_Time2026-12-01 10:15:00Root_Cause#cpu$ saturation on node-3Causingindices\n" + INDICES,
                    message.get("text").getAsString());
            assertEquals("<h4>ML Dashboard Incident : I1024</h4><strong>StartTime</strong><br>2026-12-01 10:00:00<br>"
                    + "<strong>EndTime</strong><br>2026-12-01 10:15:00<br><strong>RootCause</strong><br>cpu saturation on node-3<br>"
                    + "<strong>Causingindices</strong><br>" + INDICES, message.get("markdown").getAsString());
        }
    }

    @Test
    public void pagerDutySendsOneEventPerRoutingKey() throws Exception
    {
        run(new PagerDuty(), config("pagerduty"), exampleIncident("incident"));

        List<String> events = standIn.received("/v2/enqueue");
        // One event per routing key, in config order.
        assertEquals(2, events.size());
        String[] keys = {"routing-key-ops", "routing-key-oncall"};
        for (int i = 0; i < keys.length; i++)
        {
            JsonObject event = JsonParser.parseString(events.get(i)).getAsJsonObject();
            assertEquals(keys[i], event.get("routing_key").getAsString());
            assertEquals("trigger", event.get("event_action").getAsString());
            JsonObject payload = event.getAsJsonObject("payload");
            assertEquals("ml-dashboard", payload.get("source").getAsString());
            assertEquals("critical", payload.get("severity").getAsString());
            // The summary joins with ": ", unlike the Teams title, which uses " : ".
            assertEquals("ML Dashboard Incident: I1024", payload.get("summary").getAsString());
            assertEquals(DETAILS, payload.get("custom_details").getAsString());
        }
    }

    @Test
    public void serviceNowCreatesARecordAndGetsItsTicketNumber() throws Exception
    {
        StringWriter log = new StringWriter();
        // This is the logger the extension writes to, because ExtensionTestBase.run names it after
        // extension.getClass().getName().
        Logger.getLogger(ServiceNow.class.getName()).addAppender(new WriterAppender(new SimpleLayout(), log));

        run(new ServiceNow(), config("servicenow"), exampleIncident("incident"));

        JsonObject record = onlyBody("/api/now/table/incident");
        assertEquals("ML Dashboard Incident: I1024", record.get("short_description").getAsString());
        assertEquals(DETAILS, record.get("description").getAsString());
        // getAsString gives "2" whether the extension sent a number or a string.
        String[][] fields = {{"impact", "2"}, {"priority", "2"}, {"state", "1"}, {"urgency", "2"},
                {"assignment_group", "ML Operations"}, {"assigned_to", "oncall.engineer"}};
        for (String[] field : fields)
        {
            assertEquals(field[0], field[1], record.get(field[0]).getAsString());
        }
        // INC0010001 is the first number a fresh standIn issues, 10001 + 0 formatted as INC%07d.
        // Finding it in the log shows the extension read the number from the response.
        assertTrue(log.toString(), log.toString().contains("ticket number {INC0010001}"));
    }
}
