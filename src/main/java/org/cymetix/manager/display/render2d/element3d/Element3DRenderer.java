/*
 * Base type for renderers that draw one kind of Element3D at a pixel center, given per-axis
 * metre-to-pixel scales, a rendered style and a wireframe color.
 */
package org.cymetix.manager.display.render2d.element3d;

import java.awt.Color;
import java.awt.Point;

import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.Renderer;

public abstract class Element3DRenderer<E extends Element3D> {

    public abstract void render(final Point centerPointInPixels,
            final E element,
            final Renderer.RenderedStyle style,
            final ExternalConditions externalconditions,
            final MapGraphics map,
            final double xpixPerM,
            final double ypixPerM,
            final Color colorOfWireframe);
}
