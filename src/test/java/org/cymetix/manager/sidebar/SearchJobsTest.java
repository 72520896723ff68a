/*
 * Opens a test world in the main window with two buildings: Curia at the Forum and Lighthouse far
 * away. The map is placed at the Forum in year 150 before any test runs. Each test starts a search
 * through SearchAction on the event thread, fetches the sidebar pane, and uses listed() to poll
 * its result labels. A name counts as found only while the pane is showing search results. A
 * negative check waits out the full polling time.
 */
package org.cymetix.manager.sidebar;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.world.World;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.object.ObjectTestWorld;
import org.cymetix.manager.sidebar.action.SearchAction;
import org.cymetix.manager.sidebar.action.SidebarActions;
import org.cymetix.model.world.structure.Building;

/**
 * Searching objects from the main window's sidebar, by name and by the #nearby tag. Needs a
 * display (run under xvfb-run); without one it is skipped.
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SearchJobsTest
{
    @TempDir
    static Path user;

    /**
     * Built from the radians of 41.89 and 12.49, the same place the map is moved to below.
     */
    static final Coordinate FORUM = new Coordinate(Math.toRadians(41.89), Math.toRadians(12.49));

    @BeforeAll
    static void window() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the main window needs a display");
        World world = ObjectTestWorld.open(user, "Search World");
        // The location is given as a factoid statement that uses the coordinate's factoid format.
        ObjectTestWorld.make(world, "Curia", Building.TYPE, "built", "[Location] has location = " + FORUM.toFactoidFormat());
        // Far from the Forum, so a nearby search must leave it out.
        ObjectTestWorld.make(world, "Lighthouse", Building.TYPE, "built", "[Location] has location = "
                + new Coordinate(Math.toRadians(31.21), Math.toRadians(29.88)).toFactoidFormat());
        // Zoom is a quarter of the Building renderer's zoom threshold, taken from that value
        // rather than fixed.
        SwingUtilities.invokeAndWait(() -> ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition()
                .setLocation4D(FORUM, CalendarDate.fromString2("150"), Building.TYPE.renderer().getZoomThreshold() / 4));
    }

    /** Waits for the search pane's results and tells whether one of them names the object. */
    private static boolean listed(SearchSidebar pane, String name) throws Exception
    {
        // Up to 100 checks, each after a 50 ms sleep, so about 5 seconds.
        for (int i = 0; i < 100; i++)
        {
            Thread.sleep(50);
            boolean[] found = new boolean[1];
            // Swing state is read on the event thread. Labels match by prefix, so a label that
            // only starts with the name also counts.
            SwingUtilities.invokeAndWait(() -> found[0] = pane.isShowingSearchResults()
                    && ObjectTestWorld.all(pane, JLabel.class).stream()
                            .anyMatch(l -> l.getText() != null && l.getText().startsWith(name)));
            if (found[0]) return true;
        }
        // Returned only after all checks have missed, so a negative check takes the full 5
        // seconds.
        return false;
    }

    private static SearchSidebar pane() throws Exception
    {
        SearchSidebar[] pane = new SearchSidebar[1];
        // Read on the event thread and cast, so the test fails if the sidebar shows another pane.
        SwingUtilities.invokeAndWait(() -> pane[0] = (SearchSidebar) SidebarActions.getSidebar().getSidebarPane());
        return pane[0];
    }

    @Test
    void nameSearchFindsTheObjectDespiteATypo() throws Exception
    {
        // "Curiq" differs from "Curia" in its last letter.
        SwingUtilities.invokeAndWait(() -> new SearchAction("Curiq").perform());
        assertTrue(listed(pane(), "Curia"));
    }

    @Test
    void nearbyTagFindsTheObjectsAroundTheMapCentreOnly() throws Exception
    {
        // Opens the search pane with no query, so its tag buttons can be used.
        SwingUtilities.invokeAndWait(() -> new SearchAction().perform());
        SearchSidebar pane = pane();
        // Button text is trimmed before comparing, so spaces around the tag don't stop the match.
        SwingUtilities.invokeAndWait(() -> ObjectTestWorld.all(pane, JButton.class).stream()
                .filter(b -> "#nearby".equals(b.getText().trim())).findFirst().orElseThrow().doClick());
        assertTrue(listed(pane, "Curia"));
        // Checked only after Curia is listed, so the results are already in and Lighthouse's
        // absence is real.
        assertTrue(!listed(pane, "Lighthouse"));
    }
}
