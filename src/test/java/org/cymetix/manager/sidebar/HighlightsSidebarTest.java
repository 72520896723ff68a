/*
 * Opens a test world in the main window, shows the highlights sidebar and selects its "Founding of
 * Rome" entry. It then waits for the display position to reach that place at a date before year 1.
 * Each wait uses AIStandIn.waitFor with a 20-second limit, under a 60-second class timeout that
 * runs on its own thread, so a hang ends the test instead of blocking the run.
 */
package org.cymetix.manager.sidebar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.ObjectTestWorld;
import org.cymetix.manager.resource.analysis.AIStandIn;
import org.cymetix.manager.sidebar.action.ShowHighlights;
import org.cymetix.manager.sidebar.action.SidebarActions;
import org.cymetix.manager.sidebar.list.HighlightListItem;

/** The highlights sidebar that #highlights and the command line open: choosing a highlight takes the map there. */
@Timeout(value = 60, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class HighlightsSidebarTest
{
    @TempDir
    static Path user;

    @BeforeAll
    static void window() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the sidebar belongs to the main window");
        ObjectTestWorld.open(user, "Highlights World");
    }

    @Test
    void choosingAHighlightMovesTheMapToItsPlace() throws Exception
    {
        // The sidebar action runs on the event thread.
        SwingUtilities.invokeAndWait(() -> new ShowHighlights().perform());
        HighlightsSidebar sidebar = (HighlightsSidebar) SidebarActions.getSidebar().getSidebarPane();
        @SuppressWarnings("unchecked")
        JList<Object> list = ObjectTestWorld.all(sidebar, JList.class).get(0);
        // The model is typed as Object, so it waits until the first entry really is a
        // HighlightListItem before searching it.
        AIStandIn.waitFor(() -> list.getModel().getSize() > 0 && list.getModel().getElementAt(0) instanceof HighlightListItem, 20_000);

        HighlightListItem rome = null;
        ListModel<Object> items = list.getModel();
        for (int i = 0; i < items.getSize(); i++)
        {
            if (items.getElementAt(i) instanceof HighlightListItem item && "Founding of Rome".equals(item.getHighlight().title)) rome = item;
        }
        // An effectively final copy, so the lambda below can use it.
        HighlightListItem chosen = rome;
        // false: the list is not scrolled to the selection.
        SwingUtilities.invokeAndWait(() -> list.setSelectedValue(chosen, false));

        DisplayPosition dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
        // The display position keeps angles in radians.
        AIStandIn.waitFor(() -> Math.abs(Math.toDegrees(dp.getLatitude()) - 41.8925) < 0.01, 20_000);
        assertEquals(12.4853, Math.toDegrees(dp.getLongitude()), 0.01);
        // A negative year, so a date before year 1.
        assertTrue(dp.getCalendarDate().getYear() < 0);
    }
}
