/*
 * Checks that Pattern3DModelCreator copies a chosen file into the user's models cache, in a folder
 * for the object's type and under a name made from the object's name. It also checks that the
 * creator records an entry in Metadata.json, fires a "pattern3d" property change per model, and
 * that Pattern3DModelSelector then lists the new asset. Both tests share one world under the temp
 * directory and one input file.
 */
package org.cymetix.manager.object.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import jakarta.json.Json;
import jakarta.json.JsonArray;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.data.element3d.Asset;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.manager.object.ObjectTestWorld;
import org.cymetix.model.demography.Person;

/** The 3D model selector's "New model..." page and the user models it makes. */
class Pattern3DModelCreatorTest
{
    @TempDir
    static Path user;

    static Path glb;

    @BeforeAll
    static void world() throws Exception
    {
        ObjectTestWorld.open(user, "Model World");
        // A small scan.glb in the temp directory is the file both tests pass to createModel.
        glb = Files.write(user.resolve("scan.glb"), new byte[] { 'g', 'l', 'T', 'F', 2, 0, 0, 0 });
    }

    private static Pattern3DModelCreator creatorFor(String name)
    {
        // objectType and objectName are set directly. For a Person named "Julius Caesar" they give
        // people/Julius_Caesar.glb.
        Pattern3DModelCreator creator = new Pattern3DModelCreator();
        creator.objectType = Person.class;
        creator.objectName = name;
        return creator;
    }

    @Test
    void creatorSavesTheModelInTheUserCacheWithItsMetadataAndNeverOverwrites() throws Exception
    {
        Pattern3DModelCreator creator = creatorFor("Julius Caesar");
        List<Object> fired = new ArrayList<>();
        creator.addPropertyChangeListener("pattern3d", e -> fired.add(e.getNewValue()));

        String first = creator.createModel(glb, "Roman general");
        // The same name again, with an empty description, gets a _2 suffix instead of replacing
        // the first file.
        String second = creator.createModel(glb, "");

        Path models = user.resolve("caches/assets/models");
        assertEquals("people/Julius_Caesar.glb", first);
        assertEquals("people/Julius_Caesar_2.glb", second);
        assertTrue(Files.isRegularFile(models.resolve(second)));
        try (InputStream in = Files.newInputStream(models.resolve("Metadata.json")))
        {
            JsonArray entries = Json.createReader(in).readArray();
            // Newest entries come last: size-2 is the first model's entry, size-1 the second's.
            assertEquals(first, entries.getJsonObject(entries.size() - 2).getString("asset"));
            assertEquals("Roman general", entries.getJsonObject(entries.size() - 2).getString("description"));
            assertEquals("Person", entries.getJsonObject(entries.size() - 1).getJsonObject("conditions").getString("type"));
        }
        // One property change per createModel call.
        assertEquals(2, fired.size());
        // The creator's pattern holds the latest model, its source prefixed with assets/models/.
        assertEquals("assets/models/" + second, ((Model) creator.pattern3d().getElements().get(0)).gltfModelSource);
    }

    @Test
    void selectorListsTheUserModelsTheCreatorMade() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the selector's preview needs a display");
        String asset = creatorFor("Cleopatra").createModel(glb, "Queen");

        List<String> listed = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            Pattern3DModelSelector selector = new Pattern3DModelSelector().type(Person.class);
            JTree tree = ObjectTestWorld.all(selector, JTree.class).get(0);
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
            // Walks every node depth first and collects the asset path of each node holding an
            // Asset.
            for (Object node : Collections.list(root.depthFirstEnumeration()))
            {
                if (((DefaultMutableTreeNode) node).getUserObject() instanceof Asset a) listed.add(a.asset);
            }
        });
        assertNotNull(asset);
        assertTrue(listed.contains(asset), listed.toString());
    }
}
