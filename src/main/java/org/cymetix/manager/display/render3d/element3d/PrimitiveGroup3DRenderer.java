/*
 * Merges the triangles and quads of a primitive group into one TriangleMesh, shown as a single
 * MeshView with no culling, using the group's material and the optional wallFinishId property. A
 * null group, or one with no triangles or quads, yields an empty group.
 */
package org.cymetix.manager.display.render3d.element3d;

import javafx.scene.Group;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Primitive;
import org.cymetix.api.data.element3d.PrimitiveGroup;
import org.cymetix.api.data.element3d.Quad;
import org.cymetix.api.data.element3d.Triangle;
import org.cymetix.api.data.material.Material;
import org.cymetix.manager.display.render3d.RRJFXMaterial;

public class PrimitiveGroup3DRenderer extends Element3DRenderer<PrimitiveGroup> {

  @Override
  public Group render(PrimitiveGroup element, ExternalConditions externalConditions) {
    final Group group = new Group();

    if (element == null) {
      return group;
    }

    TriangleMesh mesh = new TriangleMesh();
    // Faces need a texture index, so a single (0,0) coordinate is shared by every vertex.
    mesh.getTexCoords().addAll(0, 0);
    for (Element3D subElement : element.elements) {
      if (subElement instanceof Triangle triangle) {
        addPrimitive(mesh, triangle, false);
      } else if (subElement instanceof Quad quad) {
        addPrimitive(mesh, quad, true);
      }
    }

    // Other element types are skipped; if nothing was added, no view is created.
    if (mesh.getFaces().size() == 0) {
      return group;
    }

    Material elementMaterial = element.material() == null ? Material.Unspecified : element.material();
    final String wallFinish =
        externalConditions == null ? null : (String) externalConditions.properties.get("wallFinishId");

    MeshView view = new MeshView(mesh);
    view.setMaterial(new RRJFXMaterial(elementMaterial, wallFinish));
    // No culling, so faces show from both sides whatever their winding.
    view.setCullFace(CullFace.NONE);
    group.getChildren().add(view);

    return group;
  }

  private void addPrimitive(TriangleMesh mesh, Primitive primitive, boolean quad) {
    // Points are three floats each; for example, after one triangle there are 9 floats, so the
    // next offset is 3.
    final int offset = mesh.getPoints().size() / 3;
    for (float[] point : primitive.elements) {
      // The y and z values are swapped to match the scene's vertical axis.
      mesh.getPoints().addAll(
          point[0],
          point[2],
          point[1]
      );
    }

    mesh.getFaces().addAll(
        offset, 0, offset + 1, 0, offset + 2, 0
    );

    // A quad is split along its 0–2 diagonal into (0,1,2) and (0,2,3), so it must have at least
    // four points.
    if (quad) {
      // this is the second triangle
      mesh.getFaces().addAll(
          offset, 0, offset + 2, 0, offset + 3, 0
      );
    }
  }
}
