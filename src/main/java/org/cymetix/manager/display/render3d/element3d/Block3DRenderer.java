/*
 * Builds one JavaFX box or elliptical cylinder for a block, puts one face on the group origin,
 * then rotates and places the group from the block's angles and offsets.
 */
package org.cymetix.manager.display.render3d.element3d;

import javafx.scene.Group;
import javafx.scene.shape.Box;
import javafx.scene.shape.Shape3D;
import javafx.scene.transform.Rotate;

import org.cymetix.api.data.element3d.Block;
import org.cymetix.api.data.element3d.Cylinder;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.manager.display.render3d.RRJFXMaterial;

public class Block3DRenderer extends Element3DRenderer<Block> {

	@Override
	public Group render(Block block, ExternalConditions conditions) {
		final Shape3D shape;
		
		if(block instanceof Cylinder)
		{
			final Cylinder cyl = ((Cylinder) block);
			// A radius of 0.5 gives a unit diameter, so scaling X by sx and Z by sy yields an sx
			// by sy footprint.
			shape = new javafx.scene.shape.Cylinder(0.5, cyl.sz);
			shape.setScaleX(cyl.sx);
			shape.setScaleZ(cyl.sy);
		}
		else
		{
			shape = new Box(block.sx, block.sz, block.sy);
		}
		// JavaFX shapes are centred on their origin. Shifting by half the height puts one face at
		// y = 0, the pivot for the rotations below.
		shape.setTranslateY(block.sz/2.0);
		shape.setMaterial(new RRJFXMaterial(block.material(), null));
		
		Group group = new Group(shape);
		group.setTranslateX(block.dx);
		group.setTranslateY(block.dz);
		group.setTranslateZ(block.dy);
		group.getTransforms().addAll(
			new Rotate(-Math.toDegrees(block.rx), Rotate.Y_AXIS),
			new Rotate(Math.toDegrees(block.ry), Rotate.X_AXIS),
			new Rotate(Math.toDegrees(block.rz), Rotate.Z_AXIS)
		);
		return group;
	}

}
