/*
 * Builds an ObjectViewerWidebar off-screen for one city and checks which named card panel is
 * visible as setNowShowing switches among factoids, event data and graph data, and what component
 * each card holds. card finds a panel by its component name anywhere inside the widebar. Only one
 * card is visible at a time, so each switch must hide the card shown before.
 */
package org.cymetix.manager.object.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javax.swing.JPanel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.World;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.ObjectTestWorld;
import org.cymetix.manager.object.edit.FactoidEditorSidebar;
import org.cymetix.model.world.location.City;

/** The object details widebar, opened from the sidebar's details button, and its cards. */
class ObjectViewerWidebarTest
{
    @TempDir
    static Path user;

    static RRObject city;

    @BeforeAll
    static void world() throws Exception
    {
        World w = ObjectTestWorld.open(user, "Widebar World");
        city = ObjectTestWorld.make(w, "Testville", City.TYPE, "exists");
    }

    /**
     * Matches on Component.getName; orElseThrow fails the test when no panel carries that name.
     */
    private static JPanel card(ObjectViewerWidebar widebar, String name)
    {
        return ObjectTestWorld.all(widebar, JPanel.class).stream()
                .filter(p -> name.equals(p.getName())).findFirst().orElseThrow();
    }

    @Test
    void widebarShowsTheObjectsFactoidsEventsAndGraphsCards()
    {
        ObjectViewerWidebar widebar = new ObjectViewerWidebar();
        // The widebar is given a fresh DisplayPosition before the object is set, in the order the
        // test uses them.
        widebar.setDisplayPosition(new DisplayPosition());
        widebar.setObject(city);

        // FACTOIDS is what setObject leaves showing.
        assertEquals(ObjectViewerWidebar.Showing.FACTOIDS, widebar.getNowShowing());
        assertTrue(card(widebar, "jFactoidListPanel").isVisible());
        assertInstanceOf(FactoidListViewer.class, card(widebar, "jFactoidListPanel").getComponent(0));
        // The editor card holds its FactoidEditorSidebar even while it is not the shown card.
        assertInstanceOf(FactoidEditorSidebar.class, card(widebar, "jFactoidEditorPanel").getComponent(0));

        widebar.setNowShowing(ObjectViewerWidebar.Showing.EVENTDATA);
        assertTrue(card(widebar, "jEventDataPanel").isVisible());
        assertInstanceOf(EventGraphViewer.class, card(widebar, "jEventDataPanel").getComponent(0));
        // Showing event data hides the factoid list, proving the cards replace each other.
        assertFalse(card(widebar, "jFactoidListPanel").isVisible());

        widebar.setNowShowing(ObjectViewerWidebar.Showing.GRAPHDATA);
        assertTrue(card(widebar, "jGraphDataPanel").isVisible());
        assertFalse(card(widebar, "jEventDataPanel").isVisible());
    }
}
