/*
 * Drives the world citations sidebar through its modal creation dialog, and checks the ISBN lookup
 * order and DOI date parsing without any dialog. One world is opened before all tests in a
 * temporary user directory and shared, so citations added by one test stay in its database for the
 * others. Each dialog test queues a click on the sidebar's CREATE button on the event thread, then
 * blocks the test thread until the dialog appears and acts on it through helpers that find fields
 * by tooltip prefix and buttons by label. Every test is cut off after 60 seconds on a separate
 * thread.
 */
package org.cymetix.manager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.data.Citation;
import org.cymetix.api.world.World;
import org.cymetix.manager.object.ObjectTestWorld;
import org.cymetix.manager.resource.collection.DOI;
import org.cymetix.manager.resource.collection.ISBN;
import org.cymetix.manager.resource.collection.OpenLibrary;
import org.cymetix.manager.sidebar.WorldCitationSidebar;
import org.cymetix.manager.util.selector.CitationSelector;

/** Creating a citation from the world sidebar's citations tab, and the ISBN lookup order that the camera path rests on. */
@Timeout(value = 60, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CitationCreatorTest
{
    /**
     * Static, so JUnit makes one directory for the whole class and the shared world's files live
     * in it.
     */
    @TempDir
    static Path user;

    /**
     * Shared by every test; the "Polybius" citation added in one test is still there when the
     * others run.
     */
    static World world;

    @BeforeAll
    static void world() throws Exception
    {
        world = ObjectTestWorld.open(user, "Citation World");
    }

    /** Waits for the citation dialog, lets the user's hand act on it, and returns it. */
    private static JDialog dialog() throws Exception
    {
        // Found by its exact title, so renaming the dialog's title breaks every dialog test here.
        return ObjectTestWorld.dialog("Create New Reference Citation", 15_000);
    }

    /**
     * Sets the first text field whose tooltip starts with the prefix, inside invokeAndWait on the
     * event thread; orElseThrow fails the test when no tooltip matches, for example after a
     * tooltip is reworded.
     */
    private static void type(JDialog d, String tooltipStart, String text) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> ObjectTestWorld.all(d, JTextField.class).stream()
                .filter(f -> f.getToolTipText() != null && f.getToolTipText().startsWith(tooltipStart)).findFirst().orElseThrow().setText(text));
    }

    /**
     * Clicks the first button whose label equals the text exactly, also on the event thread, and
     * fails when none matches.
     */
    private static void press(JDialog d, String text) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> ObjectTestWorld.all(d, AbstractButton.class).stream()
                .filter(b -> text.equals(b.getText())).findFirst().orElseThrow().doClick());
    }

    /**
     * Fills the four fields all dialog tests share and leaves the author blank; only the cite key
     * varies between tests.
     */
    private static void fill(JDialog d, String cite) throws Exception
    {
        type(d, "The name of the reference", cite);
        type(d, "The full, long name", "The Early History of Rome");
        type(d, "The base URL", "https://www.gutenberg.org/ebooks/19725");
        type(d, "The year", "2002");
    }

    /**
     * The one-element array carries the sidebar out of the lambda; assumeFalse skips the test
     * rather than failing it when there is no display.
     */
    private static void createFromTheSidebar(Consumer<JDialog> hand) throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the citation dialog needs a display");
        WorldCitationSidebar[] sidebar = new WorldCitationSidebar[1];
        SwingUtilities.invokeAndWait(() -> sidebar[0] = new WorldCitationSidebar());
        // The dialog is modal: the sidebar's CREATE button is pressed later on the event thread
        SwingUtilities.invokeLater(() -> ObjectTestWorld.all(sidebar[0], AbstractButton.class).stream()
                .filter(b -> "CREATE".equals(b.getText())).findFirst().orElseThrow().doClick());
        // The hand runs on the test thread while the modal dialog holds the event thread, which is
        // why type and press hop onto the event thread themselves.
        hand.accept(dialog());
    }

    @Test
    void aCitationFilledInTheDialogIsAddedToTheWorldAndSaved() throws Exception
    {
        // Consumer cannot throw checked exceptions, so each hand wraps them in AssertionError to
        // fail the test.
        createFromTheSidebar(d -> {
            try
            {
                fill(d, "Livy 2002");
                type(d, "The author or editor", "Livy");
                press(d, "OK");
            }
            catch (Exception e) { throw new AssertionError(e); }
        });

        // The dialog closes first; the citation is made and written once the modal loop has returned
        Path myFactoids = new File(world.persistence().source().toFile(), "factoids/MyFactoids.xml").toPath();
        // Polls at most 100 times, 100 ms apart (about 10 seconds); the assertion below then shows
        // the file's content as its message if the key never appears.
        for (int i = 0; i < 100 && !Files.readString(myFactoids).contains("Livy 2002"); i++) Thread.sleep(100);
        assertTrue(Files.readString(myFactoids).contains("Livy 2002"), Files.readString(myFactoids));
        // The database is looked up by the cite key typed into the dialog.
        Citation c = world.citationDatabase().get("Livy 2002");
        assertNotNull(c);
        assertEquals("The Early History of Rome", c.name);
        assertEquals("Livy", c.author);
    }

    @Test
    void aShortNameAlreadyUsedKeepsTheDialogOpenWithTheReason() throws Exception
    {
        Citation taken = new Citation();
        taken.cite = "Polybius";
        taken.name = "The Histories";
        // Added straight to the database so the dialog's check finds the short name already taken.
        world.citationDatabase().add(taken);

        createFromTheSidebar(d -> {
            try
            {
                fill(d, "Polybius");
                press(d, "OK");
                // After OK the dialog is shown again carrying the reason, and dialog() finds that
                // new one by its title.
                JDialog again = dialog();
                assertTrue(ObjectTestWorld.all(again, JLabel.class).stream().anyMatch(l -> "Citation already exists.".equals(l.getText())));
                press(again, "Cancel");
            }
            catch (Exception e) { throw new AssertionError(e); }
        });

        // assertSame proves the original citation object was not replaced by the refused one.
        assertSame(taken, world.citationDatabase().get("Polybius"));
    }

    @Test
    void aCitationThatCanNotBeSavedKeepsTheDialogOpenWithTheReason() throws Exception
    {
        createFromTheSidebar(d -> {
            try
            {
                // A cite key of three spaces is expected to be refused with the missing-key
                // message, not saved.
                fill(d, "   ");
                press(d, "OK");
                JDialog again = dialog();
                assertTrue(ObjectTestWorld.all(again, JLabel.class).stream().anyMatch(l -> "A citation needs a cite key before it can be saved.".equals(l.getText())));
                press(again, "Cancel");
            }
            catch (Exception e) { throw new AssertionError(e); }
        });
    }

    @Test
    void aSelectorNoLongerShownKeepsItsCitationWhenACitationIsAdded() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the selector's window needs a display");
        CitationSelector[] selector = new CitationSelector[1];
        // The window is packed and disposed at once, so the selector has been built but is no
        // longer shown.
        SwingUtilities.invokeAndWait(() -> {
            selector[0] = new CitationSelector();
            JFrame window = new JFrame();
            window.add(selector[0]);
            window.pack();
            window.dispose();
        });
        // Captured before the add so the check below can compare the same object.
        Citation shown = selector[0].getCitation();

        Citation tacitus = new Citation();
        tacitus.cite = "Tacitus";
        tacitus.name = "The Annals";
        SwingUtilities.invokeAndWait(() -> {
            CitationSelector.RecentCitations.add(tacitus);
            world.citationDatabase().add(tacitus);
        });
        // An empty task queued after the adds runs only once every event queued before it has run,
        // so any update the adds scheduled has happened by the assertion.
        SwingUtilities.invokeAndWait(() -> {});

        assertSame(shown, selector[0].getCitation());
    }

    @Test
    void anIsbnReadByTheCameraFallsBackToTheSecondLibraryAndReportsTheFirstFailure() throws Exception
    {
        // findIsbn picks the ISBN out of free text and drops the hyphens: "978-0-14-044104-8"
        // becomes "9780140441048".
        String isbn = ISBN.findIsbn("Penguin Classics ISBN 978-0-14-044104-8 Printed in England").orElseThrow();
        assertEquals("9780140441048", isbn);
        OpenLibrary.Book book = new OpenLibrary.Book("The Early History of Rome", "Livy", "Penguin", null, "https://openlibrary.org/works/OL1W");

        // The second argument is the first library and always throws, the third answers only for
        // this ISBN; the result must come from the third with a message naming that library.
        CitationCreator.CameraLookup found = CitationCreator.lookupIsbn(isbn,
                i -> { throw new IOException("Open Library is unreachable"); },
                i -> i.equals(isbn) ? Optional.of(book) : Optional.empty()).orElseThrow();
        assertEquals("ISBN match from Library of Congress", found.message());
        assertSame(book, found.matches().get(0));

        // When both lookups fail, the first library's exception is the one thrown, with the
        // second's attached as its only suppressed exception.
        IOException first = new IOException("Open Library is unreachable");
        IOException thrown = assertThrows(IOException.class, () -> CitationCreator.lookupIsbn(isbn,
                i -> { throw first; }, i -> { throw new IOException("Library of Congress is unreachable"); }));
        assertSame(first, thrown);
        assertEquals(1, thrown.getSuppressed().length);
    }

    @Test
    void aDoiPublishedInAMonthKeepsItsYearAndMonth() throws Exception
    {
        // metadata whose date-parts give a year and a month but no day
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/10.1000/month", exchange -> {
            // date-parts [[2018,7]] gives year 2018 and month 7 with no day.
            byte[] bytes = "{\"published\":{\"date-parts\":[[2018,7]]}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
        try {
            DOI doi = new DOI(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/10.1000/month").toURL());
            // Year 2018 is expected to render as "2018AD".
            assertEquals("2018AD", doi.date().orElseThrow().toYearString());
            assertEquals(7, doi.date().orElseThrow().getMonth());
        } finally {
            server.stop(0);
        }
    }
}
