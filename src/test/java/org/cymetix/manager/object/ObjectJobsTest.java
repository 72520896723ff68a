/*
 * Drives the main window through Swing actions and the Edit menu against one fresh world opened
 * for all the tests. Each test then checks the world's objects, its factoid database and the
 * MyFactoids.xml file the world writes. UI work runs on the event thread through invokeAndWait,
 * while polling, sleeping and assertions stay on the test thread. The world, the application frame
 * and its sidebar are shared by every test, so each test uses its own object names and resets the
 * sidebar pane where it depends on it. The class timeout runs each test on a separate thread and
 * fails it after two minutes.
 */
package org.cymetix.manager.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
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
import org.cymetix.api.world.DraftObject;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.object.action.CreateObjectAction;
import org.cymetix.manager.object.action.DeleteFactoidAction;
import org.cymetix.manager.object.action.DeleteObjectAction;
import org.cymetix.manager.object.action.ViewObjectAction;
import org.cymetix.manager.object.view.FactoidListViewer;
import org.cymetix.manager.object.view.RelationshipSidebar;
import org.cymetix.manager.object.view.list.MicroFactoidListItem;
import org.cymetix.manager.sidebar.SearchSidebar;
import org.cymetix.manager.util.Clipboard;
import org.cymetix.manager.object.create.ObjectCreator;
import org.cymetix.manager.object.edit.EditorPolicy;
import org.cymetix.manager.sidebar.action.SidebarActions;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.relationship.Structures;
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
        // A failed assumption in @BeforeAll skips every test in the class.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the main window needs a display");
        world = ObjectTestWorld.open(user, "Jobs World");
        // An installation ships the baseline factoid database; this one starts empty, as a reconstruction makes it
        World reconstruction = new World(World.RECONSTRUCTION_NAME);
        reconstruction.factoidDatabase().initializeDatabaseConnection();
        reconstruction.factoidDatabase().clearBaseline();
        // The tests reach the menu bar, content pane and sidebar through this frame.
        assertNotNull(ApplicationFrame.getApplicationFrame());
    }

    @Test
    void createsAnObjectThroughTheCreatorThatMenusToolbarMapAndShortcutOpen() throws Exception
    {
        // The same date goes to the creator's location and start date, and existsOn checks it
        // afterwards.
        CalendarDate date = CalendarDate.fromString2("100");
        // Cmd-B and the map's right-click menu open the creator this way; the menu and toolbar
        // open the same creator without a location.
        SwingUtilities.invokeAndWait(() -> new CreateObjectAction(Building.TYPE).location(new Coordinate(Math.toRadians(41.9), Math.toRadians(12.5)), date).perform());
        // Performing the action replaces the sidebar pane; assertInstanceOf both checks that it is
        // the creator and returns it typed.
        ObjectCreator creator = assertInstanceOf(ObjectCreator.class, SidebarActions.getSidebar().getSidebarPane());

        // Naming, dating and saving run as one event-thread task, so no other event can come in
        // between.
        SwingUtilities.invokeAndWait(() -> {
            creator.setObjectName("Curia");
            creator.addStartDate(date, null);
            creator.saveFactoids();
        });

        // The object is found by name only after saveFactoids, and existsOn shows that the start
        // date was recorded.
        RRObject curia = world.object(new Name("Curia"));
        assertNotNull(curia);
        assertEquals(Building.TYPE, curia.type());
        assertTrue(curia.existsOn(date));
    }

    @Test
    void aCandidatesOwnStartDateIsKeptWhenBuildingOnTheMapDateIsTheDefault() throws Exception
    {
        // A candidate picked from the map's menu opens the creator with the start date its source gives
        CalendarDate built = CalendarDate.fromString2("100");
        DraftObject draft = new DraftObject();
        draft.name = new Name("Horrea");
        draft.type = Building.TYPE;
        draft.location = new Coordinate(Math.toRadians(41.75), Math.toRadians(12.29));
        draft.locationDate = built;
        draft.startDate = Optional.of(built);
        // The policy is global, so its old value is kept and restored in finally, whatever the
        // outcome.
        boolean builtOnMapDate = EditorPolicy.BuiltOnThisDateDefault.isPolicy();
        EditorPolicy.BuiltOnThisDateDefault.setPolicy(true);
        try
        {
            SwingUtilities.invokeAndWait(() -> {
                // Starting from a fresh SearchSidebar means the creator found next was opened by
                // this action and not left from another test; the sidebar is reset again
                // afterwards.
                SidebarActions.getSidebar().setSidebarPane(new SearchSidebar());
                new CreateObjectAction(draft).perform();
                assertInstanceOf(ObjectCreator.class, SidebarActions.getSidebar().getSidebarPane()).saveFactoids();
                SidebarActions.getSidebar().setSidebarPane(new SearchSidebar());
            });
        }
        finally
        {
            EditorPolicy.BuiltOnThisDateDefault.setPolicy(builtOnMapDate);
        }
        // Even with the map-date default switched on, the object exists on the draft's own start
        // date.
        assertTrue(world.object(new Name("Horrea")).existsOn(built));
    }

    @Test
    void deletesTheSelectedFactoidsAsTheDetailsWidebarDoes() throws Exception
    {
        RRObject city = ObjectTestWorld.make(world, "Ostia", City.TYPE);
        Citation cite = new Citation();
        // Assigns the same text to both cite and name.
        cite.cite = cite.name = "Field notes";
        Factoid exists = new Factoid(city.name(), CalendarDate.fromString2("100"), "exists", cite);
        Directory.getCurrentAgent().propose(city, exists);
        Path myFactoids = new File(world.persistence().source().toFile(), "factoids/MyFactoids.xml").toPath();
        // The proposal has reached the file by now, in the form the delete is later checked
        // against.
        assertTrue(Files.readString(myFactoids).contains("cite=\"Field notes\" > exists"));

        SwingUtilities.invokeAndWait(() -> new DeleteFactoidAction(city, List.of(exists)).perform());

        // After the delete, that line is gone from the file.
        assertFalse(Files.readString(myFactoids).contains("cite=\"Field notes\" > exists"));
    }

    /** The Edit menu's item of that name, as the user picks it. */
    private static void editMenu(String item) throws Exception
    {
        // Any AssertionError thrown inside reaches the test thread wrapped in an
        // InvocationTargetException from invokeAndWait.
        SwingUtilities.invokeAndWait(() -> {
            JMenu edit = null;
            JMenuBar bar = ApplicationFrame.getApplicationFrame().getJMenuBar();
            for (int i = 0; i < bar.getMenuCount(); i++) if ("Edit".equals(bar.getMenu(i).getText())) edit = bar.getMenu(i);
            for (int i = 0; i < edit.getItemCount(); i++)
            {
                // getItem returns null for separators, so those are skipped; doClick fires the
                // first matching item's action as a user's pick would.
                if (edit.getItem(i) != null && item.equals(edit.getItem(i).getText())) { edit.getItem(i).doClick(); return; }
            }
            throw new AssertionError("no Edit > " + item);
        });
    }

    /** Opens the object's details widebar, clicks its factoid with that content (if any) and gives the list the focus. */
    private static FactoidListViewer showAndSelect(RRObject o, String content) throws Exception
    {
        // Starts from a SearchSidebar so the viewer found below belongs to this object's widebar.
        SwingUtilities.invokeAndWait(() -> {
            SidebarActions.getSidebar().setSidebarPane(new SearchSidebar());
            new ViewObjectAction(o, null, null).actionPerformed(null);
        });
        // A one-element array lets the event-thread lambda hand the viewer back to the polling
        // loop.
        FactoidListViewer[] viewer = new FactoidListViewer[1];
        // Polls every 200 ms for up to 30 seconds, because the widebar, focus and selection all
        // arrive asynchronously.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end)
        {
            SwingUtilities.invokeAndWait(() -> {
                for (FactoidListViewer v : ObjectTestWorld.all(ApplicationFrame.getApplicationFrame().getContentPane(), FactoidListViewer.class))
                {
                    // Matches the object by identity and skips viewers that aren't on screen.
                    if (v.getObject() != o || !v.isShowing()) continue;
                    v.requestFocusInWindow();
                    viewer[0] = v;
                    for (MicroFactoidListItem item : ObjectTestWorld.all(v, MicroFactoidListItem.class))
                    {
                        if (item.getFactoid() == null || !item.getFactoid().content.equals(content)) continue;
                        // A single left click, sent to the item's first child.
                        item.getComponent(0).dispatchEvent(new MouseEvent(item.getComponent(0), MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
                    }
                }
            });
            // Done once the list holds focus and, if content was given, has a selection; with null
            // content, focus alone is enough.
            if (viewer[0] != null && viewer[0].isFocusOwner() && (content == null || !viewer[0].getSelectedFactoids().isEmpty())) return viewer[0];
            Thread.sleep(200);
        }
        throw new AssertionError("no focused factoid list showing " + content + " of " + o.name());
    }

    @Test
    void copiesAndPastesAFactoidThroughTheEditMenu() throws Exception
    {
        RRObject from = ObjectTestWorld.make(world, "Antium", City.TYPE, "exists");
        RRObject to = ObjectTestWorld.make(world, "Lavinium", City.TYPE);
        Path myFactoids = new File(world.persistence().source().toFile(), "factoids/MyFactoids.xml").toPath();

        // Lists Antium's "exists" factoid and selects it.
        FactoidListViewer list = showAndSelect(from, "exists");
        assertEquals(1, list.getSelectedFactoids().size());
        // The clipboard must then hold exactly the one selected factoid.
        editMenu("Copy");
        assertEquals(List.of("exists"), Clipboard.getClipboard().getFactoids().stream().map(f -> f.content).toList());

        // Gives Lavinium's list the focus with nothing selected before pasting.
        showAndSelect(to, null);
        editMenu("Paste");

        // The pasted factoid must be both in the database and written to the file under Lavinium.
        assertTrue(world.factoidDatabase().getByObject(to.name()).stream().anyMatch(f -> "exists".equals(f.content)));
        assertTrue(Files.readString(myFactoids).lines().anyMatch(l -> l.contains("Lavinium") && l.contains("exists")));
    }

    @Test
    void deletesAnObjectOnceTheUserConfirms() throws Exception
    {
        RRObject city = ObjectTestWorld.make(world, "Gabii", City.TYPE, "exists");
        // The temple is related to Gabii through a Structures relationship, which is checked after
        // Gabii is gone.
        RRObject temple = ObjectTestWorld.make(world, "Temple", Building.TYPE, "exists", "[Structures] is [Gabii]");
        // A modal dialog runs its own event loop inside invokeAndWait, so a click posted with
        // invokeLater is still dispatched while perform() is blocked.
        Thread confirm = Thread.ofVirtual().start(() -> {
            // The dialog is modal: its Delete button is pressed from outside the event thread.
            while (!Thread.currentThread().isInterrupted())
            {
                for (Window w : Window.getWindows())
                {
                    if (w instanceof JDialog d && d.isShowing())
                    {
                        ObjectTestWorld.all(d, AbstractButton.class).stream().filter(b -> "Delete".equals(b.getText()))
                                .findFirst().ifPresent(b -> SwingUtilities.invokeLater(b::doClick));
                    }
                }
                // An interrupt during the sleep ends the thread; one between sleeps ends the loop.
                try { Thread.sleep(200); } catch (InterruptedException e) { return; }
            }
        });
        try
        {
            SwingUtilities.invokeAndWait(() -> new DeleteObjectAction(city).perform());
        }
        finally
        {
            // Stops the polling thread whether or not the delete went through.
            confirm.interrupt();
        }

        // Gabii's factoids, its object and its lines in the file must all be gone, and the sidebar
        // must be back to search.
        assertTrue(world.factoidDatabase().getByObject(city.name()).isEmpty());
        assertNull(world.object(new Name("Gabii")));
        assertFalse(Files.readString(new File(world.persistence().source().toFile(), "factoids/MyFactoids.xml").toPath()).contains("object=\"Gabii\""));
        assertInstanceOf(SearchSidebar.class, SidebarActions.getSidebar().getSidebarPane());

        // The temple's relationship still names it: the temple's pane, as its object sidebar builds it, lists the name
        AtomicBoolean listed = new AtomicBoolean();
        // The sidebar is built on the event thread, and the AtomicBoolean carries the result back
        // to the test thread.
        SwingUtilities.invokeAndWait(() -> listed.set(ObjectTestWorld.all(new RelationshipSidebar(temple, Structures.class), JLabel.class)
                .stream().anyMatch(l -> l.getText() != null && l.getText().contains("Gabii"))));
        assertTrue(listed.get());
    }
}
