/*
 * Opens a test world in a temporary folder, adds a user subtype of the building type whose one
 * style has a single-block 3D pattern, and drives a TypeBrowser on the Swing thread. Selecting the
 * building type must show its short name. Selecting the subtype must load the pattern into the
 * editor and offer an Edit button. Edit followed by Save must put the subtype and its pattern into
 * the world's MyFactoids.xml, which is read once the Swing work has returned.
 */
package org.cymetix.manager.util.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.data.Style;
import org.cymetix.api.data.element3d.Block;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.world.World;
import org.cymetix.manager.object.ObjectTestWorld;
import org.cymetix.manager.object.edit.Pattern3DEditor;
import org.cymetix.model.world.structure.Building;

/** Help > Show symbols for types and subtypes...: the types, a subtype's styles and their 3D pattern, saved after an edit. */
class TypeBrowserTest
{
    @TempDir
    static Path user;

    /**
     * Opened once for the class; the test adds its subtype to this world's database.
     */
    static World world;

    @BeforeAll
    static void world() throws Exception
    {
        // An assumption that fails in @BeforeAll skips every test of the class.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the 3D pattern editor needs a display");
        world = ObjectTestWorld.open(user, "Types World");
    }

    /**
     * Walks the visible rows and expands each non-matching one, so its children become later rows.
     * The row count is re-read on every pass, so rows revealed this way are reached. Nodes are
     * matched by identity, not equals, and the method fails with AssertionError when no row holds
     * the object.
     */
    private static void select(JTree tree, Object userObject)
    {
        for (int row = 0; row < tree.getRowCount(); row++)
        {
            TreePath path = tree.getPathForRow(row);
            if (((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject() == userObject)
            {
                tree.setSelectionPath(path);
                return;
            }
            tree.expandRow(row);
        }
        throw new AssertionError(userObject + " is not in the type tree");
    }

    private static AbstractButton button(TypeBrowser browser, String text)
    {
        return ObjectTestWorld.all(browser, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    @Test
    void aUserSubtypesStyleShowsItsPatternAndIsSavedAfterAnEdit() throws Exception
    {
        RRObjectSubType insula = new RRObjectSubType(Building.TYPE, "Insula");
        Style style = new Style();
        // One block element, which is what the editor check below expects: one element, and it is
        // a Block.
        style.pattern3d = new Pattern3D("[Stone] block (0,0,0) (10,8,3);");
        insula.addStyle(style);
        // Added before the browser is built, so the tree can include it.
        world.subtypeDatabase().add(insula);

        // Failed assertions inside the runnable come back wrapped in InvocationTargetException,
        // which still fails the test.
        SwingUtilities.invokeAndWait(() -> {
            TypeBrowser browser = new TypeBrowser();
            JTree tree = ObjectTestWorld.all(browser, JTree.class).get(0);

            select(tree, Building.TYPE);
            assertTrue(ObjectTestWorld.all(browser, JLabel.class).stream().anyMatch(l -> Building.TYPE.shortName().equals(l.getText())));

            select(tree, insula);
            Pattern3DEditor editor = ObjectTestWorld.all(browser, Pattern3DEditor.class).get(0);
            assertEquals(1, editor.getDataAsPattern3D().getElements().size());
            assertTrue(editor.getDataAsPattern3D().getElements().get(0) instanceof Block);
            assertTrue(button(browser, "Edit").isVisible());

            button(browser, "Edit").doClick();
            // Edit must switch the editor into editing before Save is clicked.
            assertTrue(editor.isEditing());
            button(browser, "Save").doClick();
        });

        // The test expects the save triggered by the click to have reached the file by the time
        // invokeAndWait returns.
        String myFactoids = Files.readString(new File(world.persistence().source().toFile(), "factoids/MyFactoids.xml").toPath());
        assertTrue(myFactoids.contains("Insula"), myFactoids);
        assertTrue(myFactoids.contains("[Stone] block"), myFactoids);
    }
}
