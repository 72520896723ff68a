/*
 * Builds PreferencesPanel and AuthenticationPanel without showing them, then walks their component
 * trees depth-first. It checks that every preferences tab has a real title and content, and that
 * the account panel's card layout starts on its second card. The user and installed paths are set
 * once to a temporary folder before any panel is built.
 */
package org.cymetix.manager.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.kernal.io.IOUtilities;

/** Edit > Preferences...: the panel and every one of its tabs are built. */
class PreferencesPanelTest
{
    @TempDir
    static Path user;

    @BeforeAll
    static void paths() throws Exception
    {
        IOUtilities.setUserPath(user.toString());
        IOUtilities.setInstalledPath(user.resolve("installed").toString());
    }

    private static JTabbedPane firstTabs(Container c)
    {
        // Depth-first in pre-order: each child is checked itself, then its own subtree is searched
        // before the next sibling. The root itself is never checked, and null comes back when
        // there is no tabbed pane.
        for (Component child : c.getComponents())
        {
            if (child instanceof JTabbedPane t) return t;
            if (child instanceof Container cc)
            {
                JTabbedPane t = firstTabs(cc);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    void everyTabIsBuilt()
    {
        JTabbedPane tabs = firstTabs(new PreferencesPanel());

        // At least six tabs are required, and the count is shown on failure.
        assertTrue(tabs.getTabCount() >= 6, "tabs: " + tabs.getTabCount());
        for (int i = 0; i < tabs.getTabCount(); i++)
        {
            String title = tabs.getTitleAt(i);
            // A title counts as filled in only if it is non-null, not blank, and does not still
            // start with "PreferencesPanel.".
            assertTrue(title != null && !title.isBlank() && !title.startsWith("PreferencesPanel."), "tab " + i + ": " + title);
            // Every tab's component must hold at least one child, so an empty placeholder fails.
            assertTrue(((Container) tabs.getComponentAt(i)).getComponentCount() > 0, title);
        }
    }

    @Test
    void theAccountPanelOpensOnTheApiKeyCard()
    {
        // The cards are added as "usernameandpassword", then "apikey".
        Container cards = firstCardPanel(new AuthenticationPanel());
        // Card 1 must be visible and card 0 hidden.
        assertTrue(cards.getComponent(1).isVisible());
        assertTrue(!cards.getComponent(0).isVisible());
    }

    private static Container firstCardPanel(Container c)
    {
        for (Component child : c.getComponents())
        {
            if (child instanceof Container cc)
            {
                // Returns the first container in pre-order whose layout is a CardLayout; as in
                // firstTabs, the root is never checked.
                if (cc.getLayout() instanceof java.awt.CardLayout) return cc;
                Container found = firstCardPanel(cc);
                if (found != null) return found;
            }
        }
        return null;
    }
}
