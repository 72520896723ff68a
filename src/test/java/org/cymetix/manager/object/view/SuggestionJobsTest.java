/*
 * Shows the main window on a world holding one temple. The temple's timeline ends with a
 * "destroyed" factoid at year 200, and a later factoid at year 300 is proposed, which the engine
 * rejects by throwing but keeps. The factoid pane then offers a suggestion to review that factoid,
 * and clicking it must move the map's date to 300. onEdt and await follow the same pattern as the
 * selection test, with a boolean result; shownSuggestions finds the suggestion list that is on
 * screen.
 */
package org.cymetix.manager.object.view;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.World;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.object.ObjectTestWorld;
import org.cymetix.manager.object.view.list.SuggestionListItem;
import org.cymetix.manager.sidebar.action.SidebarActions;
import org.cymetix.model.world.structure.Building;

/**
 * The suggestions that the object sidebar's factoid pane shows for the selected object. Needs a
 * display (run under xvfb-run); without one it is skipped.
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SuggestionJobsTest
{
    /**
     * One temporary user folder for the whole class, handed to ObjectTestWorld.open.
     */
    @TempDir
    static Path user;

    static ApplicationFrame frame;
    static RRObject temple;
    static final Coordinate FORUM = new Coordinate(Math.toRadians(41.89), Math.toRadians(12.49));

    @BeforeAll
    static void window() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the main window needs a display");
        World world = ObjectTestWorld.open(user, "Suggestion World");
        temple = ObjectTestWorld.make(world, "Temple", Building.TYPE, "built", "[Location] has location = " + FORUM.toFactoidFormat());
        Citation cite = Citation.lookup("General Knowledge");
        // The "destroyed" factoid at 200 sets the end of the temple's timeline, so anything dated
        // later falls after it.
        world.engine().propose(temple, new Factoid(temple.name(), CalendarDate.fromString2("200"), "destroyed", cite), world.userAgent());
        // A factoid after the end is kept, though the timeline can't take it
        assertThrows(Exception.class, () -> world.engine().propose(temple, new Factoid(temple.name(), CalendarDate.fromString2("300"),
                "[Location] has location = " + new Coordinate(Math.toRadians(41.891), Math.toRadians(12.49)).toFactoidFormat(), cite), world.userAgent()));
        // An installation ships the baseline factoid database; this one starts empty, as a reconstruction makes it
        World reconstruction = new World(World.RECONSTRUCTION_NAME);
        // The connection is opened before clearBaseline, which works on that database.
        reconstruction.factoidDatabase().initializeDatabaseConnection();
        reconstruction.factoidDatabase().clearBaseline();
        SwingUtilities.invokeAndWait(() -> {
            frame = ApplicationFrame.getApplicationFrame();
            frame.setSize(1400, 900);
            frame.setVisible(true);
            frame.getDisplay().getDisplayPosition().setLocation4D(FORUM, CalendarDate.fromString2("150"), Building.TYPE.renderer().getZoomThreshold() / 4);
        });
    }

    /**
     * The result goes through a boolean array, so it stays false unless the call returns true; an
     * exception from the call is rethrown here.
     */
    private static boolean onEdt(Callable<Boolean> c) throws Exception
    {
        boolean[] r = new boolean[1];
        Exception[] x = new Exception[1];
        SwingUtilities.invokeAndWait(() -> { try { r[0] = c.call(); } catch (Exception e) { x[0] = e; } });
        if (x[0] != null) throw x[0];
        return r[0];
    }

    /**
     * Up to 200 tries 50 ms apart, about 10 s, then a final assertion on one more evaluation.
     */
    private static void await(Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 200 && !onEdt(condition); i++) Thread.sleep(50);
        assertTrue(onEdt(condition));
    }

    @SuppressWarnings("unchecked")
    private static JList<SuggestionListItem> shownSuggestions()
    {
        // Returns null when no SuggestionSidebar in the sidebar is showing, which keeps await
        // polling; it reads Swing state, so it is only called inside onEdt or invokeAndWait.
        return ObjectTestWorld.all(SidebarActions.getSidebar(), SuggestionSidebar.class).stream()
                .filter(SuggestionSidebar::isShowing).map(SuggestionSidebar::getSuggestionList).findFirst().orElse(null);
    }

    @Test
    void selectedObjectShowsItsSuggestionAndClickingItGoesToTheDate() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> SidebarActions.getSidebar().setObject(temple));
        // The first suggestion's text must match exactly, with its count of 1 coming from the
        // single kept factoid.
        await(() -> shownSuggestions() != null && shownSuggestions().getModel().getSize() > 0
                && shownSuggestions().getModel().getElementAt(0).text().equals("Review 1 factoid after timeline end"));

        SwingUtilities.invokeAndWait(() -> {
            JList<SuggestionListItem> list = shownSuggestions();
            // The click lands 5 pixels into the bounds of row 0, so it hits the first suggestion
            // whatever the list's size.
            Rectangle cell = list.getCellBounds(0, 0);
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
                list.dispatchEvent(new MouseEvent(list, id, System.currentTimeMillis(), 0, cell.x + 5, cell.y + 5, 1, false, MouseEvent.BUTTON1));
        });
        // Year 300 is the date of the kept factoid, so the suggestion has moved the map's date to
        // it.
        await(() -> frame.getDisplay().getDisplayPosition().getCalendarDate().year() == 300);
    }
}
