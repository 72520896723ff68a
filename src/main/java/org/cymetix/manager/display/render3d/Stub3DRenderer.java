/*
 * Fallback renderer that draws any object with a coordinate as a 60 m cornflower-blue cube
 * standing on the ground at its latitude and longitude, tagged with the object as user data.
 */
package org.cymetix.manager.display.render3d;

import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.object.RRObject;

abstract class Stub3DRenderer extends Renderer3D {
	private static final double STUB_CUBE_SIZE_METERS = 60.0;
	private static final PhongMaterial STUB_MATERIAL = new PhongMaterial(Color.CORNFLOWERBLUE);

	@Override
	public Group render(RRObject object, boolean isSelected, Location3DRenderer.ViewContext view) {
		Coordinate e = object.stateOn(view.date()).coordinate();
		if (e == null || e == Coordinate.NOWHERE)
			return null;

		// The cube is centred on its origin, so raising it by half its 60 m size (30 m) rests its
		// base on the ground.
		Box c = new Box(STUB_CUBE_SIZE_METERS, STUB_CUBE_SIZE_METERS, STUB_CUBE_SIZE_METERS);
		c.setMaterial(STUB_MATERIAL);
		Group g = view.map().placeAtLatLon(c, Math.toDegrees(e.latitude), Math.toDegrees(e.longitude),
				view.groundY() + (STUB_CUBE_SIZE_METERS / 2.0));
		g.setUserData(object);
		return g;
	}

}
