/*
 * Sets up a reconstruction world with an empty baseline and a user world holding one City object,
 * then checks that WorldExporter.export writes exactly one file, city.json, that names the object.
 * The order of setup steps matters. The paths come first. Then the reconstruction world is made
 * current and its baseline cleared. Then the test world is registered, made current and loaded,
 * and setup waits for its loaded event before creating objects. @AfterAll makes the baseline world
 * current again and removes both worlds, so later tests in the same JVM don't see them.
 */
package org.cymetix.manager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.WorldManagementUtilities;

/** World > Export World: one JSON file per object type of the world, holding its objects. */
class WorldExporterTest
{
    @TempDir
    static Path user;

    static World reconstruction;
    static World world;

    @BeforeAll
    static void aWorldWithOneCity() throws Exception
    {
        IOUtilities.setUserPath(user.toString());
        IOUtilities.setInstalledPath(user.resolve("installed").toString());
        // The installed model folder is created before any world is built.
        Files.createDirectories(user.resolve("installed/model"));

        // The installed baseline factoid database, empty, as a reconstruction leaves it.
        reconstruction = new World(World.RECONSTRUCTION_NAME);
        Directory.setCurrentWorld(reconstruction);
        reconstruction.factoidDatabase().clearBaseline();

        world = new World("Export Test");
        WorldManagementUtilities.validateWorldDirectoryStructure(world);
        Directory.addWorld(world);
        Directory.setCurrentWorld(world);
        CompletableFuture<WorldEvent> loaded = new CompletableFuture<>();
        // The listener is registered before load() is called, so a loaded event that fires quickly
        // is not missed.
        world.addWorldListener(e -> { if (e instanceof WorldEvent.WorldLoadedEvent) loaded.complete(e); });
        world.persistence().load();
        // Waits at most 120 s, and a timeout fails the setup.
        loaded.get(120, TimeUnit.SECONDS);

        Name name = new Name("Exportville");
        Citation cite = new Citation();
        // The same text serves as both the short cite and the full name.
        cite.cite = cite.name = "Field Notes";
        world.citationDatabase().add(cite);
        // An undated type factoid whose type text decides the object's type through
        // lookupFromFactoidList.
        Factoid type = new Factoid(name, null, "type = City", cite);
        RRObject o = world.engine().create(name, RRObjectType.lookupFromFactoidList(List.of(type)));
        // The same factoid is then proposed for the new object, with the world's user agent.
        world.engine().propose(o, type, world.userAgent());
    }

    @AfterAll
    static void backToTheBaseline()
    {
        // The baseline is made current before the removals, so neither removed world is left as
        // the current one.
        Directory.setCurrentWorld(Directory.getBaselineWorld());
        Directory.removeWorld(world);
        Directory.removeWorld(reconstruction);
    }

    @Test
    void writesOneFilePerTypeWithObjects() throws Exception
    {
        File folder = user.resolve("export").toFile();

        List<File> files = WorldExporter.export(world, folder);

        // Comparing the whole list means no file is written for a type that has no objects.
        assertEquals(List.of(new File(folder, "city.json")), files);
        String json = Files.readString(files.get(0).toPath());
        assertTrue(json.contains("Exportville"), json);
    }
}
