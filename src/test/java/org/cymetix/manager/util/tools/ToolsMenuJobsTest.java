/*
 * Opens the main window over a world with the reconstruction's name that holds one dated, located
 * City, then drives four Tools menu items and reads the dialogs, labels and log messages they
 * produce. Menu items are found by text across all menus, with submenus searched as well. Items
 * that open a modal dialog are clicked through invokeLater, so the test thread can wait for the
 * dialog by its title with closeMessage. closeMessage reads the dialog's JOptionPane message and
 * then presses its first button. Static setup runs once, in this order: paths, directories,
 * registration, a cleared baseline, loading with a wait on the loaded event, then the citation and
 * the object, and finally a check that the frame exists.
 */
package org.cymetix.manager.util.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.agent.Agent;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.LocalCache;
import org.cymetix.kernal.io.WorldManagementUtilities;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.resource.analysis.AIStandIn;
import org.cymetix.model.world.location.City;

/**
 * The Tools menu's Check Memory, Visibility Predictor, Pleiades importer and Cached Synopsis
 * Generator, clicked in the main window over the world that reconstructs the baseline (the only
 * one the generator runs for, and one that can't be edited).
 * Needs a display.
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ToolsMenuJobsTest
{
    @TempDir
    static Path user;

    static World world;
    /**
     * The one object the tests look for; the synopsis test keys its cache entry by this object's
     * name.
     */
    static RRObject ostia;

    @BeforeAll
    static void window() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the main window needs a display");
        IOUtilities.setUserPath(user.toString());
        IOUtilities.setInstalledPath(user.resolve("installed").toString());
        Files.createDirectories(user.resolve("installed/model"));
        world = new World(World.RECONSTRUCTION_NAME);
        WorldManagementUtilities.validateWorldDirectoryStructure(world);
        Directory.addWorld(world);
        Directory.setCurrentWorld(world);
        // The baseline is cleared after the world is made current and before it is loaded.
        world.factoidDatabase().clearBaseline();
        CompletableFuture<WorldEvent> loaded = new CompletableFuture<>();
        // The listener is registered before load(), so the loaded event can't be missed.
        world.addWorldListener(e -> { if (e instanceof WorldEvent.WorldLoadedEvent) loaded.complete(e); });
        world.persistence().load();
        loaded.get(60, TimeUnit.SECONDS);

        Citation wikipedia = new Citation();
        wikipedia.cite = wikipedia.name = "Wikipedia";
        world.citationDatabase().add(wikipedia);
        Name name = new Name("Ostia Antica Test");
        // The object is created directly with City.TYPE, rather than derived from factoids.
        ostia = world.engine().create(name, City.TYPE);
        Coordinate place = new Coordinate(Math.toRadians(41.75), Math.toRadians(12.29));
        // Both factoids are proposed together as the super user: an undated type, and a location
        // dated "100". The location is given in degrees, converted to radians and written in
        // factoid format.
        world.engine().propose(ostia, List.of(
                new Factoid(name, null, "type = City", wikipedia),
                new Factoid(name, CalendarDate.fromString2("100"), "[Territory] has location = " + place.toFactoidFormat(), wikipedia)),
                Agent.getSuperUser());
        // Every menu test needs the application frame.
        assertNotNull(ApplicationFrame.getApplicationFrame());
    }

    private static JMenuItem menuItem(String text)
    {
        // Takes the first menu, in the order all returns them, that holds the item; if no menu
        // does, an AssertionError names the item.
        return AIStandIn.all(ApplicationFrame.getApplicationFrame().getJMenuBar(), JMenu.class).stream()
                .map(menu -> menuItem(menu, text)).filter(i -> i != null).findFirst()
                .orElseThrow(() -> new AssertionError("no menu item " + text));
    }

    private static JMenuItem menuItem(JMenu menu, String text)
    {
        for (Component c : menu.getMenuComponents())
        {
            if (c instanceof JMenuItem item && text.equals(item.getText())) return item;
            // A submenu that holds the item is searched a second time so that the match can be
            // returned.
            if (c instanceof JMenu sub && menuItem(sub, text) != null) return menuItem(sub, text);
        }
        return null;
    }

    /** Waits for the message dialog with the title, returns its message and presses OK. */
    private static String closeMessage(String title) throws Exception
    {
        // Waits up to 30 s for a showing dialog with this title.
        AIStandIn.waitFor(() -> dialog(title) != null, 30_000);
        // The dialog is wrapped in a one-element array so that all's window-array form can be
        // used.
        JOptionPane pane = AIStandIn.all(new Window[] { dialog(title) }, JOptionPane.class).getFirst();
        // String.valueOf turns a non-string or null message into text.
        String message = String.valueOf(pane.getMessage());
        // The first button in the pane is pressed, which for a message dialog is its OK.
        SwingUtilities.invokeAndWait(() -> AIStandIn.all(pane, AbstractButton.class).getFirst().doClick());
        return message;
    }

    private static Window dialog(String title)
    {
        for (Window w : Window.getWindows())
        {
            // Only dialogs that are showing count, and the first whose title matches is returned.
            if (w.isShowing() && w instanceof java.awt.Dialog d && title.equals(d.getTitle())) return w;
        }
        return null;
    }

    @Test
    void checkMemoryShowsTheHeapInUse() throws Exception
    {
        // invokeLater is used because the dialog is modal and would otherwise block this thread.
        SwingUtilities.invokeLater(() -> menuItem("Check Memory").doClick());

        String message = closeMessage("Memory Usage");

        // The message must be HTML that states the allocated and possible heap in Gb and then
        // mentions used and free memory; (?s) lets "." cross line breaks.
        assertTrue(message.matches("(?s)<html><body>Allocated [0-9.]+ Gb out of a possible [0-9.]+ Gb.*used.*free\\."), message);
    }

    @Test
    void visibilityPredictorTellsWhyAFoundObjectIsDrawn() throws Exception
    {
        // invokeAndWait returns, so the predictor's window does not block the event thread.
        SwingUtilities.invokeAndWait(() -> menuItem("Visibility Predictor").doClick());
        VisibilityPredictor predictor = AIStandIn.all(Window.getWindows(), VisibilityPredictor.class).getFirst();
        JTextField search = AIStandIn.all(predictor, JTextField.class).getFirst();

        // The name is typed into the search field and the object picked from the results.
        SwingUtilities.invokeAndWait(() -> {
            search.setText("Ostia Antica Test");
            // setText fires no key events, so a KEY_RELEASED event for "t" is dispatched by hand.
            search.dispatchEvent(new KeyEvent(search, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_T, 't'));
        });
        // The search results appear as showing menu items whose text starts with the object's
        // name.
        AIStandIn.waitFor(() -> found() != null, 30_000);
        SwingUtilities.invokeAndWait(() -> found().doClick());

        // The report is read from the predictor's last label.
        JLabel prediction = AIStandIn.all(predictor, JLabel.class).getLast();
        AIStandIn.waitFor(() -> prediction.getText().contains("Ostia Antica Test"), 10_000);
        String report = prediction.getText();
        assertTrue(report.contains("(City)"), report);
        // The location is reported in degrees with signs, matching the degree values that were
        // proposed in setup.
        assertTrue(report.contains("Its location on that date is (+41.75,+12.29)."), report);
        assertTrue(report.endsWith("<b>It will be shown on the map.</b>"), report);
    }

    private static JMenuItem found()
    {
        // isShowing leaves out items from popups that are no longer on screen.
        return AIStandIn.all(Window.getWindows(), JMenuItem.class).stream()
                .filter(i -> i.getText() != null && i.getText().startsWith("Ostia Antica Test") && i.isShowing())
                .findFirst().orElse(null);
    }

    @Test
    void pleiadesImporterLeavesAWorldThatCanNotBeEditedAlone() throws Exception
    {
        // invokeLater is used because the importer's dialog is modal.
        SwingUtilities.invokeLater(() -> menuItem("Import Pleiades Place Names").doClick());
        AIStandIn.waitFor(() -> dialog("Import Pleiades Place Names") != null, 30_000);
        // Start is also pressed later, because it leads to a modal message.
        SwingUtilities.invokeLater(() -> AIStandIn.all(new Window[] { dialog("Import Pleiades Place Names") }, AbstractButton.class).stream()
                .filter(b -> "Start".equals(b.getText())).findFirst().orElseThrow().doClick());

        // The importer stops with this message because this world can't be edited.
        assertEquals("The current World is not editable.", closeMessage("Pleiades Import"));
    }

    @Test
    void cachedSynopsisGeneratorGoesThroughTheObjectsCitedFromWikipedia() throws Exception
    {
        // The synopsis is cached already, so no page is fetched.
        LocalCache.putCachedString(LocalCache.getWikiCache(), ostia.name().getReferenceSpelling(),
                "{\"link\":\"https://en.wikipedia.org/wiki/Ostia_Antica\",\"summary\":\"A port of Rome.\"}");
        // CopyOnWriteArrayList, because log records may be published from a thread other than the
        // test's.
        List<String> messages = new CopyOnWriteArrayList<>();
        Handler handler = new Handler()
        {
            @Override public void publish(LogRecord record) { messages.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        // The handler listens on the ApplicationFrame logger, where the generator's summary line
        // is logged.
        Logger log = Logger.getLogger(ApplicationFrame.class.getName());
        log.addHandler(handler);
        try
        {
            SwingUtilities.invokeAndWait(() -> menuItem("Cached Synopsis Generator").doClick());

            assertEquals("Generated cached Wikipedia synopses", closeMessage("Success"));
            long objects = world.objects().count();
            // The summary must count every object in the world, with zero errors.
            assertTrue(messages.contains("Generating cached Wikipedia synopses: " + objects + " objects with 0 errors out of " + objects + " objects."),
                    messages.toString());
        }
        finally
        {
            // Removing both the handler and the cache entry keeps this test from affecting later
            // ones, even when an assertion fails.
            log.removeHandler(handler);
            LocalCache.getWikiCache().remove(ostia.name().getReferenceSpelling());
        }
    }
}
