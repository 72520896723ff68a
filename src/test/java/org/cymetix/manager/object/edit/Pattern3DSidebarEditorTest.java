/*
 * Tests a building's 3D structure pattern: parsing it from factoid text into
 * Pattern3DSidebarEditor, sharing it with that editor's in-map editor, and writing it back
 * unchanged. Other tests cover the structure data editor, the weight kept by the template editors,
 * and the OBJ importer. One temporary world and one Building are made in the BeforeAll method and
 * shared by every test. Each editor is built and checked inside SwingUtilities.invokeAndWait, so a
 * failed assertion inside the lambda comes out of the test as an InvocationTargetException.
 */
package org.cymetix.manager.object.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.data.MemberTemplate;
import org.cymetix.api.data.element3d.Block;
import org.cymetix.api.data.element3d.ElementGroup;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.data.element3d.Triangle;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.World;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.ObjectTestWorld;
import org.cymetix.manager.resource.importer.Pattern3DImporter;
import org.cymetix.model.organization.military.relationship.UnitsData;
import org.cymetix.model.world.structure.Building;
import org.cymetix.model.world.structure.relationship.Structure;
import org.cymetix.model.world.structure.relationship.StructureData;

/** A building's 3D structure in the sidebar editor that the structure data editor opens, read from and written to its factoid. */
class Pattern3DSidebarEditorTest
{
    /**
     * JUnit creates this directory before the BeforeAll method runs. It holds the world and the
     * written OBJ file.
     */
    @TempDir
    static Path user;

    static RRObject temple;

    @BeforeAll
    static void world() throws Exception
    {
        // The assumption aborts the whole class when there is no display, so the OBJ import test
        // is skipped as well, even though it builds no Swing component.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the 3D preview needs a display");
        World w = ObjectTestWorld.open(user, "Structure World");
        temple = ObjectTestWorld.make(w, "Temple of Janus", Building.TYPE);
    }

    @Test
    void theStructureFactoidIsEditedInTheInMapEditorAndWrittenBack() throws Exception
    {
        // The trailing "; " is part of the expected text, because the exact same string must come
        // back from getDataAsFactoidContent.
        String content = "[Structure] has pattern3d = [Stone] block (+0,+0,+0) (+10,+8,+3) ; ";
        SwingUtilities.invokeAndWait(() -> {
            Pattern3DSidebarEditor editor = new Pattern3DSidebarEditor(temple, new DisplayPosition());
            editor.setDataFromFactoidContent(content, null);

            // The pattern holds one element, so index 0 is the parsed block. assertInstanceOf
            // returns that element already cast.
            Block block = assertInstanceOf(Block.class, editor.pattern3D().getElements().get(0));
            assertEquals(Material.Stone, block.material());
            // The in-map editor holds the same pattern the sidebar shows
            assertEquals(editor.pattern3D(), ((Pattern3DInMapEditor) editor.getInMapEditor()).getDataAsPattern3D());
            // Equality is checked character by character, so any change to spacing or to the
            // number format in the writer breaks this round trip.
            assertEquals(content, editor.getDataAsFactoidContent());
        });
    }

    @Test
    void aStructureWithNoPatternIsWrittenAsAnEmptyOne() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            Pattern3DSidebarEditor editor = new Pattern3DSidebarEditor(temple, new DisplayPosition());
            // A new StructureData has no pattern yet, so nothing follows the "= " in the expected
            // text.
            editor.setData(new StructureData(temple));
            assertEquals("[Structure] has pattern3d = ", editor.getDataAsFactoidContent());
        });
    }

    @Test
    void theStructureDataEditorShowsTheFootprintItOpensOnInTheMap() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            BasicDataEditor editor = new BasicDataEditor(temple, new DisplayPosition());
            editor.setRelationshipClass(Structure.class);
            editor.setData(editor.createData());
            assertTrue(editor.isShowingInMapEditor());
        });
    }

    @Test
    void aTemplateOpenedInItsEditorKeepsItsRelativeWeight() throws Exception
    {
        Pattern3D pattern = Pattern3D.fromFactoidFormat("[Stone] block (+0,+0,+0) (+10,+8,+3) ; ");
        SwingUtilities.invokeAndWait(() -> {
            // The two weights differ, 3 and 4, so each check can only be satisfied by its own
            // editor's output.
            String member = new MemberTemplateEditor(temple, new DisplayPosition(), null, new MemberTemplate(pattern, 3)).factoidValue();
            String unit = new UnitTemplateEditor(temple, new DisplayPosition(), null, new UnitsData.UnitTemplate(pattern, null, null, 4)).factoidValue();
            assertTrue(member.endsWith("| weight 3"), member);
            assertTrue(unit.contains("weight 4"), unit);
        });
    }

    @Test
    void anImportedObjFileWithNormalsBuildsItsFacesFromItsVertices() throws Exception
    {
        // The "vn" normal line sits between the vertex lines. Face indices count only "v" lines,
        // from 1, so "f 1 2 3" must give (0,0,0), (3,0,0), (0,3,0), as the assertion below
        // expects.
        Path obj = Files.writeString(user.resolve("tri.obj"), "v 0 0 0\nvn 0 0 1\nv 3 0 0\nv 0 3 0\nf 1 2 3\n");
        Pattern3D p3d = Pattern3DImporter.fromOBJFile(new Source(obj.toFile()));
        // The imported pattern's first element is a group, and the triangle is that group's first
        // element.
        Triangle t = assertInstanceOf(Triangle.class, ((ElementGroup) p3d.getElements().get(0)).elements.get(0));
        assertEquals("(0.0,0.0,0.0) (3.0,0.0,0.0) (0.0,3.0,0.0) ", t.toFactoidFormat(false));
    }
}
