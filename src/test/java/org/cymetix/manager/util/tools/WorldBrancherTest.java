/*
 * Drives the new-world form through its Swing components. The tests walk the component tree to
 * find the name field and the Create button, type a name, click, and then check what the listeners
 * received. Both tests use user and installed paths that are set once per class, so the world
 * folders are made under a temporary folder. A new name must fire exactly one identified-world
 * event, list the world, create its pending factoids folder and send one close request. A name
 * already taken must fire nothing and show a message.
 */
package org.cymetix.manager.util.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;

/** World > New world...: the brancher makes the world's folders and hands the new world on. */
class WorldBrancherTest
{
    @TempDir
    static Path user;

    @BeforeAll
    static void paths() throws Exception
    {
        // Set before any brancher is built, so a world created by a test lands under the temporary
        // folder.
        IOUtilities.setUserPath(user.toString());
        IOUtilities.setInstalledPath(user.resolve("installed").toString());
    }

    /**
     * Depth-first walk that collects every descendant of the type in component order. A matching
     * container is both added and searched. The result is empty when nothing matches.
     */
    static <T extends Component> List<T> find(Container c, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container cc) found.addAll(find(cc, type));
        }
        return found;
    }

    static JButton button(Container c, String text)
    {
        // Matches the exact label. orElseThrow fails the test with NoSuchElementException when no
        // button has it.
        return find(c, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    @Test
    void createMakesTheWorldAndFiresItsIdentifiedEvent() throws Exception
    {
        List<WorldEvent> events = new ArrayList<>();
        List<Object> closes = new ArrayList<>();
        // addCompletionListener returns the brancher, which is why the registration can be chained
        // onto the constructor.
        WorldBrancher brancher = new WorldBrancher().addCompletionListener(events::add);
        brancher.addCloseListener(closes::add);

        // The first text field in component order is taken to be the name field.
        find(brancher, JTextField.class).get(0).setText("Branch Test");
        button(brancher, "Create").doClick();

        assertEquals(1, events.size());
        World w = assertInstanceOf(WorldEvent.WorldIdentifiedEvent.class, events.get(0)).getWorld();
        assertEquals("Branch Test", w.name());
        assertTrue(Directory.getWorlds().contains(w));
        assertTrue(new File(w.persistence().source().toFile(), "factoids/pending").isDirectory());
        assertEquals(1, closes.size(), "finishing asks its widebar to close");
    }

    @Test
    void aNameInUseIsRefusedAndNothingIsFired()
    {
        List<WorldEvent> events = new ArrayList<>();
        WorldBrancher brancher = new WorldBrancher().addCompletionListener(events::add);

        // The test expects "Reality" to be taken already in a fresh world directory, so Create
        // must refuse it.
        find(brancher, JTextField.class).get(0).setText("Reality");
        button(brancher, "Create").doClick();

        assertTrue(events.isEmpty());
        // The null check is needed because a JLabel's text may be null.
        assertTrue(find(brancher, JLabel.class).stream()
                .anyMatch(l -> l.getText() != null && l.getText().contains("already in use")));
    }
}
