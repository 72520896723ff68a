package org.cymetix.manager.resource.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.World;
import org.cymetix.manager.object.ObjectTestWorld;
import org.cymetix.model.demography.Person;

/**
 * Dialog Creator, Person Creator and Scene Creator each send their request to the AI service
 * stand-in through the default text service and show what came back. Needs a display.
 */
class AIServiceJobsTest
{
    /**
     * Static so the single world opened in standIn lives in one directory for the whole class.
     */
    @TempDir
    static Path user;

    private static World world;

    @BeforeAll
    static void standIn() throws Exception
    {
        // The world must exist before any test creates objects through world.engine().
        world = ObjectTestWorld.open(user, "AI Jobs");
        AIStandIn.use();
    }

    /**
     * Builds a component on the event dispatch thread and returns it to the test thread, blocking
     * until construction finishes.
     */
    private static <T> T onEDT(java.util.concurrent.Callable<T> call) throws Exception
    {
        AtomicReference<T> result = new AtomicReference<>();
        // Checked exceptions are rewrapped because Runnable cannot throw them; invokeAndWait then
        // reports the failure as InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> { try { result.set(call.call()); } catch (Exception ex) { throw new RuntimeException(ex); } });
        return result.get();
    }

    /**
     * Clicks the first button whose text matches exactly; a missing button throws
     * NoSuchElementException.
     */
    private static void click(java.awt.Container c, String text) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> AIStandIn.all(c, AbstractButton.class).stream()
                .filter(b -> text.equals(b.getText())).findFirst().orElseThrow().doClick());
    }

    @Test
    void dialogCreatorShowsTheDialogTheServiceWrote() throws Exception
    {
        RRObject caesar = world.engine().create(new Name("Julius Caesar"), Person.TYPE);
        ChatDialogCreator creator = onEDT(() -> new ChatDialogCreator(() -> null, () -> null, caesar, null));
        // RSyntaxTextArea is itself a JTextArea, so it is filtered out to reach the plain text box
        // for custom input.
        JTextArea custom = AIStandIn.all(creator, JTextArea.class).stream()
                .filter(t -> !(t instanceof RSyntaxTextArea)).findFirst().orElseThrow();
        RSyntaxTextArea json = AIStandIn.all(creator, RSyntaxTextArea.class).getFirst();
        try
        {
            SwingUtilities.invokeAndWait(() -> custom.setText(
                    "Julius Caesar crossed the Rubicon with his legion. He was stabbed in the Theatre of Pompey."));
            // The label must match the button text exactly, including its four dots.
            click(creator, "CREATE WITH AI....");
            // The answer arrives off the test thread, so the JSON box is polled for up to 60
            // seconds until a provider key appears.
            AIStandIn.waitFor(() -> json.getText().contains("\"provider\""), 60_000);

            String text = json.getText();
            assertTrue(text.contains("\"OpenAI\""), text);
            assertTrue(text.contains("What can you tell me about Rubicon?"), text);
            // Only the first sentence of the typed text comes back as the response.
            assertTrue(text.contains("\"response\": \"Julius Caesar crossed the Rubicon with his legion.\""), text);
        }
        finally
        {
            // Runs even when an assertion fails, leaving the custom text box empty.
            SwingUtilities.invokeAndWait(() -> custom.setText(""));
        }
    }

    @Test
    void personCreatorShowsLocationFactoidsFromTheAnswer() throws Exception
    {
        // Port 0 lets the system choose a free loopback port, which is read back when the address
        // is built.
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/wiki/Jane_Doe", exchange -> {
            byte[] body = "Jane Doe was born in Paris in 1820. She later went to war.".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        try
        {
            PersonCreator creator = new PersonCreator(() -> null, () -> null);
            creator.personField.setText("Jane Doe");
            // The creator fetches this local page instead of a remote one.
            creator.wikipediaField.setText("http://localhost:" + page.getAddress().getPort() + "/wiki/Jane_Doe");
            creator.perform();
            // perform starts the worker; joining bounds the wait to 60 seconds.
            creator.activeWorker.join(60_000);
            // The empty task drains events already queued on the dispatch thread, so updates
            // posted by the worker are applied before the fields are read.
            SwingUtilities.invokeAndWait(() -> { });

            String xml = creator.factoidArea.getText();
            assertTrue(xml.contains("[Location] has location = [Paris]"), xml);
            // Paris in the page text yields exactly one location factoid.
            assertTrue(creator.statusLabel.getText().startsWith("1 location factoid(s)"), creator.statusLabel.getText());
        }
        finally
        {
            // Stops at once with no grace delay.
            page.stop(0);
        }
    }

    @Test
    void sceneCreatorListsThePeopleTheServiceFound() throws Exception
    {
        Path passage = user.resolve("ides.txt");
        Files.writeString(passage, "Marcus Brutus attacked Julius Caesar during the Ides of March. "
                + "Mark Antony spoke at the funeral.");
        // No parent and the current date.
        SceneCreator creator = onEDT(() -> new SceneCreator(null, CalendarDate.NOW));
        JTextField name = AIStandIn.all(creator, JTextField.class).getFirst();
        SwingUtilities.invokeAndWait(() -> name.setText("Ides of March"));
        // The click is posted with invokeLater so the test thread stays free to find and fill the
        // input dialog while the click is still being handled.
        SwingUtilities.invokeLater(() -> AIStandIn.all(creator, AbstractButton.class).stream()
                .filter(b -> "ADD FROM URL".equals(b.getText())).findFirst().orElseThrow().doClick());
        // The address is typed into the program's own input dialog.
        AIStandIn.waitFor(() -> !AIStandIn.all(java.awt.Window.getWindows(), JOptionPane.class).isEmpty(), 20_000);
        // The address is typed and confirmed on the dispatch thread in one step.
        SwingUtilities.invokeAndWait(() -> {
            JOptionPane input = AIStandIn.all(java.awt.Window.getWindows(), JOptionPane.class).getFirst();
            AIStandIn.all(input, JTextField.class).getFirst().setText(passage.toUri().toString());
            AIStandIn.all(input, AbstractButton.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().orElseThrow().doClick();
        });
        JTable people = AIStandIn.all(creator, JTable.class).getFirst();
        // Three people are expected, and the table fills asynchronously.
        AIStandIn.waitFor(() -> people.getRowCount() == 3, 60_000);

        List<String> rows = new ArrayList<>();
        // Cells are read on the dispatch thread and each row is joined with a bar for substring
        // checks.
        SwingUtilities.invokeAndWait(() -> {
            for (int r = 0; r < people.getRowCount(); r++)
            {
                List<String> row = new ArrayList<>();
                for (int c = 0; c < people.getColumnCount(); c++) row.add(String.valueOf(people.getValueAt(r, c)));
                rows.add(String.join("|", row));
            }
        });
        assertEquals(3, rows.size(), rows.toString());
        // Row order matters: Brutus comes first with an attack and Antony third with speaking.
        assertTrue(rows.get(0).contains("Marcus Brutus") && rows.get(0).toLowerCase().contains("attack"), rows.toString());
        assertTrue(rows.get(2).contains("Mark Antony") && rows.get(2).toLowerCase().contains("speak"), rows.toString());
    }
}
