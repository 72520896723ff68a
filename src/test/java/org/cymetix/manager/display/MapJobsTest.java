/*
 * Drives the main window's map features through its real Swing components. One ApplicationFrame is
 * opened in @BeforeAll and shared by all tests, which run in @Order sequence. Each test starts
 * from the state the one before left behind: the world and position set by the first test, the
 * date moved back by the third, the worlds made by the last. onEdt runs code on the Swing event
 * thread and returns its result, and await polls for changes that happen asynchronously. The
 * timeout runs each test on a separate thread, so a stuck event thread fails the test instead of
 * hanging the run.
 */
package org.cymetix.manager.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.WorldManagementUtilities;
import org.cymetix.kernal.io.file.CommandLineParameters;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.overlay.GridOverlayLayer;
import org.cymetix.manager.display.render2d.RenderPolicy;
import org.cymetix.manager.object.ObjectTestWorld;
import org.cymetix.manager.resource.DataSourceHandler;
import org.cymetix.manager.util.selector.CoordinateSelector;
import org.cymetix.manager.util.tools.WorldBrancher;
import org.cymetix.model.world.structure.Building;

/**
 * The map jobs of the main window: the command line's position and data file, the 2D map's
 * controls, the timeline and the View menu. They need a display (run under xvfb-run); without one
 * they are skipped.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(value = 120, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class MapJobsTest
{
    @TempDir
    static Path user;

    static World world;
    static ApplicationFrame frame;
    /**
     * Coordinate takes radians, so the degrees are converted here. The CSV in the first test
     * places Curia at the same degrees.
     */
    static final Coordinate FORUM = new Coordinate(Math.toRadians(41.89), Math.toRadians(12.49));

    @BeforeAll
    static void window() throws Exception
    {
        // An assumption that fails in @BeforeAll skips every test in the class rather than failing
        // them.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the main window needs a display");
        world = ObjectTestWorld.open(user, "Map World");
        // A building that stands from the year 100 on
        ObjectTestWorld.make(world, "Curia", Building.TYPE, "built", "[Location] has location = " + FORUM.toFactoidFormat());
        SwingUtilities.invokeAndWait(() -> {
            frame = ApplicationFrame.getApplicationFrame();
            frame.setSize(1400, 900);
            frame.setVisible(true);
        });
    }

    private static DisplayPosition dp()
    {
        return frame.getDisplay().getDisplayPosition();
    }

    private static void await(Callable<Boolean> condition) throws Exception
    {
        // Polls up to 200 times at 50 ms, 10 seconds in all. The condition is then checked once
        // more inside assertTrue, so a timeout shows up as a plain assertion failure.
        for (int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(50);
        assertTrue(condition.call());
    }

    private static <T> T onEdt(Callable<T> c) throws Exception
    {
        Object[] r = new Object[1];
        Exception[] x = new Exception[1];
        // Runnable can't throw or return, so the one-element arrays carry the result and any
        // Exception out of the lambda. The exception is then rethrown on the calling thread.
        SwingUtilities.invokeAndWait(() -> { try { r[0] = c.call(); } catch (Exception e) { x[0] = e; } });
        if (x[0] != null) throw x[0];
        @SuppressWarnings("unchecked") T t = (T) r[0];
        return t;
    }

    private static JMenuItem menuItem(String text)
    {
        java.util.ArrayDeque<Component> todo = new java.util.ArrayDeque<>(java.util.List.of(frame.getJMenuBar().getComponents()));
        while (!todo.isEmpty())
        {
            Component c = todo.pop();
            // JMenu extends JMenuItem, so it has to be checked first, or a submenu with matching
            // text would be returned instead of searched. Items are taken from the front and
            // submenus' contents added at the back, so the shallowest match wins.
            if (c instanceof javax.swing.JMenu m) todo.addAll(java.util.List.of(m.getMenuComponents()));
            else if (c instanceof JMenuItem m && text.equals(m.getText())) return m;
        }
        throw new AssertionError("no menu item " + text);
    }

    private static void click(Component c, int x, int y)
    {
        // Press, release and click are sent in that order at one point with left button and click
        // count 1. dispatchEvent delivers them at once, so callers run this on the event thread.
        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
            c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /** Paints the object layer as the window does and counts the pixels drawn in its middle. */
    private static int drawnAtCenter() throws Exception
    {
        return onEdt(() -> {
            var layer = frame.getDisplay().getWorldObjectLayer();
            // Rendered afresh, as after a resize, so a change notice skipped while another was
            // being delivered doesn't leave the old picture
            layer.revalidate();
            // A new ARGB image starts fully transparent, so any pixel with non-zero alpha was
            // painted by the layer. The loops cover a 40 by 40 square around the middle, 1600
            // pixels at most.
            BufferedImage img = new BufferedImage(layer.getWidth(), layer.getHeight(), BufferedImage.TYPE_INT_ARGB);
            layer.paint(img.createGraphics());
            int n = 0;
            for (int x = img.getWidth() / 2 - 20; x < img.getWidth() / 2 + 20; x++)
                for (int y = img.getHeight() / 2 - 20; y < img.getHeight() / 2 + 20; y++)
                    if ((img.getRGB(x, y) >>> 24) != 0) n++;
            return n;
        });
    }

    @Test
    @Order(1)
    void commandLineSetsWorldDatePlaceZoomAndDataSource() throws Exception
    {
        Path csv = Files.writeString(user.resolve("forts.csv"), "name,latitude,longitude\nCuria,41.89,12.49\n");
        CommandLineParameters args = new CommandLineParameters(new String[] {
                "world=Map_World", "date=1_2_150", "coord=(N41.89,E12.49)", "zoom=0.0000005", csv.toString() });

        // The world named wins over the most recent one
        WorldManagementUtilities.recordMostRecentWorld(Directory.getBaselineWorld());
        // As the program's start joins them
        WorldManagementUtilities.initialize(args);
        assertSame(world, Directory.getCurrentWorld());
        // The frame takes the position from the arguments only after the current world has been
        // chosen, the same order the program's start uses.
        ApplicationFrame.initialize(args);

        // Position and data source are applied asynchronously, so both are polled. The zoom is
        // compared with a tolerance rather than exactly.
        await(() -> dp().getCalendarDate().year() == 150 && Math.abs(dp().getZoom() - 0.0000005) < 1e-12);
        assertEquals(41.89, Math.toDegrees(dp().getLatitude()), 0.01);
        assertEquals(12.49, Math.toDegrees(dp().getLongitude()), 0.01);
        await(() -> onEdt(() -> frame.getDataSourceManager().getDataSources().stream()
                .map(DataSourceHandler::getDataSource)
                .anyMatch(ds -> ds.source().toString().contains("forts.csv"))));
    }

    @Test
    @Order(2)
    void mapPansZoomsAndMovesByCompassAndCoordinateDialog() throws Exception
    {
        // Pan: a drag on the map moves its centre
        double lon = dp().getLongitude();
        var map = frame.getDisplay().getWorldMapLayer();
        SwingUtilities.invokeAndWait(() -> {
            // Pressing at x 300 and dragging to x 200 is 100 pixels to the left, and the expected
            // longitude rises by 100 times the zoom. With the first test's zoom of 0.0000005, that
            // is 0.00005 radians.
            map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, 0, 0, 300, 300, 300, 300, 1, false, MouseEvent.BUTTON1));
            map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_DRAGGED, 0, 0, 200, 300, 200, 300, 1, false, MouseEvent.BUTTON1));
        });
        assertEquals(lon + 100 * dp().getZoom(), dp().getLongitude(), 1e-9);

        // Zoom slider
        JSlider slider = ObjectTestWorld.all(frame.getLayeredPane(), JSlider.class).get(0);
        double zoom = dp().getZoom();
        SwingUtilities.invokeAndWait(() -> slider.setValue(slider.getValue() - 10));
        assertTrue(dp().getZoom() > zoom, "a lower slider shows more of the map");

        // Zoom keys
        zoom = dp().getZoom();
        // The '=' key zooms in by dividing the zoom by 1.3, so 1.3e-6 becomes 1e-6. It is sent to
        // the root pane, where the window handles its keys.
        SwingUtilities.invokeAndWait(() -> frame.getRootPane().dispatchEvent(new KeyEvent(frame.getRootPane(),
                KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_EQUALS, '=')));
        assertEquals(zoom / 1.3, dp().getZoom(), 1e-12);

        // Compass: a click above its centre moves north
        JLabel latitude = ObjectTestWorld.all(frame.getLayeredPane(), JLabel.class).stream()
                .filter(l -> l.getText() != null && l.getText().endsWith("lat")).findFirst().orElseThrow();
        JLabel compass = ObjectTestWorld.all(latitude.getParent(), JLabel.class).stream()
                .filter(l -> l.getIcon() != null).findFirst().orElseThrow();
        double lat = dp().getLatitude();
        SwingUtilities.invokeAndWait(() -> click(compass, compass.getWidth() / 2, 0));
        assertTrue(dp().getLatitude() > lat);
        // and the position label follows the move
        assertEquals(Math.round(Math.toDegrees(dp().getLatitude()) * 10.) / 10. + "lat", onEdt(latitude::getText));

        // The latitude/longitude dialog: Go moves to the coordinate entered
        SwingUtilities.invokeLater(() -> click(latitude, 5, 5));
        JDialog shown = ObjectTestWorld.dialog("Map Center Coordinate", 5_000);
        SwingUtilities.invokeAndWait(() -> {
            ObjectTestWorld.all(shown.getContentPane(), CoordinateSelector.class).get(0).setCoordinate(FORUM);
            ObjectTestWorld.all(shown.getContentPane(), JButton.class).stream()
                    .filter(b -> "Go".equals(b.getText())).findFirst().orElseThrow().doClick();
        });
        // Go moves the map asynchronously, so the position is polled until it is within 0.01
        // degree of FORUM.
        await(() -> Math.abs(Math.toDegrees(dp().getLatitude()) - 41.89) < 0.01
                && Math.abs(Math.toDegrees(dp().getLongitude()) - 12.49) < 0.01);
    }

    @Test
    @Order(3)
    void timelineMovesThroughDatesAndObjectsComeAndGo() throws Exception
    {
        RRObject curia = world.object(new org.cymetix.api.data.Name("Curia"));
        // Close enough that the building's renderer draws it, at the building's place
        double near = Building.TYPE.renderer().getZoomThreshold() / 4;
        // Place, date and zoom are set in one call, and the drawing is polled until something
        // shows at the centre in the year 150.
        SwingUtilities.invokeAndWait(() -> dp().setLocation4D(FORUM, CalendarDate.fromString2("150"), near));
        await(() -> drawnAtCenter() > 0);

        // The timeline's "back one century" button
        AbstractButton back = ObjectTestWorld.all(frame.getWorldTimelineManager(), AbstractButton.class).stream()
                .filter(b -> "Move back one century".equals(b.getToolTipText())).findFirst().orElseThrow();
        // One century back moves the date from 150 to 50. Curia only stands from the year 100 on,
        // so it doesn't exist then, and the centre must end up with no drawn pixels.
        SwingUtilities.invokeAndWait(back::doClick);
        await(() -> dp().getCalendarDate().year() == 50);
        assertFalse(curia.existsOn(dp().getCalendarDate()));
        await(() -> drawnAtCenter() == 0);
    }

    @Test
    @Order(4)
    void viewMenuShowsGridAddsLayersAndSwitchesDisplayPolicies() throws Exception
    {
        var controls = frame.getWorldControlLayer();
        SwingUtilities.invokeAndWait(() -> menuItem("Show coordinate grid").doClick());
        // The grid is added as one GridOverlayLayer among the control layer's components, and
        // exactly one must be there.
        assertEquals(1, ObjectTestWorld.all(controls, GridOverlayLayer.class).size());

        // The data source count is read before the layer is added, so the assertion below can
        // check for exactly one more.
        int layers = onEdt(() -> frame.getDataSourceManager().getDataSources().size());
        SwingUtilities.invokeAndWait(() -> menuItem("Add an OpenStreetMap layer").doClick());
        assertEquals(layers + 1, (int) onEdt(() -> frame.getDataSourceManager().getDataSources().size()));

        SwingUtilities.invokeAndWait(() -> menuItem("Add a map layer").doClick());
        assertNotEquals(null, org.cymetix.manager.sidebar.action.SidebarActions.getSidebar().getSidebarPane());

        // Labels are a global policy that the menu item flips, and the policy is not set back
        // after the test.
        boolean labels = RenderPolicy.ShowLabels.isPolicy();
        SwingUtilities.invokeAndWait(() -> menuItem("Show labels? (global setting)").doClick());
        assertEquals(!labels, RenderPolicy.ShowLabels.isPolicy());
    }

    @Test
    @Order(5)
    void modeButtonSwitchesTo3DViewAndBack() throws Exception
    {
        // The window has started the JavaFX toolkit that its file choosers run on
        javafx.application.Platform.runLater(() -> {});
        JButton mode = ObjectTestWorld.all(frame.getLayeredPane(), JButton.class).stream()
                .filter(b -> "3D".equals(b.getText())).findFirst().orElseThrow();
        // The switch is offered only close in, also when the zoom slider zooms in
        SwingUtilities.invokeAndWait(() -> dp().setZoom(1e-3));
        assertFalse(mode.isEnabled());
        JSlider slider = ObjectTestWorld.all(frame.getLayeredPane(), JSlider.class).get(0);
        SwingUtilities.invokeAndWait(() -> slider.setValue(slider.getMaximum()));
        await(mode::isEnabled);
        SwingUtilities.invokeAndWait(mode::doClick);
        // The 3D display is created asynchronously, so its existence is polled. The button's text
        // then offers the other mode: it reads "2D" in 3D and "3D" in 2D.
        await(() -> frame.getDisplay().getDisplay3D() != null);
        assertEquals(WorldDisplayPane.Mode.MAP3D, frame.getDisplay().getMode());
        assertEquals("2D", mode.getText());

        SwingUtilities.invokeAndWait(mode::doClick);
        assertEquals(WorldDisplayPane.Mode.MAP2D, frame.getDisplay().getMode());
        assertEquals("3D", mode.getText());
    }

    @Test
    @Order(6)
    void worldsMadeWhileAnotherWorldIsCurrentShowInRecentWorlds() throws Exception
    {
        // The second is made while the first, not the start-up world, is current
        for (String name : new String[] { "Branch One", "Branch Two" })
        {
            // New world... puts a WorldBrancher into the control layer. Its first text field takes
            // the name, and Create makes that world current, which is polled.
            SwingUtilities.invokeAndWait(() -> menuItem("New world...").doClick());
            WorldBrancher brancher = onEdt(() -> ObjectTestWorld.all(frame.getWorldControlLayer(), WorldBrancher.class).get(0));
            SwingUtilities.invokeAndWait(() -> {
                ObjectTestWorld.all(brancher, JTextField.class).get(0).setText(name);
                ObjectTestWorld.all(brancher, JButton.class).stream().filter(b -> "Create".equals(b.getText())).findFirst().orElseThrow().doClick();
            });
            await(() -> name.equals(Directory.getCurrentWorld().name()));
        }
        // World > Open world... on a world folder made elsewhere, as its chooser hands it on
        World made = new World("Opened Elsewhere");
        WorldManagementUtilities.validateWorldDirectoryStructure(made);
        // This world is never registered with Directory. It is made current as a new World built
        // from its name and folder, which is how the chooser hands it on. The IOException is
        // wrapped so it can leave the lambda.
        SwingUtilities.invokeAndWait(() -> { try { Directory.setCurrentWorld(new World(made.name(), null, made.persistence().source())); } catch (java.io.IOException e) { throw new AssertionError(e); } });
        // Every menu's direct items are searched for the "Recent worlds" submenu.
        javax.swing.JMenu recent = onEdt(() -> ObjectTestWorld.all(frame.getJMenuBar(), javax.swing.JMenu.class).stream()
                .flatMap(m -> java.util.Arrays.stream(m.getMenuComponents())).filter(c -> c instanceof javax.swing.JMenu m
                        && "Recent worlds".equals(m.getText())).map(javax.swing.JMenu.class::cast).findFirst().orElseThrow());
        // Entries only need to start with the world's name, so anything added after it doesn't
        // matter. "Branch Two" was made while "Branch One" was current, and both names are
        // checked.
        for (String name : new String[] { "Branch Two", "Opened Elsewhere" })
            assertTrue(onEdt(() -> java.util.Arrays.stream(recent.getMenuComponents())
                    .anyMatch(c -> c instanceof JMenuItem m && m.getText().startsWith(name))), name);
    }
}
