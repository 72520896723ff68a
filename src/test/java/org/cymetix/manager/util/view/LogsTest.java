/*
 * Writes a current application log and one rollover into the temporary user's log folder, then
 * opens a FileBrowser on the current log and four candidate rollovers. Only ".0" of those
 * rollovers exists. The test checks that the combo box lists just the two existing files and that
 * the text area uses the log syntax style. It also checks that the log text eventually arrives and
 * that the text area cannot be edited. Skipped without a display.
 */
package org.cymetix.manager.util.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;

/**
 * Help > Show application logs...: the log browser lists the application log and its rollovers
 * that exist, and shows the current log with the log syntax, as LogViewer fills it.
 */
class LogsTest
{
    @TempDir
    static Path user;

    @BeforeAll
    static void logs() throws Exception
    {
        IOUtilities.setUserPath(user.toString());
        // The current log holds the SEVERE line that the polling loop waits for; ".1" to ".3" are
        // never written.
        Files.writeString(Path.of(IOUtilities.getLogPath(), "application.log"), "INFO: started\nSEVERE: failed\n");
        Files.writeString(Path.of(IOUtilities.getLogPath(), "application.log.0"), "INFO: earlier\n");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Component> T first(Container c, Class<T> type)
    {
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child)) return (T) child;
            if (child instanceof Container cc)
            {
                T t = first(cc, type);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    void listsTheExistingLogsAndShowsTheCurrentOne() throws Exception
    {
        // The browser's key bindings need a display (xvfb-run is enough).
        assumeFalse(GraphicsEnvironment.isHeadless());
        FileBrowser fb = new FileBrowser();
        // The browser gets one call for each candidate.
        for (String suffix : new String[] { "", ".0", ".1", ".2", ".3" })
            fb.setFile(new Source(IOUtilities.getLogPath() + "application.log" + suffix));
        fb.setEditable(false);

        // Two: application.log and application.log.0, so the missing ".1" to ".3" are left out.
        assertEquals(2, first(fb, JComboBox.class).getItemCount());
        RSyntaxTextArea page = first(fb, RSyntaxTextArea.class);
        assertEquals(TextFileSyntax.SYNTAX_STYLE_LOG, page.getSyntaxEditingStyle());

        // The file is read on a background thread and shown on the event thread.
        for (int i = 0; i < 100 && !page.getText().contains("SEVERE: failed"); i++)
        {
            // Up to 100 rounds of 50 ms. The empty invokeAndWait returns only after the events
            // already queued, such as setting the text, have run.
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> { });
        }
        assertTrue(page.getText().contains("SEVERE: failed"), page.getText());
        // The setEditable(false) on the browser must reach its text area.
        assertTrue(!page.isEditable());
    }
}
