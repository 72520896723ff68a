package org.cymetix.manager.display.render2d.element3d;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

import org.cymetix.api.data.element3d.Circle;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Footprint;
import org.cymetix.api.data.element3d.Polygon;
import org.cymetix.api.data.element3d.Square;
import org.cymetix.api.data.material.Material;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.manager.object.edit.EditorPolicy;

/**
 * 
 * "From Above" (orthogonal) projection of footprint {@link Element3D}
 *
 */
public class FootprintRenderer extends Element3DRenderer<Footprint> {

    @Override
    public void render(final Point centerPointInPixels,
            final Footprint element,
            final Renderer.RenderedStyle style,
            final ExternalConditions externalconditions,
            final MapGraphics map,
            final double xpixPerM,
            final double ypixPerM,
            final Color colorOfWireframe) {

        if(element == null
                || centerPointInPixels == null) {
            return;
        }

        // Saved so the caller's paint is restored after drawing.
        final Paint paint_temp = map.g.getPaint();

        // Outline styles use the wireframe color when one is given, else the unspecified material
        // texture.
        if(style == Renderer.RenderedStyle.WIREFRAME
                || style == Renderer.RenderedStyle.DASHED
                || style == Renderer.RenderedStyle.DOTTED) {
            map.g.setPaint(colorOfWireframe == null ? Material.Unspecified.getTexture(0) : colorOfWireframe);
        } else {
            map.g.setPaint(Material.Unspecified.getTexture(0));
        }

        // After translating and scaling, shapes are drawn in meters relative to the center point.
        map.g.translate(centerPointInPixels.x, centerPointInPixels.y);
        map.g.scale(xpixPerM, ypixPerM);
        if(element.rx != 0f) {
            // Rotation is about the element's own offset, which is the center of square and circle
            // footprints.
            map.g.rotate(element.rx, element.dx, element.dy);
        }

        // Returns null for footprint types other than Polygon, Square and Circle, so nothing is
        // drawn for them.
        final Shape footprint = toShape(element);

        if(footprint == null) {
            return;
        }

        if(style == Renderer.RenderedStyle.WIREFRAME
                || style == Renderer.RenderedStyle.DASHED
                || style == Renderer.RenderedStyle.DOTTED) {
            map.g.draw(footprint);
        } else {
            map.g.fill(footprint);
        }

        map.g.setPaint(paint_temp);
    }

    /**
     * Square and circle shapes are centered on (dx, dy); for example, dx 10 and sx 4 span x from 8
     * to 12.
     */
    private Shape toShape(final Footprint element) {

        Shape footprint = null;

        if(element instanceof Polygon) {
            final Polygon polygon = (Polygon) element;
            footprint = polygon.pointsAsPath2D;
        } else if (element instanceof Square) {
            footprint = new Rectangle2D.Double(element.dx - element.sx / 2, element.dy - element.sy / 2, element.sx, element.sy);
        } else if(element instanceof Circle) {
            footprint = new Ellipse2D.Double(element.dx - element.sx / 2, element.dy - element.sy / 2, element.sx, element.sy);
        }

        return footprint;
    }

    /**
     * Highlight, from an "above" (ortho/top-down projection) view, each corner of the footprint that is
     * approximately a 90-degree or 180-degree angle, with an additional shape and transparency.
     * 
     * This makes it easier to quickly run visual checks that approximate right angles are as intended on a
     * given footprint.
     * 
     * @param centerPointInPixels
     * @param element
     * @param map
     * @param xpixPerM
     * @param ypixPerM
     * @param colorExact color to use when vertex is within 0.8 degrees of a 90 degree angle
     * @param colorApproximate color to use when vertex is within 10 degrees of 90 or 180 degrees
     */
    public void renderRightAngles(final Point centerPointInPixels,
            final Footprint element,
            final MapGraphics map,
            final double xpixPerM,
            final double ypixPerM,
            final Color colorExact,
            final Color colorApproximate) {

        if(element == null
                || centerPointInPixels == null) {
            return;
        }

        // Does nothing unless the editor policy is enabled.
        if(!EditorPolicy.ShowAnglesOf90And180Vertices.isPolicy()) {
            return;
        }

        // Saved so the caller's graphics state is restored after drawing.
        final AffineTransform transform_temp = map.g.getTransform();
        final Font font_temp = map.g.getFont();
        final Paint paint_temp = map.g.getPaint();
        final Composite composite_temp = map.g.getComposite();

        map.g.translate(centerPointInPixels.x, centerPointInPixels.y);
        map.g.scale(xpixPerM, ypixPerM);

        if((element.rx != 0d)) {
            map.g.rotate(element.rx, element.dx, element.dy);
        }

        // A font size of 2 is used because the graphics are scaled to meters, so labels are about
        // 2 m tall.
        map.g.setFont(new Font("Helvetica", Font.PLAIN, 2));

        final Shape footprint = toShape(element);

        if(footprint == null) {
            map.g.setTransform(transform_temp);
            map.g.setFont(font_temp);
            map.g.setPaint(paint_temp);
            map.g.setComposite(composite_temp);
            return;
        }

        // Sentinel for "no point yet"; any x at or below invalid + 1 counts as unset, so real
        // coordinates must lie above that.
        final double invalid = -1000000d;

        final double[] currentcoords = new double[] {invalid, invalid}; // move or line coordinate
        final double[] prior1coords = new double[] {invalid, invalid}; // prior move or line coordinate
        final double[] prior2coords = new double[] {invalid, invalid}; // two points prior move or line coordinate
        final double[] firstcoords = new double[] {invalid, invalid};
        final double[] secondcoords = new double[] {invalid, invalid};

        final PathIterator pi = footprint.getPathIterator(null);

        // Keeps a sliding window of the last two points, plus the first two points of the path for
        // checking the closing corners.
        while(!pi.isDone()) {

            final int move = pi.currentSegment(currentcoords);

            switch(move) {

            // for lines composed of multiple segments with different directions
            // first reset
            case PathIterator.SEG_MOVETO:
                // Clearing prior1 makes prior2 unset after the shift below, so no corner spans two
                // subpaths.
                prior1coords[0] = invalid;
                prior1coords[1] = invalid;
                break;

                // only check "vertex" of 3 points when two prior points in progress path
            case PathIterator.SEG_LINETO:
                // Checks the corner at the previous point, between the current point and the one
                // before it.
                drawAngleHighlight(prior1coords, currentcoords, prior2coords, map, colorExact, colorApproximate, invalid);
                break;

                //check vertices on either end for closing line from beginning to end
            case PathIterator.SEG_CLOSE:
                // On close, checks the corner at the last point (between the first point and the
                // point before it), then the corner at the first point (between the last point and
                // the second point).
                if(prior1coords[0] == firstcoords[0] && prior1coords[1] == firstcoords[1]) {
                    // The path already returned to its start point, so only the first point's
                    // corner remains, between the point before the return and the second point.
                    drawAngleHighlight(firstcoords, prior2coords, secondcoords, map, colorExact, colorApproximate, invalid);
                } else {
                    drawAngleHighlight(firstcoords, prior1coords, secondcoords, map, colorExact, colorApproximate, invalid);
                    drawAngleHighlight(prior1coords, firstcoords, prior2coords, map, colorExact, colorApproximate, invalid);
                }
                break;
            }

            prior2coords[0] = prior1coords[0];
            prior2coords[1] = prior1coords[1];

            prior1coords[0] = currentcoords[0];
            prior1coords[1] = currentcoords[1];

            // The first two recorded points are filled once and then kept for the closing check.
            if(firstcoords[0] <= invalid + 1) {
                firstcoords[0] = currentcoords[0];
                firstcoords[1] = currentcoords[1];
            } else if(secondcoords[0] <= invalid + 1) {
                secondcoords[0] = currentcoords[0];
                secondcoords[1] = currentcoords[1];
            }

            pi.next();
        }

        map.g.setTransform(transform_temp);
        map.g.setFont(font_temp);
        map.g.setPaint(paint_temp);
        map.g.setComposite(composite_temp);
    }

    /**
     * Highlights a corner only when all three points are set and the angle is within 10 degrees of
     * 90 or 180.
     */
    private void drawAngleHighlight(final double[] p_vertex,
            final double[] p1,
            final double[] p2,
            final MapGraphics map,
            final Color colorExact,
            final Color colorApproximate,
            final double invalid) {

        final boolean isThreeValidPoints = (p_vertex[0] > invalid + 1
                && p1[0] > invalid + 1
                && p2[0] > invalid + 1);
        final double angleDeg = calculateAngle(p_vertex, p1, p2);

        // within +/-0.8 degrees of 90 degrees is considered exact
        final boolean isRightAngle = Math.abs(angleDeg - 90d) < 0.8d;

        //within +/-10 degrees of 90 degrees is considered partial
        final boolean isAlmostRightAngle = Math.abs(angleDeg - 90d) <= 10d;

        //within +/-10 degrees of 180 degrees considered partial
        final boolean isAlmost180Angle = Math.abs(angleDeg - 180d) <= 10d;

        if(isThreeValidPoints
                && (isAlmostRightAngle || isAlmost180Angle)) {
            // Only angles within 0.8 degrees of 90 get colorExact; every other qualifying angle
            // gets colorApproximate.
            map.g.setPaint(isRightAngle ? colorExact : colorApproximate);
            map.g.setComposite(Renderer.alpha25);
            map.g.draw(createCornerHighlightShape(p_vertex, p1, p2));
            map.g.setComposite(Renderer.alpha40);
            // The label is the rounded angle, placed 2 m right and 1 m down from the vertex in
            // meter units.
            map.g.drawString(Math.round(angleDeg) + "˚", (float) p_vertex[0] + 2f, (float) p_vertex[1] + 1f);
        }
    }

    /**
     * Calculate the angle between three points.
     * 
     * Formula works like vectors, so the magnitude is irrelevant, vectors start at the vertex.
     * 
     * @param p_vertex
     * @param p1
     * @param p2
     */
    private double calculateAngle(final double[] p_vertex, final double[] p1, final double[] p2) {

        //vector for first point and second point;
        final double ux = p1[0] - p_vertex[0];
        final double uy = p1[1] - p_vertex[1];

        final double vx = p2[0] - p_vertex[0];
        final double vy = p2[1] - p_vertex[1];

        final double dot = ux * vx + uy * vy;
        final double magU = Math.sqrt(ux * ux + uy * uy);
        final double magV = Math.sqrt(vx * vx + vy * vy);
        // A zero-length edge gives NaN here, and NaN fails every range check in
        // drawAngleHighlight. Otherwise the result is 0 to 180 degrees; for example, (1,0) and
        // (0,1) give a dot of 0, which is 90.
        double cosAngle = dot / (magU * magV);

        // clamp to avoid floating point errors
        cosAngle = Math.max(-1d, Math.min(1d, cosAngle));

        return Math.toDegrees(Math.acos(cosAngle));
    }

    /**
     * Builds an L shape meeting at the vertex, with each arm capped at 2.5 m; a 1 m edge keeps its
     * full 1 m.
     */
    private Shape createCornerHighlightShape(final double[] p_vertex, final double[] p1, final double[] p2) {

        final float cornerMarkInMeters = 2.5f;

        //first vector scaled
        final double v1x = p1[0] - p_vertex[0];
        final double v1y = p1[1] - p_vertex[1];
        final double len1 = Math.sqrt(v1x * v1x + v1y * v1y);
        final double u1x = (v1x / len1) * Math.min(len1, cornerMarkInMeters);
        final double u1y = (v1y / len1) * Math.min(len1, cornerMarkInMeters);

        //second vector scaled
        final double v2x = p2[0] - p_vertex[0];
        final double v2y = p2[1] - p_vertex[1];
        final double len2 = Math.sqrt(v2x * v2x + v2y * v2y);
        final double u2x = (v2x / len2) * Math.min(len2, cornerMarkInMeters);
        final double u2y = (v2y / len2) * Math.min(len2, cornerMarkInMeters);

        final Path2D.Double highlight = new Path2D.Double();
        highlight.moveTo(p_vertex[0] + u1x, p_vertex[1] + u1y);
        highlight.lineTo(p_vertex[0], p_vertex[1]);
        highlight.lineTo(p_vertex[0] + u2x, p_vertex[1] + u2y);

        return highlight;
    }
}
