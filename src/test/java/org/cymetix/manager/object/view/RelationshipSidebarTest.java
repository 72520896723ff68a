/*
 * Tests the object sidebar's relationship panes against a small world that is opened once in a
 * temporary folder. That world holds the city Testville and the building Forum, which is linked to
 * the city through Structures. Each test builds a RelationshipSidebar for the city and reads its
 * labels and buttons through ObjectTestWorld.all. It then drives the pane by running an action or
 * dispatching a click, and checks what its listeners recorded. The world and city are static and
 * shared, so objects one test makes stay in place for the tests after it.
 */
package org.cymetix.manager.object.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.world.World;
import org.cymetix.manager.object.ObjectTestWorld;
import org.cymetix.manager.object.action.AddLinkFactoidAction;
import org.cymetix.manager.sidebar.SidebarEvent;
import org.cymetix.manager.util.SelectionEvent;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.Neighborhood;
import org.cymetix.model.world.location.relationship.Structures;
import org.cymetix.model.world.structure.Building;

/** The object sidebar's relationship panes, built as ObjectSidebar.populateRelationships builds them. */
class RelationshipSidebarTest
{
    /**
     * JUnit makes one directory for the whole class, because the field is static; the world's
     * files live there.
     */
    @TempDir
    static Path user;

    /**
     * Set once by world() before any test runs, and read by every test.
     */
    static World w;
    static RRObject city;

    @BeforeAll
    static void world() throws Exception
    {
        w = ObjectTestWorld.open(user, "Sidebar World");
        city = ObjectTestWorld.make(w, "Testville", City.TYPE, "exists");
        // The factoid links Forum to Testville through Structures, so the city's Structures pane
        // has a linked object to list.
        ObjectTestWorld.make(w, "Forum", Building.TYPE, "exists", "[Structures] is [Testville]");
    }

    /**
     * Gathers the text of every JLabel inside the pane, in the order ObjectTestWorld.all finds
     * them; entries can be null, so callers guard before calling contains.
     */
    private static List<String> texts(RelationshipSidebar pane)
    {
        List<String> texts = new ArrayList<>();
        ObjectTestWorld.all(pane, JLabel.class).forEach(l -> texts.add(l.getText()));
        return texts;
    }

    @Test
    void selectedObjectGetsOnePanePerRelationshipWithItsLinkedObjectsAndActions()
    {
        // One pane is built for each relationship type the city's type declares, and each must
        // report its type and show that type's preferred name as a label.
        for (Class<? extends Relationship> rtype : city.type().relationships())
        {
            RelationshipSidebar pane = new RelationshipSidebar(city, rtype);
            assertEquals(rtype, pane.relationship());
            assertTrue(texts(pane).contains(Relationship.determinePreferredName(rtype, city.type())), rtype.getName());
        }

        RelationshipSidebar structures = new RelationshipSidebar(city, Structures.class);
        // The check uses contains rather than equality, so a label that carries more than the name
        // still passes; the label list is the failure message.
        assertTrue(texts(structures).stream().anyMatch(t -> t != null && t.contains("Forum")), texts(structures).toString());

        List<SidebarEvent> edits = new ArrayList<>();
        structures.addEditListener(edits::add);
        // The add-link button is matched by its text or by its action's class, and its action runs
        // directly with a null event.
        ObjectTestWorld.all(structures, AbstractButton.class).stream()
                .filter(b -> AddLinkFactoidAction.NAME.equals(b.getText()) || b.getAction() instanceof AddLinkFactoidAction)
                .findFirst().orElseThrow().getAction().actionPerformed(null);
        // The first edit event must be a pane switch named after the action; any other event class
        // fails the cast.
        assertEquals(AddLinkFactoidAction.NAME, ((SidebarEvent.SidebarSwitchPaneEvent) edits.get(0)).name());

        List<SelectionEvent> selections = new ArrayList<>();
        structures.addSelectionListener(selections::add);
        // Takes the first label as the pane's title, which depends on ObjectTestWorld.all
        // returning it before the others.
        JLabel title = ObjectTestWorld.all(structures, JLabel.class).get(0);
        title.dispatchEvent(new MouseEvent(title, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
        assertEquals(city, selections.get(0).object);
        assertEquals(Structures.class, selections.get(0).relationshiptype);
    }

    @Test
    void minimizedPaneShowsOnlyItsIconAndOpensWhenClicked()
    {
        RelationshipSidebar pane = new RelationshipSidebar(city, Structures.class);
        List<String> commands = new ArrayList<>();
        pane.addMaximizeListener(e -> commands.add(e.getActionCommand()));
        // Once minimized, the title shows only its icon, so its text is null.
        pane.minimizeSize();
        JLabel title = ObjectTestWorld.all(pane, JLabel.class).get(0);
        assertEquals(null, title.getText());

        title.dispatchEvent(new MouseEvent(title, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
        // A single click sends exactly one "Maximize" command to the listener and puts the
        // relationship's preferred name back on the title.
        assertEquals(List.of("Maximize"), commands);
        assertEquals(Relationship.determinePreferredName(Structures.class, city.type()), title.getText());
    }

    @Test
    void neighborhoodIsAMemberOfItsCity() throws Exception
    {
        // Adds Subura to the shared world, so it stays there for any test that runs later.
        RRObject subura = ObjectTestWorld.make(w, "Subura", Neighborhood.TYPE, "exists", "[Neighborhoods] is [Testville]");

        // The owner of the neighborhood's state in year 100 is the relationship that the factoid
        // above set up.
        Relationship r = subura.stateOn(CalendarDate.fromString2("100")).owner();
        assertEquals(City.Neighborhoods.Member.class, r.getRelationshipLinkClass(subura));
        assertEquals("Neighborhoods", Relationship.determinePreferredName(City.Neighborhoods.class, City.TYPE));
    }
}
