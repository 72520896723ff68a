package org.cymetix.manager.object.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.data.element3d.Block;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.World;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.ObjectTestWorld;
import org.cymetix.model.world.structure.Building;

/** A building's 3D structure in the sidebar editor that the structure data editor opens, read from and written to its factoid. */
class Pattern3DSidebarEditorTest
{
    @TempDir
    static Path user;

    static RRObject temple;

    @BeforeAll
    static void world() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the 3D preview needs a display");
        World w = ObjectTestWorld.open(user, "Structure World");
        temple = ObjectTestWorld.make(w, "Temple of Janus", Building.TYPE);
    }

    @Test
    void theStructureFactoidIsEditedInTheInMapEditorAndWrittenBack() throws Exception
    {
        String content = "[Structure] has pattern3d = [Stone] block (+0,+0,+0) (+10,+8,+3) ; ";
        SwingUtilities.invokeAndWait(() -> {
            Pattern3DSidebarEditor editor = new Pattern3DSidebarEditor(temple, new DisplayPosition());
            editor.setDataFromFactoidContent(content, null);

            Block block = assertInstanceOf(Block.class, editor.pattern3D().getElements().get(0));
            assertEquals(Material.Stone, block.material());
            // The in-map editor holds the same pattern the sidebar shows
            assertEquals(editor.pattern3D(), ((Pattern3DInMapEditor) editor.getInMapEditor()).getDataAsPattern3D());
            assertEquals(content, editor.getDataAsFactoidContent());
        });
    }
}
