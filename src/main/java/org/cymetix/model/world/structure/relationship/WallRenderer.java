/*
 * Draws walls just as routes are drawn by inheriting RouteRenderer; each constructor passes its
 * arguments straight to the matching superclass constructor.
 */
package org.cymetix.model.world.structure.relationship;

import java.awt.Color;
import java.awt.Stroke;

import org.cymetix.model.world.route.relationship.RouteRenderer;

public class WallRenderer extends RouteRenderer {

	public WallRenderer() {
		super();
	}

	public WallRenderer(Stroke overStroke, Color overColor, Stroke underStroke, Color underColor) {
		super(overStroke, overColor, underStroke, underColor);
	}
}
