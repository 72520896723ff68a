/*
 * Opens a world in the main window, clicks Share menu items by their text, and reads the clipboard
 * to check the copied location link and the copied map screenshot. share searches every top-level
 * menu of the application frame on the event thread and clicks the first item whose text matches.
 * If no item matches, it throws. Both tests use the one window and world opened in @BeforeAll.
 */
package org.cymetix.manager.util.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.ObjectTestWorld;
import org.cymetix.manager.util.Clipboard;

/** The Share menu's copies of the place being viewed: its link and a screenshot of the map. */
@Timeout(value = 60, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ShareMenuTest
{
    @TempDir
    static Path user;

    @BeforeAll
    static void window() throws Exception
    {
        // The whole class is skipped on a headless machine, since the menu belongs to the main
        // window.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the Share menu belongs to the main window");
        ObjectTestWorld.open(user, "Share World");
    }

    private static void share(String item) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            JMenuBar bar = ApplicationFrame.getApplicationFrame().getJMenuBar();
            for (int i = 0; i < bar.getMenuCount(); i++)
            {
                JMenu menu = bar.getMenu(i);
                // getMenu can return null for a menu-bar entry that is not a JMenu, and getItem
                // returns null for a separator, so both are skipped.
                for (int j = 0; menu != null && j < menu.getItemCount(); j++)
                {
                    // The return leaves the lambda after the first click, so at most one item is
                    // clicked.
                    if (menu.getItem(j) != null && item.equals(menu.getItem(j).getText())) { menu.getItem(j).doClick(); return; }
                }
            }
            // Reached only if no menu holds the item; the error travels back to the test through
            // invokeAndWait.
            throw new AssertionError("no menu item " + item);
        });
    }

    @Test
    void copiesTheLinkToThePlaceAndDateBeingViewed() throws Exception
    {
        DisplayPosition dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
        // The degree values are converted to radians, and the position is set on the event thread
        // before the copy is made.
        SwingUtilities.invokeAndWait(() -> dp.setLocation(Math.toRadians(41.89), Math.toRadians(12.49)));

        share("Copy this location to clipboard");

        String link = Clipboard.getClipboard().getText().orElseThrow();
        // The link must equal the position's own URL, and its part after "#" must be the
        // position's URL query.
        assertEquals(dp.toURL().toString(), link);
        assertTrue(link.endsWith("#" + dp.toURLQuery()), link);
    }

    @Test
    void copiesAScreenshotOfTheMap() throws Exception
    {
        share("Copy screenshot to clipboard");

        // The program's own copy, as a paste in this program reads it
        Image shot = (Image) Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null).getTransferData(DataFlavor.imageFlavor);
        // The whole map, about as large as it stands in the window (which may still be settling)
        assertEquals(ApplicationFrame.getApplicationFrame().getDisplay().getBounds().width, shot.getWidth(null), 2);
        assertEquals(ApplicationFrame.getApplicationFrame().getDisplay().getBounds().height, shot.getHeight(null), 2);
        // Guards against a shot that is almost empty even though it matches the bounds.
        assertTrue(shot.getWidth(null) > 100);
    }
}
