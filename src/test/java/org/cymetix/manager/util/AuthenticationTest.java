/*
 * Drives the sign-in dialog through Swing to check that an API key entered for a service is kept,
 * encrypted, in the credentials store when "remember" is set, and is not kept otherwise. Each test
 * first opens the dialog from a caller that blocks on it: the preferences button through
 * invokeLater, and Authentication.signin on a virtual thread. It then hands control to signIn,
 * which finds the AuthenticationPanel among all open windows, fills it on the event thread and
 * waits for it to close. Static setup points the user and installed paths at a temporary folder,
 * so the store being written is a throwaway one.
 */
package org.cymetix.manager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.LocalCache;
import org.cymetix.manager.object.ObjectTestWorld;
import org.cymetix.manager.resource.analysis.AIStandIn;

/** An API key given in the sign-in dialog that Preferences opens: kept encrypted in the user's folder and read back. */
@Timeout(value = 60, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class AuthenticationTest
{
    @TempDir
    static Path user;

    @BeforeAll
    static void paths() throws Exception
    {
        // Skips the whole class rather than failing it on a headless machine, since both tests
        // need real windows.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the sign-in dialog needs a display");
        // Both paths are set before any panel or store is touched, so nothing is read from or
        // written to the real user folder.
        IOUtilities.setUserPath(user.toString());
        IOUtilities.setInstalledPath(user.resolve("installed").toString());
    }

    /** Waits for the sign-in dialog, types the key, sets "remember" and presses Sign In. */
    private static void signIn(String key, boolean remember) throws Exception
    {
        // Waits up to 20 s for the panel to appear, because it is shown only after the blocking
        // call has started on another thread.
        AIStandIn.waitFor(() -> !AIStandIn.all(Window.getWindows(), AuthenticationPanel.class).isEmpty(), 20_000);
        SwingUtilities.invokeAndWait(() -> {
            // Takes the first panel found, so this relies on only one sign-in dialog being open at
            // a time.
            AuthenticationPanel panel = AIStandIn.all(Window.getWindows(), AuthenticationPanel.class).getFirst();
            panel.setAPIKey(key);
            // Every check box in the panel gets the same state, so the test does not depend on
            // which one is the remember box.
            ObjectTestWorld.all(panel, JCheckBox.class).forEach(c -> c.setSelected(remember));
            // The Sign In button belongs to the dialog window rather than to the panel, so the
            // search starts from the panel's window ancestor.
            ObjectTestWorld.all(SwingUtilities.getWindowAncestor(panel), AbstractButton.class).stream()
                    .filter(b -> "Sign In".equals(b.getText())).findFirst().orElseThrow().doClick();
        });
        // Waiting for the panel to disappear means the dialog's handling has finished before the
        // caller asserts on the stored state.
        AIStandIn.waitFor(() -> AIStandIn.all(Window.getWindows(), AuthenticationPanel.class).isEmpty(), 20_000);
    }

    @Test
    void theKeySetInPreferencesIsStoredEncryptedAndReadBack() throws Exception
    {
        // A one-element array lets the lambda that runs on the event thread hand the new panel
        // back to the test thread.
        PreferencesPanel[] prefs = new PreferencesPanel[1];
        SwingUtilities.invokeAndWait(() -> prefs[0] = new PreferencesPanel());
        // The key is asked for once the web service is chosen over the desktop's local one
        SwingUtilities.invokeAndWait(() -> ObjectTestWorld.all(prefs[0], AbstractButton.class).stream()
                .filter(b -> "Zotero web service".equals(b.getText())).findFirst().orElseThrow().doClick());
        // The button is found once and kept, so the later check reads this same button after the
        // sign-in has relabelled it.
        AbstractButton setKey = ObjectTestWorld.all(prefs[0], AbstractButton.class).stream()
                .filter(b -> "Set API Key".equals(b.getText())).findFirst().orElseThrow();
        // The dialog is modal: the button is pressed later on the event thread
        SwingUtilities.invokeLater(setKey::doClick);

        // Returns only after the dialog has closed.
        signIn("zotero-key-4711", true);

        // The relabelling to "Change API Key" shows that preferences has taken up the new key.
        AIStandIn.waitFor(() -> "Change API Key".equals(setKey.getText()), 10_000);
        assertEquals("zotero-key-4711", Authentication.getAccessKey("Zotero").orElseThrow());
        File store = new File(LocalCache.getCredentialsDirectory(), "credentials.jks");
        // The file is opened through an ObjectInputStream, so its serialization header must be
        // valid; everything after the header is read as the stored text.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(store)))
        {
            String saved = new String(in.readAllBytes());
            // The plain key must not appear anywhere in the file, while decrypting the same text
            // must give back an entry that maps the service name to the key.
            assertFalse(saved.contains("zotero-key-4711"));
            assertTrue(Authentication.decrypt(saved).contains("\"Zotero\":\"zotero-key-4711\""));
        }
        // Back to the desktop's service, the preference's default
        SwingUtilities.invokeAndWait(() -> ObjectTestWorld.all(prefs[0], AbstractButton.class).stream()
                .filter(b -> "Zotero desktop (localhost)".equals(b.getText())).findFirst().orElseThrow().doClick());
    }

    @Test
    void aKeyNotToBeRememberedIsNotStored() throws Exception
    {
        // signin blocks until the dialog closes, so it runs on a virtual thread while the test
        // thread answers the dialog.
        Thread dialog = Thread.ofVirtual().start(() -> Authentication.signin("Meshy"));
        signIn("meshy-key", false);
        // The join is bounded at 10 s, and the assertion runs even if the thread is still alive.
        dialog.join(10_000);

        // With remember cleared, the service does not count as signed in once the dialog is done.
        assertFalse(Authentication.isSignedIn("Meshy"));
    }
}
