/*
 * Loads a local page with one link into the viewer on the Swing thread. It then polls on the
 * JavaFX thread until the link element is in the DOM, dispatches a synthetic DOM click on it, and
 * waits for the hyperlink listener. A CompletableFuture carries the ACTIVATED event across
 * threads, and its description must be the raw href. The URL is compared again after a pause, so a
 * link that had been followed would show up as a changed address.
 */
package org.cymetix.manager.util.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MouseEvent;

/**
 * The web page viewer of the website sidebar and the text viewers: a page loads from its address,
 * and a click on a map link reaches the listeners with the link as description.
 */
class HTMLViewerTest
{
    @TempDir
    static Path folder;

    @Test
    void loadsThePageAndReportsAClickedMapLink() throws Exception
    {
        // JavaFX needs a display (xvfb-run is enough).
        assumeFalse(GraphicsEnvironment.isHeadless());

        // The written file's file: URL is what setURL receives.
        Path page = Files.writeString(folder.resolve("page.html"),
                "<html><body><p>Founded by <a id='rome' href='rrmap://Rome'>Rome</a>.</p></body></html>");

        java.net.URL url = page.toUri().toURL();
        CompletableFuture<HyperlinkEvent> activated = new CompletableFuture<>();
        // A one-element array lets the lambda assign the viewer built on the Swing thread.
        HTMLViewer[] viewer = new HTMLViewer[1];
        SwingUtilities.invokeAndWait(() -> {
            viewer[0] = new HTMLViewer();
            viewer[0].addHyperlinkListener(e -> {
                // Entered and exited events are ignored; only activation completes the future.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) activated.complete(e);
            });
            viewer[0].setURL(url);
        });
        assertEquals(url, viewer[0].getURL());

        // The DOM is read on the JavaFX thread, as the sidebar's import does.
        boolean loaded = false;
        // Up to 100 rounds of 100 ms, about 10 s, before the assertion fails.
        for (int i = 0; i < 100 && !loaded; i++)
        {
            Thread.sleep(100);
            CompletableFuture<Boolean> found = new CompletableFuture<>();
            Platform.runLater(() -> {
                Document d = viewer[0].getDocument();
                // The document is null before loading. Requiring the "rome" element shows that
                // this page was parsed, not some earlier document.
                found.complete(d != null && d.getElementById("rome") != null);
            });
            loaded = found.get(10, TimeUnit.SECONDS);
        }
        assertTrue(loaded);

        Platform.runLater(() -> {
            Document d = viewer[0].getDocument();
            MouseEvent click = (MouseEvent) ((DocumentEvent) d).createEvent("MouseEvents");
            // DOM mouse-event initialisation: it bubbles and can be cancelled, click count 1, zero
            // coordinates, no modifier keys, button 0, and no related target.
            click.initMouseEvent("click", true, true, null, 1, 0, 0, 0, 0, false, false, false, false, (short) 0, null);
            ((EventTarget) d.getElementById("rome")).dispatchEvent(click);
        });

        // The timed get throws TimeoutException when no activation arrives within 10 s.
        assertEquals("rrmap://Rome", activated.get(10, TimeUnit.SECONDS).getDescription());
        // The map link is not followed: the page stays.
        Thread.sleep(300);
        // An unchanged URL shows the click was reported without navigating.
        assertEquals(url, viewer[0].getURL());
    }
}
