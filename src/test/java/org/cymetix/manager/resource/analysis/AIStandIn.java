package org.cymetix.manager.resource.analysis;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.cymetix.manager.util.Authentication;
import org.cymetix.manager.util.AuthenticationPanel;

import stubs.ai.AIServiceStandIn;

/**
 * Test fixture: the AI service stand-in on a free loopback port, the program's setting pointed at
 * it, OpenAI as the default text service, and an OpenAI key entered through the sign-in dialog as
 * a user enters it. The stand-in and the key last for the test run.
 */
public final class AIStandIn
{
    /**
     * Shared by every call of use and guarded by the class lock; once started, it is not stopped
     * here.
     */
    private static AIServiceStandIn standIn = null;

    private AIStandIn() {}

    public static synchronized void use() throws Exception
    {
        if (standIn == null)
        {
            standIn = AIServiceStandIn.start(0);
        }
        // Set on every call, not only the first, so a test that changed the property gets it back.
        System.setProperty("cymetix.ai.baseUrl", "http://localhost:" + standIn.port() + "/v1");
        AIService.DefaultTextService.policy(AIService.DefaultTextServiceProvider.OPENAI);
        // Once a remembered key exists, later calls skip the dialog entirely.
        if (!Authentication.isSignedIn("OpenAI"))
        {
            signIn("OpenAI", "test-key");
        }
    }

    /** Opens the sign-in dialog, types the key, keeps it remembered and presses Sign In. */
    private static void signIn(String service, String key) throws Exception
    {
        // signin stays inside the dialog until it closes, so it runs on a virtual thread while
        // this thread fills the dialog in.
        Thread dialog = Thread.ofVirtual().start(() -> Authentication.signin(service));
        waitFor(() -> !all(Window.getWindows(), AuthenticationPanel.class).isEmpty(), 20_000);
        SwingUtilities.invokeAndWait(() ->
        {
            AuthenticationPanel panel = all(Window.getWindows(), AuthenticationPanel.class).getFirst();
            panel.setAPIKey(key);
            // Every check box in the dialog's window is ticked, not only one labelled as a
            // remember box.
            for (JCheckBox remember : all(new Window[] { SwingUtilities.getWindowAncestor(panel) }, JCheckBox.class))
            {
                remember.setSelected(true);
            }
            all(new Window[] { SwingUtilities.getWindowAncestor(panel) }, AbstractButton.class).stream()
                    .filter(b -> "Sign In".equals(b.getText())).findFirst().orElseThrow().doClick();
        });
        // Waits at most 20 seconds for signin to return; the method returns quietly even if it has
        // not.
        dialog.join(20_000);
    }

    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException
    {
        // A condition that is already true returns at once, even with a zero timeout; otherwise it
        // is rechecked every 50 ms until it holds or the deadline passes.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("Timed out after " + millis + " ms.");
            }
            Thread.sleep(50);
        }
    }

    /** Every visible component of the type under the windows, depth first. */
    public static <T extends Component> List<T> all(Window[] windows, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        for (Window window : windows)
        {
            // Null entries and windows that are not showing are skipped, so a closed dialog's
            // components are never returned.
            if (window != null && window.isShowing())
            {
                found.addAll(all(window, type));
            }
        }
        return found;
    }

    public static <T extends Component> List<T> all(Container c, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child)) found.add(type.cast(child));
            // A match is added before its own children are searched, which gives depth-first order
            // with parents first.
            if (child instanceof Container cc) found.addAll(all(cc, type));
        }
        return found;
    }
}
