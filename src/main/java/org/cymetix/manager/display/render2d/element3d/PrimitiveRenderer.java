/*
 * Projects a triangle or quadrilateral primitive into screen pixels and draws it. Normal and
 * translucent styles fill it, then darken it with a black overlay according to its brightness at
 * the current sun angle. Every style then draws an outline.
 */
package org.cymetix.manager.display.render2d.element3d;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Path2D;

import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Primitive;
import org.cymetix.manager.display.render2d.DataRenderer;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.Renderer;

public class PrimitiveRenderer extends Element3DRenderer<Primitive> {

	@Override
	public void render(final Point centerPointInPixels,
			final Primitive primitive,
			final Renderer.RenderedStyle style,
			final ExternalConditions externalconditions,
			final MapGraphics map,
			double xpixPerM,
			double ypixPerM,
			final Color colorOfWireframe) {

		// Only the x and y of each vertex are used, scaled per axis and offset by the center; only
		// the first four vertices are ever read.
		Path2D.Float shape_projection = new Path2D.Float();

		shape_projection.moveTo(primitive.elements[0][0] * xpixPerM + centerPointInPixels.x,
				primitive.elements[0][1] * ypixPerM + centerPointInPixels.y);
		shape_projection.lineTo(primitive.elements[1][0] * xpixPerM + centerPointInPixels.x,
				primitive.elements[1][1] * ypixPerM + centerPointInPixels.y);
		shape_projection.lineTo(primitive.elements[2][0] * xpixPerM + centerPointInPixels.x,
				primitive.elements[2][1] * ypixPerM + centerPointInPixels.y);

		if(primitive.elements.length > 3) {
			// quadrilateral
			shape_projection.lineTo(primitive.elements[3][0] * xpixPerM + centerPointInPixels.x,
					primitive.elements[3][1] * ypixPerM + centerPointInPixels.y);
		}

		shape_projection.closePath();

		if(style == Renderer.RenderedStyle.NORMAL
				|| style == Renderer.RenderedStyle.TRANSLUCENT) {
			map.g.fill(shape_projection);
			map.g.setColor(Color.black);

			// Dimmer faces get a more opaque black layer, e.g. brightness 0.85 uses alpha10, 0.5
			// uses alpha30, and 0.95 or more adds no overlay.
			final double a_LuminanceDot = primitive.getBrightness(ExternalConditions.sunangle);

			// cover up some of the fill color based on brightness
			if(a_LuminanceDot < 0.95) {
				map.g.setComposite(a_LuminanceDot > 0.9 ? DataRenderer.alpha5
						: a_LuminanceDot > 0.8 ? DataRenderer.alpha10
								: a_LuminanceDot > 0.7 ? DataRenderer.alpha15
										: a_LuminanceDot > 0.6 ? DataRenderer.alpha25
												: DataRenderer.alpha30);
				map.g.fill(shape_projection);
			}
		}

		// Wireframe outlines are opaque in the wireframe color; every other style gets a faint
		// black edge.
		map.g.setComposite(style == Renderer.RenderedStyle.WIREFRAME ? DataRenderer.alpha100 : DataRenderer.alpha15);
		map.g.setPaint(style == Renderer.RenderedStyle.WIREFRAME ? colorOfWireframe : Color.BLACK);
		map.g.draw(shape_projection);

		// Resets the composite to opaque for later drawing; the paint set above is left in place.
		map.g.setComposite(DataRenderer.alpha100);
	}
}
