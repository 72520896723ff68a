/*
 * Drives the real main window over a temporary world holding two buildings, the Curia at FORUM and
 * the Basilica close by. Tests send synthetic mouse and key events on the EDT, then poll with
 * await until the sidebar or map layers show the result. The frame, both objects and the render
 * policies are static and shared. So the Shift tests first run the map-click test to start from
 * the Curia's sidebar, and one of them puts that selection back in a finally block. The last test
 * checks stateOn while another thread walks the timeline. The class timeout runs each test on a
 * separate thread, so a hung EDT fails the test instead of blocking the run.
 */
package org.cymetix.manager.object.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.World;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.render2d.RenderPolicy;
import org.cymetix.manager.object.ObjectTestWorld;
import org.cymetix.manager.object.edit.FactoidEditorSidebar;
import org.cymetix.manager.object.edit.FactoidMultiInMapEditor;
import org.cymetix.manager.sidebar.SearchSidebar;
import org.cymetix.manager.sidebar.action.SearchAction;
import org.cymetix.manager.sidebar.action.SidebarActions;
import org.cymetix.manager.sidebar.list.SearchResultListItem;
import org.cymetix.manager.util.SelectionEvent;
import org.cymetix.model.world.structure.Building;

/**
 * Selecting an object on the map or in the search results opens its object sidebar. Needs a display
 * (run under xvfb-run); without one it is skipped.
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ObjectSelectionJobsTest
{
    @TempDir
    static Path user;

    static ApplicationFrame frame;
    static RRObject curia, basilica;
    /**
     * Coordinate takes radians, so this test compares the map position in radians, within 1e-7.
     */
    static final Coordinate FORUM = new Coordinate(Math.toRadians(41.89), Math.toRadians(12.49));

    @BeforeAll
    static void window() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the main window needs a display");
        World world = ObjectTestWorld.open(user, "Selection World");
        curia = ObjectTestWorld.make(world, "Curia", Building.TYPE, "built", "[Location] has location = " + FORUM.toFactoidFormat());
        // The Basilica lies 0.0025 degrees north and 0.0047 degrees west of FORUM. It is therefore
        // off the centre of the map but near enough to get a Shift check box.
        basilica = ObjectTestWorld.make(world, "Basilica", Building.TYPE, "built", "[Location] has location = "
                + new Coordinate(Math.toRadians(41.8925), Math.toRadians(12.4853)).toFactoidFormat());
        // An installation ships the baseline factoid database; this one starts empty, as a reconstruction makes it
        World reconstruction = new World(World.RECONSTRUCTION_NAME);
        reconstruction.factoidDatabase().initializeDatabaseConnection();
        reconstruction.factoidDatabase().clearBaseline();
        // Buildings shown and selectable on the map, as the View menu sets them (another run may have left them off)
        Building.TYPE.getRenderPolicyForExplicitObjects().setPolicy(true);
        RenderPolicy.AllowBuildingSelection.setPolicy(true);
        SwingUtilities.invokeAndWait(() -> {
            frame = ApplicationFrame.getApplicationFrame();
            frame.setSize(1400, 900);
            frame.setVisible(true);
            // The same location, date and zoom (the building renderer's threshold divided by 4)
            // are set again by the map-click test, so the map is in this state before every click.
            frame.getDisplay().getDisplayPosition().setLocation4D(FORUM, CalendarDate.fromString2("150"), Building.TYPE.renderer().getZoomThreshold() / 4);
        });
    }

    /**
     * Runs the callable on the EDT and hands its result back to the calling thread. The result and
     * any exception go into one-element arrays, because the Runnable passed to invokeAndWait can
     * neither assign to local variables nor throw checked exceptions. The exception is rethrown
     * here as itself, not wrapped in an InvocationTargetException.
     */
    private static <T> T onEdt(Callable<T> c) throws Exception
    {
        Object[] r = new Object[1];
        Exception[] x = new Exception[1];
        SwingUtilities.invokeAndWait(() -> { try { r[0] = c.call(); } catch (Exception e) { x[0] = e; } });
        if (x[0] != null) throw x[0];
        @SuppressWarnings("unchecked") T t = (T) r[0];
        return t;
    }

    /**
     * Polls at most 200 times with a 50 ms pause, about 10 seconds in all, and then checks once
     * more so that a timeout fails as an assertion. Every check runs on the EDT, so Swing state is
     * read on the thread that changes it.
     */
    private static void await(Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 200 && !onEdt(condition); i++) Thread.sleep(50);
        assertTrue(onEdt(condition));
    }

    /**
     * Sends press, release and click at (x, y) in the component's own coordinates, with button 1,
     * a click count of 1 and no modifiers. dispatchEvent delivers each event at once, so callers
     * run this on the EDT.
     */
    private static void click(Component c, int x, int y)
    {
        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
            c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /** The object sidebar holds the overview, citations, factoids and one pane for each relationship of the type. */
    private static boolean showsObjectSidebarParts(RRObject o)
    {
        // The check returns false while another pane is showing or the sidebar is for another
        // object, so await keeps polling.
        if (!(SidebarActions.getSidebar().getSidebarPane() instanceof ObjectSidebar s) || s.getObject() != o) return false;
        return !ObjectTestWorld.all(s, FactoidSidebar.class).isEmpty()
                && !ObjectTestWorld.all(s, CitationSidebar.class).isEmpty()
                && o.type().relationships().size() == ObjectTestWorld.all(s, RelationshipSidebar.class).size()
                && ObjectTestWorld.all(s, JLabel.class).stream().anyMatch(l -> l.getText() != null && l.getText().contains(o.name().toString()));
    }

    @Test
    void clickOnTheMapOpensTheObjectSidebar() throws Exception
    {
        var dp = frame.getDisplay().getDisplayPosition();
        // A search in another test may have moved the map, so the position is put back before the
        // click.
        SwingUtilities.invokeAndWait(() -> dp.setLocation4D(FORUM, CalendarDate.fromString2("150"), Building.TYPE.renderer().getZoomThreshold() / 4));
        // A search's move may still be under way: wait until the map rests on the forum
        await(() -> Math.abs(dp.getLatitude() - FORUM.latitude) < 1e-7 && Math.abs(dp.getLongitude() - FORUM.longitude) < 1e-7
                && frame.getDisplay().getWorldObjectLayer().getWidth() > 0);
        SwingUtilities.invokeAndWait(() -> {
            var layer = frame.getDisplay().getWorldObjectLayer();
            // The click lands at the centre of the object layer, where the map is centred on FORUM
            // and so on the Curia.
            click(frame.getDisplay().getWorldMapLayer(), layer.getWidth() / 2, layer.getHeight() / 2);
        });
        await(() -> showsObjectSidebarParts(curia));
    }

    @Test
    void searchResultOpensTheObjectSidebar() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> new SearchAction("Basilica").perform());
        // If the search did not leave a SearchSidebar showing, the cast fails inside onEdt and its
        // ClassCastException is thrown here.
        SearchSidebar pane = onEdt(() -> (SearchSidebar) SidebarActions.getSidebar().getSidebarPane());
        await(() -> ObjectTestWorld.all(pane, SearchResultListItem.class).stream()
                .anyMatch(i -> ObjectTestWorld.all(i, JLabel.class).stream().anyMatch(l -> l.getText() != null && l.getText().startsWith("Basilica"))));
        SwingUtilities.invokeAndWait(() -> {
            // The item is looked up again because await only showed that one exists. (5, 5) is a
            // point inside its top left corner.
            SearchResultListItem item = ObjectTestWorld.all(pane, SearchResultListItem.class).stream()
                    .filter(i -> ObjectTestWorld.all(i, JLabel.class).stream().anyMatch(l -> l.getText() != null && l.getText().startsWith("Basilica")))
                    .findFirst().orElseThrow();
            click(item, 5, 5);
        });
        await(() -> showsObjectSidebarParts(basilica));
        // Besides the sidebar, the frame's selection manager must now hold the Basilica.
        assertEquals(basilica, frame.getWorldSelectionManager().getSelectedObject());
    }

    /**
     * Holding Shift over the object sidebar shows a check box over each other object of the type
     * on the map.
     */
    private static void holdShift(ObjectSidebar single) throws Exception
    {
        // The Shift press is sent straight to the sidebar component, with the Shift modifier set.
        SwingUtilities.invokeAndWait(() -> single.dispatchEvent(new KeyEvent(single, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED)));
        // Waits until an in-map multi editor on the control layer holds at least one check box.
        await(() -> ObjectTestWorld.all(frame.getDisplay().getWorldControlLayer(), FactoidMultiInMapEditor.class).stream()
                .anyMatch(e -> !ObjectTestWorld.all(e, JCheckBox.class).isEmpty()));
    }

    @Test
    void shiftAddsObjectsOnTheMapToAMultiObjectSidebar() throws Exception
    {
        clickOnTheMapOpensTheObjectSidebar();
        ObjectSidebar single = onEdt(() -> (ObjectSidebar) SidebarActions.getSidebar().getSidebarPane());
        holdShift(single);
        // With the Curia open, the Basilica is the only other building, so the first check box is
        // the Basilica's.
        SwingUtilities.invokeAndWait(() -> ObjectTestWorld.all(frame.getDisplay().getWorldControlLayer(), JCheckBox.class).getFirst().doClick());

        // The label "2 " plus the plural name counts the Curia together with the one checked
        // Basilica.
        await(() -> ObjectTestWorld.all(single, ObjectMultiSidebar.class).stream().anyMatch(m -> m.isShowing()
                && ObjectTestWorld.all(m, JLabel.class).stream().anyMatch(l -> ("2 " + Building.TYPE.pluralName()).equals(l.getText()))));
        FactoidMultiInMapEditor selector = onEdt(() -> ObjectTestWorld.all(frame.getDisplay().getWorldControlLayer(), FactoidMultiInMapEditor.class).getFirst());
        // The in-map selector lists only the objects that were added, not the Curia the sidebar
        // opened on.
        assertEquals(java.util.List.of(basilica), selector.getSelectedObjects());

        // Its ADD EXISTS button opens the factoid editor for all the selected objects
        SwingUtilities.invokeAndWait(() -> ObjectTestWorld.all(single, JButton.class).stream()
                .filter(b -> "ADD EXISTS".equals(b.getText()) && b.isShowing()).findFirst().orElseThrow().doClick());
        // The factoid editor opens on the sidebar's own object, the Curia.
        assertTrue(onEdt(() -> SidebarActions.getSidebar().getSidebarPane() instanceof FactoidEditorSidebar f && f.getObject() == curia));
    }

    @Test
    void shiftDragUpAndLeftOnTheMapAddsTheBoxedObjects() throws Exception
    {
        clickOnTheMapOpensTheObjectSidebar();
        ObjectSidebar single = onEdt(() -> (ObjectSidebar) SidebarActions.getSidebar().getSidebarPane());
        holdShift(single);
        // Press at the map's lower right corner, drag to its upper left one and let go: the box holds the other building's check box
        FactoidMultiInMapEditor selector = onEdt(() -> ObjectTestWorld.all(frame.getDisplay().getWorldControlLayer(), FactoidMultiInMapEditor.class).stream()
                .filter(e -> !ObjectTestWorld.all(e, JCheckBox.class).isEmpty()).findFirst().orElseThrow());
        SwingUtilities.invokeAndWait(() -> {
            // The press is at the selector's lower right pixel (width - 1, height - 1) and the
            // drag and release are at (0, 0). The box therefore covers the whole selector and
            // every check box on it.
            int[][] steps = { { MouseEvent.MOUSE_PRESSED, selector.getWidth() - 1, selector.getHeight() - 1 }, { MouseEvent.MOUSE_DRAGGED, 0, 0 }, { MouseEvent.MOUSE_RELEASED, 0, 0 } };
            for (int[] s : steps)
                selector.dispatchEvent(new MouseEvent(selector, s[0], System.currentTimeMillis(), 0, s[1], s[2], 1, false, MouseEvent.BUTTON1));
        });
        assertEquals(java.util.List.of(basilica), onEdt(() -> selector.getSelectedObjects()));
    }

    @Test
    void shiftAfterAnotherObjectIsSelectedInTheSidebarSelectsForThatObject() throws Exception
    {
        clickOnTheMapOpensTheObjectSidebar();
        ObjectSidebar single = onEdt(() -> (ObjectSidebar) SidebarActions.getSidebar().getSidebarPane());
        // The release is built once and sent twice, both times from inside invokeAndWait so that
        // it runs on the EDT.
        Runnable release = () -> single.dispatchEvent(new KeyEvent(single, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
        holdShift(single);
        SwingUtilities.invokeAndWait(() -> {
            // Shift is released before the selection changes, so the next holdShift is a fresh
            // press for the new object.
            release.run();
            single.objectSelected(new SelectionEvent(basilica));
        });
        holdShift(single);
        try
        {
            // Because the sidebar selected the Basilica, the Shift editor is built for the
            // Basilica, not the Curia the map still has selected.
            assertEquals(basilica, onEdt(() -> ObjectTestWorld.all(frame.getDisplay().getWorldControlLayer(), FactoidMultiInMapEditor.class).getFirst().getObject()));
        }
        finally
        {
            // The map's selection is still the first object: show it again for the other cases
            SwingUtilities.invokeAndWait(() -> {
                release.run();
                single.objectSelected(new SelectionEvent(curia));
            });
        }
    }

    /** The factoid list builds its items off the EDT while other threads walk the timeline: stateOn still answers with the State. */
    @Test
    void stateOnAnswersWhileAnotherThreadNavigatesTheTimeline() throws Exception
    {
        CalendarDate d = CalendarDate.fromString2("150");
        AtomicBoolean stop = new AtomicBoolean();
        // The virtual thread keeps calling navigator() until stop is set. It ignores any
        // exceptions, so it keeps running for the whole loop below.
        Thread walker = Thread.ofVirtual().start(() -> { while (!stop.get()) { try { curia.timeline().navigator(); } catch (Exception e) { } } });
        // A million calls give the two threads many chances to overlap. The finally block stops
        // and joins the walker even when an assertion fails, so the thread does not outlive the
        // test.
        try { for (int i = 0; i < 1_000_000; i++) assertNotNull(curia.stateOn(d)); }
        finally { stop.set(true); walker.join(); }
    }
}
