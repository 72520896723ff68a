/*
 * Draws each instance of an aggregate group on the 2D map. An instance with a usable member
 * template gets that pattern stamped at its own offset, rotated by the instance's angle when it
 * has one. Otherwise the group's element for that index is drawn directly. The inherited render
 * entry point passes the full overload no template list and a zero seed.
 */
package org.cymetix.manager.display.render2d.element3d;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.util.List;

import org.cymetix.api.data.CoordinateRelativePosition;
import org.cymetix.api.data.MemberTemplate;
import org.cymetix.api.data.element3d.AggregateGroup;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.Pattern3DRenderer;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.model.world.location.relationship.ArrangementRenderResolver;

public class AggregateGroupRenderer extends Element3DRenderer<AggregateGroup> {

    @Override
    public void render(final Point centerPointInPixels,
            final AggregateGroup ag,
            final Renderer.RenderedStyle style,
            final ExternalConditions externalconditions,
            final MapGraphics map,
            double xpixPerM,
            double ypixPerM,
            final Color colorOfWireframe) {
        // Delegates with a null template list and a zero seed, so which template (if any) applies
        // is left to the resolver.
        this.render(centerPointInPixels, ag, style, externalconditions, map, xpixPerM, ypixPerM, colorOfWireframe, null, 0L);
    }

    public void render(final Point centerPointInPixels,
            final AggregateGroup ag,
            final Renderer.RenderedStyle style,
            final ExternalConditions externalconditions,
            final MapGraphics map,
            double xpixPerM,
            double ypixPerM,
            final Color colorOfWireframe,
            final List<? extends MemberTemplate> templates,
            final long objectSeed) {
        // A missing group or center point draws nothing.
        if(ag == null
                || centerPointInPixels == null) {
            return;
        }

        // Each index below the group's instance count is handled on its own; nothing carries over
        // between instances except the restored transform.
        for(int i = 0; i < ag.instances(); i++) {
            // The lambda below captures this copy because the loop variable i is not effectively
            // final.
            final int instanceId = i;
            final MemberTemplate template = ArrangementRenderResolver.templateFor(templates, i, objectSeed);
            // A null template, a null pattern or an empty pattern all take the direct
            // element-drawing branch.
            if(template != null
                    && template.template != null
                    && !template.template.isEmpty()) {
                // The instance's own element supplies the offset when present; otherwise the
                // group's location for that index is used.
                final CoordinateRelativePosition position = ag.element(i)
                        .map(element -> (CoordinateRelativePosition) element)
                        .orElseGet(() -> ag.location(instanceId));
                // Metre offsets are scaled per axis and rounded to whole pixels, e.g. dx 3.2 m at
                // 10 px/m moves the member 32 px right of the group center.
                final Point memberCenter = new Point(
                        centerPointInPixels.x + (int) Math.round(position.dx * xpixPerM),
                        centerPointInPixels.y + (int) Math.round(position.dy * ypixPerM));
                // Saved so any rotation applies only to this member and does not build up across
                // iterations.
                final AffineTransform savedTransform = map.g.getTransform();
                // Rotation happens only when the position is an Element3D with a nonzero rx, and
                // it pivots on the member's pixel center.
                if(position instanceof Element3D element
                        && element.rx != 0f) {
                    map.g.rotate(element.rx, memberCenter.x, memberCenter.y);
                }
                Pattern3DRenderer.render(memberCenter, template.template, false, style, externalconditions, map);
                map.g.setTransform(savedTransform);
            } else {
                // The fallback draws at the group center, not the member offset; an absent element
                // draws nothing.
                ag.element(i).ifPresent(e3d ->
                        Pattern3DRenderer.renderElement(centerPointInPixels, e3d, style, externalconditions, map, colorOfWireframe));
            }
        }
    }
}
