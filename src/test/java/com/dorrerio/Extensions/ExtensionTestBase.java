/*
 * Gives every test a new ServiceStandIn on a port the system picks and tears it down afterwards,
 * so no test sees another test's bodies. config() must run after startStandIn, because it needs
 * the live port. run() repeats the steps of RunExtension.main, and onlyBody asserts that exactly
 * one body arrived at a path before parsing it.
 */
package com.dorrerio.Extensions;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import db.schema.Incident;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;

import services.ServiceStandIn;

/**
 * Starts the services' stand-in on a free port for each test, and runs an extension as
 * example/RunExtension does, with an example config pointed at that port.
 */
public abstract class ExtensionTestBase
{
    protected ServiceStandIn standIn;

    @Before
    public void startStandIn() throws Exception
    {
        // Port 0 lets the system choose a free port. The user and password are the ones
        // ServiceStandIn.main defaults to.
        standIn = new ServiceStandIn(0, "ml.dashboard", "standin-secret");
        standIn.start();
    }

    @After
    public void stopStandIn()
    {
        standIn.stop();
    }

    private static String example(String name) throws Exception
    {
        // A relative path, so the tests must run from the folder that holds example/.
        return new String(Files.readAllBytes(Paths.get("example", name + ".json")), "UTF-8");
    }

    /** example/NAME.json, with its URLs pointed at the stand-in's port. */
    protected JsonObject config(String name) throws Exception
    {
        return JsonParser.parseString(example(name).replace("localhost:8089", "localhost:" + standIn.getPort())).getAsJsonObject();
    }

    protected static Incident incident(String json)
    {
        return new Gson().fromJson(json, Incident.class);
    }

    protected static Incident exampleIncident(String name) throws Exception
    {
        return incident(example(name));
    }

    protected static void run(ServiceData extension, JsonObject config, Incident incident) throws Exception
    {
        extension.initConnectionConfig(null, 5000);
        extension.processIncident(incident, config, Logger.getLogger(extension.getClass().getName()));
    }

    /** The one body the stand-in received at path, as JSON. */
    protected JsonObject onlyBody(String path)
    {
        List<String> bodies = standIn.received(path);
        // The path is the failure message, so a missing or repeated post names its target.
        assertEquals(path, 1, bodies.size());
        return JsonParser.parseString(bodies.get(0)).getAsJsonObject();
    }
}
