/*
 * Points the user and installed folders at class-wide temporary directories, then runs seven
 * ordered steps. The steps start on an empty baseline, create, edit, close and reopen a world, and
 * reconstruct from installed factoids. Then they save and reload the baseline binary, open
 * .rrworld and .rrproject files given on the command line, and reattach a world's saved data
 * sources at start. Loads run asynchronously, so loadAndWait registers a listener before starting
 * and blocks on the load event. Step 4 depends on step 3 having made the reconstructed world
 * current.
 */
package org.cymetix.kernal.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.api.world.WorldListener;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.WorldConstructor;
import org.cymetix.kernal.io.file.CommandLineParameters;
import org.cymetix.kernal.io.file.RRWorldFile;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.resource.DataSource;

/**
 * The world jobs, from the program's start to reconstruction, run headless against one user folder
 * and one installation folder. They share the program's static state (the current world, the
 * installed model and the factoid database), so they run in the order a user meets them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldJobsTest
{
    @TempDir
    static Path user;

    @TempDir
    static Path installed;

    @BeforeAll
    static void paths() throws Exception
    {
        IOUtilities.setUserPath(user.toString());
        // As the program's start does, so the database's log lands in the user's logs folder
        System.setProperty("derby.system.home", IOUtilities.getLogPath());
        IOUtilities.setInstalledPath(installed.toString());
        // The installation's model folder; the model file is named once per run
        Files.createDirectories(World.BASELINE_MODEL_SOURCE.toFile().getParentFile().toPath());
    }

    /** The citation of the test's edits, known to the current world. */
    private static Citation cite()
    {
        // The citation is added to the current world's citation database, so call this only after
        // the world is made current.
        Citation c = new Citation();
        c.cite = "Field Notes";
        c.name = "Field Notes";
        Directory.getCurrentWorld().citationDatabase().add(c);
        return c;
    }

    /** Loads the world as the program does and waits for the loader's last event. */
    private static WorldEvent loadAndWait(World w, Runnable start) throws Exception
    {
        CompletableFuture<WorldEvent> done = new CompletableFuture<>();
        // The listener is added before start runs so a fast load's event cannot be missed.
        WorldListener l = e -> { if (e instanceof WorldEvent.WorldLoadedEvent) done.complete(e); };
        w.addWorldListener(l);
        try
        {
            start.run();
            // A load that takes longer than 120 seconds throws TimeoutException and fails the
            // test.
            return done.get(120, TimeUnit.SECONDS);
        }
        finally
        {
            // Removed in finally so later loads of the same world do not reach a future already
            // completed.
            w.removeWorldListener(l);
        }
    }

    private static void assertLoaded(WorldEvent e)
    {
        // The message supplier is only called if the assertion fails.
        assertFalse(e instanceof WorldEvent.WorldLoadedExceptionEvent, () -> "load failed: " + e.getMessage());
    }

    @Test
    @Order(1)
    void startOpensAnEmptyBaselineWithoutAnInstalledModel() throws Exception
    {
        World baseline = Directory.getBaselineWorld();
        // No other world was used before this start
        WorldManagementUtilities.recordMostRecentWorld(baseline);

        WorldEvent e = loadAndWait(baseline,
                () -> WorldManagementUtilities.initialize(new CommandLineParameters(new String[0])));

        assertLoaded(e);
        assertSame(baseline, Directory.getCurrentWorld());
        // With no model file installed, the baseline holds no objects.
        assertTrue(baseline.isEmpty());
    }

    @Test
    @Order(2)
    void newWorldIsEditedClosedAndReopened() throws Exception
    {
        // World > New world...
        World w = new World("Edited World");
        WorldManagementUtilities.validateWorldDirectoryStructure(w);
        Directory.addWorld(w);
        Directory.setCurrentWorld(w);
        assertLoaded(loadAndWait(w, () -> w.persistence().load()));

        // An edit: a new object with its type factoid
        Name name = new Name("Testville");
        Factoid type = new Factoid(name, null, "type = City", cite());
        // The object's type is looked up from its type factoid, and proposing the factoid as the
        // user records the edit.
        RRObject o = w.engine().create(name, RRObjectType.lookupFromFactoidList(List.of(type)));
        w.engine().propose(o, type, w.userAgent());

        File folder = w.persistence().source().toFile();
        // The file is read right after propose, so the edit must already be on disk in
        // MyFactoids.xml.
        String myFactoids = Files.readString(new File(folder, "factoids/MyFactoids.xml").toPath());
        assertTrue(myFactoids.contains("object=\"Testville\""), myFactoids);

        // World > Close world
        Directory.setCurrentWorld(Directory.getBaselineWorld());
        // The world is removed only after another is current.
        Directory.removeWorld(w);

        // World > Open world... on its folder
        String worldname = WorldManagementUtilities.determineWorldName(folder);
        WorldManagementUtilities.validateWorldName(worldname);
        WorldManagementUtilities.validateWorldDirectoryStructure(folder);
        World reopened = new World(worldname, null, new Source(folder));
        Directory.setCurrentWorld(reopened);
        assertLoaded(loadAndWait(reopened, () -> reopened.persistence().load()));

        // The reopened world rebuilds Testville from MyFactoids.xml.
        assertNotNull(reopened.object(new Name("Testville")));
    }

    @Test
    @Order(3)
    void reconstructionBuildsTheWorldFromTheInstalledFactoids() throws Exception
    {
        // Writes the installed factoid set reconstruction reads: empty citation and subtype files
        // and one City, Atlantis.
        Path factoids = Files.createDirectories(installed.resolve("factoids"));
        Files.createDirectories(factoids.resolve("team"));
        Files.createDirectories(factoids.resolve("submissions"));
        Files.writeString(factoids.resolve("ReferenceCitations.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Root>\n</Root>\n");
        Files.writeString(factoids.resolve("SubTypeDefinitions.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Root>\n</Root>\n");
        Files.writeString(factoids.resolve("Cities.xml"), """
                <?xml version="1.0" encoding="UTF-8" ?>
                <Root>
                    <Factoid object="Atlantis" > type = City </Factoid>
                </Root>
                """);

        World w = new World(World.RECONSTRUCTION_NAME);
        WorldManagementUtilities.validateWorldDirectoryStructure(w);
        Directory.addWorld(w);
        Directory.setCurrentWorld(w);

        // Edit > History engine > Reconstruct this world
        w.clear();
        WorldConstructor constructor = new WorldConstructor();
        CompletableFuture<WorldEvent> done = new CompletableFuture<>();
        // The constructor's own last event; a non-administrator's copy to the baseline is refused
        // on the way, as it should be.
        w.addWorldListener(e -> { if (e.getClass() == WorldEvent.WorldLoadedEvent.class) done.complete(e); });
        constructor.processData();
        done.get(120, TimeUnit.SECONDS);

        // Atlantis must be both a world object and a name in the factoid database.
        assertNotNull(w.object(new Name("Atlantis")));
        assertTrue(w.factoidDatabase().getObjectNames().contains(new Name("Atlantis")));
        assertEquals(WorldConstructor.Status.COMPLETE, constructor.getStatus());
        // Reconstruction also writes the baseline model file into the installed model folder.
        assertTrue(World.BASELINE_MODEL_SOURCE.toFile().isFile());
    }

    @Test
    @Order(4)
    void savedBinaryIsReadByTheNextLoad() throws Exception
    {
        // Edit > History engine > Save new binary for this world (the reconstructed world)
        assertTrue(Directory.getCurrentWorld().isReconstructable());
        // Deleting first means the file found afterwards can only come from write().
        Files.deleteIfExists(World.BASELINE_MODEL_SOURCE.toFile().toPath());
        Directory.getCurrentWorld().persistence().modelBinaryFile().write();
        assertTrue(World.BASELINE_MODEL_SOURCE.toFile().isFile());

        World baseline = Directory.getBaselineWorld();
        // Clearing the baseline ensures Atlantis can only come from the binary just written.
        baseline.clear();
        assertLoaded(loadAndWait(baseline, () -> baseline.persistence().load()));

        assertNotNull(baseline.object(new Name("Atlantis")));
    }

    @Test
    @Order(5)
    void commandLineOpensAnRRWorldFile() throws Exception
    {
        // A minimal .rrworld document: a world name with no layers or data sources.
        Path rrworld = Files.writeString(user.resolve("Trip.rrworld"),
                "{ \"world\": \"Trip\", \"layers\": [], \"datasources\": [] }");

        CommandLineParameters args = new CommandLineParameters(new String[] { rrworld.toString() });
        // Parsing the arguments alone yields the world named in the file.
        World trip = args.world().orElseThrow();
        assertEquals("Trip", trip.name());

        assertLoaded(loadAndWait(trip, () -> WorldManagementUtilities.initialize(args)));
        assertSame(trip, Directory.getCurrentWorld());
        // Initializing a new world from the command line creates its MyFactoids.xml.
        assertTrue(new File(trip.persistence().source().toFile(), "factoids/MyFactoids.xml").isFile());
    }

    @Test
    @Order(6)
    void commandLineOpensAnRRProjectFile() throws Exception
    {
        // A project file gives a world name, a project id, a display position and a one-step
        // tutorial.
        Path rrproject = Files.writeString(user.resolve("Tour.rrproject"), """
                { "world": "Tour",
                  "projectid": 7,
                  "displayposition": "#1/1/1900&40.0,-75.0&zoom=5",
                  "tutorial": [ { "title": "Look north", "description": "The harbour." } ] }
                """);

        CommandLineParameters args = new CommandLineParameters(new String[] { rrproject.toString() });

        assertEquals("Tour", args.world().orElseThrow().name());
        assertEquals(7, args.projectid().orElseThrow());
        // Only the presence of a parsed position is checked, not its values.
        assertTrue(args.position().isPresent());
        assertEquals("Look north", args.tutorial().orElseThrow().steps().get(0).title);

        World tour = args.world().orElseThrow();
        assertLoaded(loadAndWait(tour, () -> WorldManagementUtilities.initialize(args)));
        assertSame(tour, Directory.getCurrentWorld());
    }

    @Test
    @Order(7)
    void startReattachesTheSourcesSavedInTheWorld() throws Exception
    {
        // World > New world..., then World > Add data source... twice: the sources are kept in its file
        World w = new World("Kept");
        WorldManagementUtilities.validateWorldDirectoryStructure(w);
        RRWorldFile file = w.persistence().getRRWorldFile();
        for (String name : List.of("towns.csv", "roads.csv"))
            file.addDataSource(DataSource.fromSource(new Source(Files.writeString(user.resolve(name), "name,year\nGamma,1900\n").toFile())));
        file.write();
        // Recorded so the next argument-free initialize opens this world.
        WorldManagementUtilities.recordMostRecentWorld(w);

        // The next start, in the program's order: the most recent world starts loading, then the frame is built
        WorldManagementUtilities.initialize(new CommandLineParameters(new String[0]));
        // The frame is built after initialize, in the program's start order.
        ApplicationFrame.getApplicationFrame();

        // The frame may still be being built (it has no manager yet), as Start's initialize allows for
        AtomicReference<List<String>> shown = new AtomicReference<>(List.of());
        // Polls up to 100 times at 100 ms, about ten seconds, and stops once two sources are
        // shown.
        for (int i = 0; i < 100 && shown.get().size() < 2; i++)
        {
            Thread.sleep(100);
            // invokeAndWait reads the frame on the event thread; the manager may still be null
            // while the frame is built, so Optional skips that round.
            SwingUtilities.invokeAndWait(() -> Optional.ofNullable(ApplicationFrame.getApplicationFrame().getDataSourceManager())
                    .ifPresent(m -> shown.set(m.getDataSources().stream().map(h -> h.getDataSource().name()).toList())));
        }
        // The names must appear in the order the sources were added.
        assertEquals(List.of("towns.csv", "roads.csv"), shown.get());
    }
}
