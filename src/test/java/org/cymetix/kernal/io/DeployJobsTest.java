/*
 * Sets the user and installed folders to temporary ones, starts WebServiceStandIn, and
 * reconstructs a two-city world once for the whole class. The class then waits up to two minutes
 * for that world's load event. Both tests export through JSONExporter and read what the service
 * stored under its data folder's worldmodel directory. The single-object export runs first, so its
 * check that Ostia.json is absent is not undone by the full export.
 */
package org.cymetix.kernal.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.data.Name;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.WorldConstructor;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.util.ProgressListener;

import stubs.webservice.WebServiceStandIn;

/**
 * Deploying the reconstructed world, and the selection, to the model server, here the stand-in
 * that the cymetix.server property points at.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeployJobsTest
{
    @TempDir
    static Path user;

    @TempDir
    static Path data;

    static WebServiceStandIn service;

    static World world;

    @BeforeAll
    static void start() throws Exception
    {
        IOUtilities.setUserPath(user.toString());
        // Derby reads this property for its home folder; it is set before any world is built.
        System.setProperty("derby.system.home", IOUtilities.getLogPath());
        Path installed = user.resolve("installed");
        IOUtilities.setInstalledPath(installed.toString());
        service = new WebServiceStandIn(0, data).start();
        // From here on, WebSite sends its requests to the local service.
        System.setProperty(WebSite.SERVER_PROPERTY, service.address());

        // The world model that a deployment sends is the one reconstructed from the installed factoids
        Path factoids = Files.createDirectories(installed.resolve("factoids"));
        Files.createDirectories(installed.resolve("model"));
        Files.createDirectories(factoids.resolve("team"));
        Files.createDirectories(factoids.resolve("submissions"));
        // Empty citation and subtype files plus two City factoids make a minimal factoid set: two
        // objects and no citations.
        Files.writeString(factoids.resolve("ReferenceCitations.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Root>\n</Root>\n");
        Files.writeString(factoids.resolve("SubTypeDefinitions.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Root>\n</Root>\n");
        Files.writeString(factoids.resolve("Cities.xml"), """
                <?xml version="1.0" encoding="UTF-8" ?>
                <Root>
                    <Factoid object="Ostia" > type = City </Factoid>
                    <Factoid object="Portus" > type = City </Factoid>
                </Root>
                """);
        // The reconstruction world is validated, registered, made current and cleared before
        // processData, the same order WorldJobsTest uses for a reconstruction.
        world = new World(World.RECONSTRUCTION_NAME);
        WorldManagementUtilities.validateWorldDirectoryStructure(world);
        Directory.addWorld(world);
        Directory.setCurrentWorld(world);
        world.clear();
        CompletableFuture<WorldEvent> done = new CompletableFuture<>();
        // The exact class is compared rather than using instanceof, so no subclass of
        // WorldLoadedEvent fired on the way ends the wait early.
        world.addWorldListener(e -> { if (e.getClass() == WorldEvent.WorldLoadedEvent.class) done.complete(e); });
        new WorldConstructor().processData();
        // If the load is not done within 120 seconds the setup throws, and every test in the class
        // fails.
        done.get(120, TimeUnit.SECONDS);
    }

    @AfterAll
    static void stop()
    {
        System.clearProperty(WebSite.SERVER_PROPERTY);
        service.stop();
    }

    @Test
    @Order(1)
    void deployingTheSelectionPutsOnlyThatObject() throws Exception
    {
        // Only the Portus object is deployed here.
        JSONExporter.exportObjectToServer(world.object(new Name("Portus")));

        // The service stores an object as worldmodel/<name>.json and its factoids as
        // worldmodel/<name>/data.json; no Ostia file shows that nothing but the selection was
        // sent.
        assertTrue(Files.readString(data.resolve("worldmodel/Portus.json")).contains("Portus"));
        assertTrue(Files.isRegularFile(data.resolve("worldmodel/Portus/data.json")));
        assertFalse(Files.exists(data.resolve("worldmodel/Ostia.json")));
    }

    @Test
    @Order(2)
    void deployingTheWorldPutsEveryObjectAndItsFactoidsOnTheServer() throws Exception
    {
        // Checked first, so a refused deployment shows up as its own failure rather than as
        // missing files.
        assertTrue(WebSite.isDeploymentAllowed());

        // A one-element array lets the anonymous listener set a flag, since captured locals must
        // be effectively final.
        boolean[] completed = {false};
        ProgressListener progress = new ProgressListener()
        {
            @Override public void progress() {}
            @Override public void complete() { completed[0] = true; }
        };
        JSONExporter.exportObjectsToServer(progress);

        // The checks right after the call require that exportObjectsToServer has called complete()
        // by the time it returns.
        assertTrue(completed[0]);
        assertEquals(0, progress.errors);
        // Two transfers, one each for Ostia and Portus.
        assertEquals(2, progress.transferred);
        for (String city : new String[] {"Ostia", "Portus"})
        {
            assertTrue(Files.readString(data.resolve("worldmodel/" + city + ".json")).contains(city));
            // data.json carries the object's type factoid, so it contains "City".
            assertTrue(Files.readString(data.resolve("worldmodel/" + city + "/data.json")).contains("City"));
        }
    }
}
