/*
 * Checks the citation browser against the current world: before all tests the user and installed
 * paths point into a temporary directory and two citations are added to the current world. The
 * first test walks the browser's component tree to find its list, filter field and details viewer,
 * then checks name order, filtering by the lowercase text "mercator" against the author "Mercator,
 * G.", and the selected citation's details. The second switches the current world twice and puts
 * the baseline world back in finally.
 */
package org.cymetix.manager.util.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.data.Citation;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.sidebar.CitationDetailsViewer;

/** Help > Show all citations...: every citation of the world, filtered, with its details. */
class CitationBrowserTest
{
    @TempDir
    static Path user;

    @BeforeAll
    static void citations() throws Exception
    {
        // Both paths are set before the current world is first asked for below.
        IOUtilities.setUserPath(user.toString());
        IOUtilities.setInstalledPath(user.resolve("installed").toString());
        // Zeta is added before alpha, so the order checked later comes from sorting by name, not
        // from insertion.
        Directory.getCurrentWorld().citationDatabase().add(citation("zeta", "Zeta Atlas of Ports", "Mercator, G."));
        Directory.getCurrentWorld().citationDatabase().add(citation("alpha", "Alpha Chronicle of Towns", "Herodotus"));
    }

    private static Citation citation(String cite, String name, String author)
    {
        Citation c = new Citation();
        c.cite = cite;
        c.name = name;
        c.author = author;
        return c;
    }

    /**
     * Depth-first: a matching child is returned before its own children are searched, and null
     * comes back when nothing matches.
     */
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

    private static List<String> names(JList<Citation> list)
    {
        List<String> names = new ArrayList<>();
        ListModel<Citation> m = list.getModel();
        for (int i = 0; i < m.getSize(); i++) names.add(m.getElementAt(i).name);
        return names;
    }

    @Test
    @SuppressWarnings("unchecked")
    void listsTheWorldsCitationsByNameFiltersThemAndShowsTheSelectedOne()
    {
        CitationBrowser browser = new CitationBrowser();
        JList<Citation> list = first(browser, JList.class);

        List<String> all = names(list);
        // Other citations may also be listed, so only alpha's presence and its place before zeta
        // are checked.
        assertTrue(all.indexOf("Alpha Chronicle of Towns") >= 0);
        assertTrue(all.indexOf("Alpha Chronicle of Towns") < all.indexOf("Zeta Atlas of Ports"));

        // The list is read right after setText, so the filter must update it synchronously.
        first(browser, JTextField.class).setText("mercator");
        assertEquals(List.of("Zeta Atlas of Ports"), names(list));

        list.setSelectedIndex(0);
        CitationDetailsViewer details = first(browser, CitationDetailsViewer.class);
        String shown = first(details, JLabel.class).getText();
        assertTrue(shown.contains("Zeta Atlas of Ports") && shown.contains("Mercator, G."), shown);
    }

    @Test
    @SuppressWarnings("unchecked")
    void followsTheCurrentWorldThroughMoreThanOneSwitch() throws Exception
    {
        // Derby's system home is set to the log path before the two worlds are created.
        System.setProperty("derby.system.home", IOUtilities.getLogPath());
        World first = new World("Citations First");
        World second = new World("Citations Second");
        second.citationDatabase().add(citation("gaz", "Second Gazetteer", "Ptolemy"));
        CitationBrowser browser = new CitationBrowser();
        JList<Citation> list = first(browser, JList.class);
        try
        {
            // Two switches in a row: the list must still follow after the second, showing the
            // second world's citation.
            Directory.setCurrentWorld(first);
            Directory.setCurrentWorld(second);
            assertTrue(names(list).contains("Second Gazetteer"), names(list).toString());
        }
        finally
        {
            // Restored in finally so later tests see the baseline world even when the assertion
            // fails.
            Directory.setCurrentWorld(Directory.getBaselineWorld());
        }
    }
}
