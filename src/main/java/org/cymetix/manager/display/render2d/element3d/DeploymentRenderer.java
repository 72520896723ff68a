/*
 * Draws a deployment as a grid of single-pixel dots rotated about the center point by a path
 * angle, with strength and angle read from external conditions. The deployment sets the grid
 * dimensions. When the map is zoomed out, the dot count shrinks so dots stay two pixels apart
 * while covering the same extent. Transparency is chosen from the zoom level. The caller's color,
 * composite and stroke are saved first and restored at the end.
 */
package org.cymetix.manager.display.render2d.element3d;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Point;
import java.awt.Stroke;

import org.cymetix.api.data.element3d.Deployment;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.Renderer;

public class DeploymentRenderer extends Element3DRenderer<Deployment> {

    /*
     * Zoom reference used to choose how faded the unit dots are drawn.
     */
    private final double individualUnitZoomThreshhold = 0.000005235987755982989;

    /**
     * One-pixel stroke so each zero-length line below paints a single dot.
     */
    private final BasicStroke stroke = new BasicStroke(1f);
  
    @Override
    public void render(final Point centerPointInPixels,
            final Deployment deployment,
            final Renderer.RenderedStyle style,
            final ExternalConditions externalconditions,
            final MapGraphics map,
            double xpixPerM,
            double ypixPerM,
            final Color colorOfWireframe) {

        // A missing deployment or center point draws nothing.
        if(deployment == null
                || centerPointInPixels == null) {
            return;
        }

        final Color tempcolor = map.g.getColor();
        final Composite tempalpha = map.g.getComposite();
        final Stroke tempstroke = map.g.getStroke();

        // Strength defaults to 1000 and the angle to 0 when those keys are absent.
        float strength = externalconditions.properties_number.getOrDefault("strength", 1000f).floatValue();
        final float pathAngle = externalconditions.properties_number.getOrDefault("pathAngle", 0f).floatValue();

        // Starting estimate: strength 1000 gives sqrt(250) truncated to 15, so 60 across and 15
        // deep, before the deployment supplies its own counts.
        long unitsAcross = 4 * (int) Math.sqrt(strength / 4);
        long unitsDeep = unitsAcross / 4;

        if(deployment != null) {
            unitsAcross = deployment.unitsAcross((long) strength);
            unitsDeep = deployment.unitsDeep((long) strength);
        }

        // Each unit takes two metres, converted to pixels with the map's x scale.
        double pixPerUnit = 2d * map.dp.getXDirectionPixelsPerMeter();

        // Below two pixels per unit, the counts scale down and spacing is fixed at 2 px; at 1 px
        // per unit, 60 across becomes 30 dots, still spanning 60 px.
        if(pixPerUnit < 2) {
            unitsAcross = (int) (pixPerUnit * unitsAcross / 2);
            unitsDeep = (int) (pixPerUnit * unitsDeep / 2);
            pixPerUnit = 2;
        }

        // The larger the zoom value, the fainter the dots: above half the threshold gives alpha15,
        // above a tenth gives alpha40, and anything lower gives alpha80.
        map.g.setComposite(map.dp.getZoom() > individualUnitZoomThreshhold / 2 ? Renderer.alpha15 : map.dp.getZoom() > individualUnitZoomThreshhold / 10 ? Renderer.alpha40 : Renderer.alpha80);
        map.g.setColor(Color.BLACK);
        map.g.setStroke(stroke);

        final Point p = new Point(centerPointInPixels.x, centerPointInPixels.y);

        for(int x = 0; x < unitsAcross; x++) {
            // Integer halving centers the grid, e.g. 60 across gives offsets from -30 to 29
            // spacings.
            final double px_raw = (x - unitsAcross / 2) * pixPerUnit;
            for(int y = 0; y < unitsDeep; y++) {
                final double py_raw = (y - unitsDeep / 2) * pixPerUnit;
                // Rotates each offset by pathAngle in radians; because the y term is negated, at
                // angle 0 higher row indices sit above the center on screen.
                p.x = (int) (Math.cos(pathAngle) * px_raw - Math.sin(pathAngle) * py_raw + centerPointInPixels.x);
                p.y = (int) (-Math.sin(pathAngle) * px_raw - Math.cos(pathAngle) * py_raw + centerPointInPixels.y);
                map.g.drawLine(p.x, p.y, p.x, p.y);
            }
        }

        // Restores the caller's graphics state saved before drawing.
        map.g.setColor(tempcolor);
        map.g.setComposite(tempalpha);
        map.g.setStroke(tempstroke);
    }
}
