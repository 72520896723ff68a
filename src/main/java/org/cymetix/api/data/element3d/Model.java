package org.cymetix.api.data.element3d;

import java.awt.geom.Path2D;

import javafx.scene.Group;

import org.cymetix.kernal.io.Source;

/**
 * Model element backed by a glTF (https://www.khronos.org/gltf/) source.
 * 
 * A loaded model may be kept as a JavaFX Group; when an lod0 footprint
 * is present it is used for hit detection.
 */
public class Model extends Element3D {
	public String gltfModelSource = null;
	/**
	 * These are transient, so after deserialization they are null and contains falls back to the
	 * default box.
	 */
	public transient Group jfxModel = null;
	public transient Path2D.Double lod0_footprint = null;
	
	public Model() {
		
	}
	public Model(String gltfModelSource) {
		this.gltfModelSource = gltfModelSource;
	}
	public Model(Source gltfModelSource) {
		// Stores the source's toString() as the model reference.
		this.gltfModelSource = gltfModelSource.toString();
	}

	//Text Factoid formatting for output
	@Override public String toFactoidFormat(boolean showBlankValues) {
		return "[" + gltfModelSource + "] " + super.toFactoidFormat(showBlankValues);
	}
	
	@Override public boolean contains(float xToTest, float yToTest) {
		// Without a footprint, hits are tested against a 4 by 4 box centred on the local origin,
		// with edges excluded.
		if (lod0_footprint!=null)
			return lod0_footprint.contains(xToTest, yToTest);
		else
			return xToTest > -2 && xToTest < 2 && yToTest > -2 && yToTest < 2; 
	}
	@Override public void move(float dx, float dy) {
		this.dx += dx;
		this.dy += dy;
	}
	@Override public void rotate(double deltaAngle, Element3D origin) {
		// Turns in place; the origin is ignored, so the position never changes.
		rx += deltaAngle;
	}
	/**
	 * Scaling has no effect on models.
	 */
	@Override public void scaleX(float percentScale, Element3D origin) {}
	@Override public void scaleY(float percentScale, Element3D origin) {}
	
	@Override public String toString() {
		return toFactoidFormat(false);
	}
}
