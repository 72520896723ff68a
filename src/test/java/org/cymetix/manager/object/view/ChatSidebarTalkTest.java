/*
 * Checks that the chat sidebar inside ChatDialogCreator offers the questions of a dialog created
 * with AI and, when one is pressed, shows the character's answer built from the custom text.
 * AIStandIn.use() is called before the creator is built. Component texts are gathered on the event
 * thread through shown(), and the custom text is cleared in finally.
 */
package org.cymetix.manager.object.view;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.World;
import org.cymetix.manager.object.ObjectTestWorld;
import org.cymetix.manager.resource.analysis.AIStandIn;
import org.cymetix.manager.resource.analysis.ChatDialogCreator;
import org.cymetix.model.demography.Person;

/**
 * Talking to an object: the chat sidebar beside Dialog Creator offers the questions of the
 * dialog the AI service wrote, and asking one shows the character's answer. Needs a display.
 */
class ChatSidebarTalkTest
{
    @TempDir
    static Path user;

    /** The text of every label and button in the sidebar. */
    private static String shown(ChatSidebar sidebar) throws Exception
    {
        // Collects every label's and button's text on the event thread, one per line, so
        // contains() can search all of it at once.
        StringBuilder text = new StringBuilder();
        SwingUtilities.invokeAndWait(() -> {
            AIStandIn.all(sidebar, JLabel.class).forEach(l -> text.append(l.getText()).append('\n'));
            AIStandIn.all(sidebar, AbstractButton.class).forEach(b -> text.append(b.getText()).append('\n'));
        });
        return text.toString();
    }

    @Test
    void askingASuggestedQuestionShowsTheAnswer() throws Exception
    {
        World world = ObjectTestWorld.open(user, "Talk");
        RRObject cicero = world.engine().create(new Name("Marcus Tullius Cicero"), Person.TYPE);
        AIStandIn.use();
        AtomicReference<ChatDialogCreator> creator = new AtomicReference<>();
        // The dialog creator is built on the event thread; AtomicReference carries it out of the
        // lambda.
        SwingUtilities.invokeAndWait(() -> creator.set(new ChatDialogCreator(() -> null, () -> null, cicero, null)));
        ChatSidebar sidebar = AIStandIn.all(creator.get(), ChatSidebar.class).getFirst();
        // The custom text is the first plain JTextArea; RSyntaxTextArea, a JTextArea subclass, is
        // skipped.
        JTextArea custom = AIStandIn.all(creator.get(), JTextArea.class).stream()
                .filter(t -> !(t instanceof RSyntaxTextArea)).findFirst().orElseThrow();
        try
        {
            SwingUtilities.invokeAndWait(() -> custom.setText("Marcus Tullius Cicero spoke against Catiline in the Senate."));
            SwingUtilities.invokeAndWait(() -> AIStandIn.all(creator.get(), AbstractButton.class).stream()
                    .filter(b -> "CREATE WITH AI....".equals(b.getText())).findFirst().orElseThrow().doClick());
            // Polls up to 60,000 ms until the question appears; an exception while reading counts
            // as not yet.
            AIStandIn.waitFor(() -> { try { return shown(sidebar).contains("What can you tell me about Catiline?"); } catch (Exception ex) { return false; } }, 60_000);
            // The answer must not show before the question is asked.
            assertFalse(shown(sidebar).contains("spoke against Catiline"));

            SwingUtilities.invokeAndWait(() -> AIStandIn.all(sidebar, AbstractButton.class).stream()
                    .filter(b -> b.getText() != null && b.getText().contains("What can you tell me about Catiline?"))
                    .findFirst().orElseThrow().doClick());

            assertTrue(shown(sidebar).contains("spoke against Catiline in the Senate"), shown(sidebar));
        }
        finally
        {
            SwingUtilities.invokeAndWait(() -> custom.setText(""));
        }
    }
}
