package org.cymetix.manager.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.object.action.CreateObjectAction;
import org.cymetix.manager.object.action.DeleteFactoidAction;
import org.cymetix.manager.object.create.ObjectCreator;
import org.cymetix.manager.sidebar.action.SidebarActions;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.structure.Building;

/**
 * The object jobs that run inside the main window: creating an object and removing a factoid. They
 * need a display (run under xvfb-run); without one they are skipped.
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ObjectJobsTest
{
    @TempDir
    static Path user;

    static World world;

    @BeforeAll
    static void window() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the main window needs a display");
        world = ObjectTestWorld.open(user, "Jobs World");
        assertNotNull(ApplicationFrame.getApplicationFrame());
    }

    @Test
    void createsAnObjectThroughTheCreatorThatMenusToolbarMapAndShortcutOpen() throws Exception
    {
        CalendarDate date = CalendarDate.fromString2("100");
        // Cmd-B and the map's right-click menu open the creator this way; the menu and toolbar
        // open the same creator without a location.
        SwingUtilities.invokeAndWait(() -> new CreateObjectAction(Building.TYPE).location(new Coordinate(Math.toRadians(41.9), Math.toRadians(12.5)), date).perform());
        ObjectCreator creator = assertInstanceOf(ObjectCreator.class, SidebarActions.getSidebar().getSidebarPane());

        SwingUtilities.invokeAndWait(() -> {
            creator.setObjectName("Curia");
            creator.addStartDate(date, null);
            creator.saveFactoids();
        });

        RRObject curia = world.object(new Name("Curia"));
        assertNotNull(curia);
        assertEquals(Building.TYPE, curia.type());
        assertTrue(curia.existsOn(date));
    }

    @Test
    void deletesTheSelectedFactoidsAsTheDetailsWidebarDoes() throws Exception
    {
        RRObject city = ObjectTestWorld.make(world, "Ostia", City.TYPE);
        Citation cite = new Citation();
        cite.cite = cite.name = "Field notes";
        Factoid exists = new Factoid(city.name(), CalendarDate.fromString2("100"), "exists", cite);
        Directory.getCurrentAgent().propose(city, exists);
        Path myFactoids = new File(world.persistence().source().toFile(), "factoids/MyFactoids.xml").toPath();
        assertTrue(Files.readString(myFactoids).contains("cite=\"Field notes\" > exists"));

        SwingUtilities.invokeAndWait(() -> new DeleteFactoidAction(city, List.of(exists)).perform());

        assertFalse(Files.readString(myFactoids).contains("cite=\"Field notes\" > exists"));
    }
}
