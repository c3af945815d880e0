/*
 * Checks that CiscoSpark posts no room message when its token step cannot succeed. It counts what
 * the shared standIn recorded on the grant path and on the messages path.
 */
package com.dorrerio.Extensions;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;

/**
 * CiscoSpark sends nothing to a room until the refresh-token grant has given it a token.
 */
public class CiscoSparkTokenTest extends ExtensionTestBase
{
    @Test
    public void grantMissingAKeyIsPostedEmptyAndNoMessageIsSent() throws Exception
    {
        String[] keys = {"client_id", "client_secret", "refresh_token"};
        // standIn keeps bodies across iterations, so after key i is removed the grant path holds i
        // + 1 bodies and get(i) is this run's.
        for (int i = 0; i < keys.length; i++)
        {
            JsonObject config = config("ciscospark");
            config.remove(keys[i]);

            // run must return normally here, although the grant is refused.
            run(new CiscoSpark(), config, exampleIncident("incident"));

            List<String> grants = standIn.received("/v1/access_token");
            assertEquals(keys[i], i + 1, grants.size());
            assertEquals(keys[i], "", grants.get(i));
        }
        // Checked once after the loop, so it covers all three runs.
        assertEquals(0, standIn.received("/v1/messages").size());
    }

    @Test
    public void configWithoutExpiresInSendsNothing() throws Exception
    {
        JsonObject config = config("ciscospark");
        config.remove("expires_in");

        run(new CiscoSpark(), config, exampleIncident("incident"));

        // Without expires_in the extension stops before it asks for any grant.
        assertEquals(0, standIn.received("/v1/access_token").size());
        assertEquals(0, standIn.received("/v1/messages").size());
    }
}
