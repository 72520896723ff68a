/*
 * Draws people on the 2D map: overlays on top of one person's marker, and a speckled crowd texture
 * filling an area shape. render_overlayer draws family lines when the person is selected and
 * Family is the chosen relationship, then a crown when isLeader finds a Governed relationship on
 * the map date. isWithin hit-tests by angular distance from the person's coordinate. The crowd
 * texture is built on the first fill and cached in crowdTextureImage, so later fills by this
 * instance reuse the same dots and colour.
 */
package org.cymetix.model.demography;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.TexturePaint;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Random;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Projection;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.State;
import org.cymetix.api.relationship.UnresolvedLinkException;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.display.render2d.ExclusionList;
import org.cymetix.manager.display.render2d.InferredObjectRenderer;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.ProceduralRenderer;
import org.cymetix.model.demography.family.Family;
import org.cymetix.model.organization.government.relationship.Governed;
import org.cymetix.model.world.location.relationship.MovementRenderer;

public class PersonRenderer extends MovementRenderer implements InferredObjectRenderer, ProceduralRenderer {

    private Color crownColor = new Color(255, 200, 0);

    public PersonRenderer() {
        super(1.0471975511965977e-05);
    }

    @Override
    public void render_overlayer(RRObject o, Point objectCenter, boolean isSelected, MapGraphics map) {

        // render relationship lines
        if (isSelected && getUserSelectedCoRelationshipToRender() == Family.class) {

            map.g.setComposite(alpha30);
            map.g.setStroke(new BasicStroke(1f));
            map.g.setColor(SELECTEDCOLOR.darker().darker());

            try {
                // Uses the person's Family relationships as they stand on the map date, skipping
                // links that do not resolve in the current world; a member is drawn only if it
                // exists on that date and has location data to project.
                for (RRObject familymember : o.stateOn(map.getDate()).relationships().byType(Family.class).skipUnresolved(Directory.getCurrentWorld()).objectList()) {
                    if (familymember.existsOn(map.getDate()) && familymember.timeline().hasLocationData()) {
                        Point familyMemberPoint = map.getPointForCoordinate(familymember.stateOn(map.getDate()).coordinate());
                        map.g.drawLine(objectCenter.x, objectCenter.y, familyMemberPoint.x, familyMemberPoint.y);
                    }
                }

            } catch (UnresolvedLinkException e) {
                // If resolution still fails, the loop stops at that member and the remaining lines
                // are not drawn, but the error is only printed, so the crown below is still drawn.
                System.out.println("Family rendering error for [" + o.name() + "] where family member can't be resolved.");
            }

        }

        // render leadership icon
        if (isLeader(o, map.getDate())) {
            // objectCenter is the caller's Point, so this one-pixel shift to the left stays
            // visible after the method returns.
            objectCenter.x--;
            // With T the zoom threshold, the scale is 0.5 above 0.75T, 0.8 above 0.5T, 1.0 above
            // 0.05T and 0.8 again at or below 0.05T; at zoom 0.6T the scale is 0.8, giving h = 12
            // and w = 9 after the int casts.
            float scale = map.dp.getZoom() > (getZoomThreshold() * 0.75) ? 0.5f
                    : map.dp.getZoom() > (getZoomThreshold() * 0.5) ? 0.8f
                    : map.dp.getZoom() > (getZoomThreshold() * 0.05) ? 1.0f : 0.8f;
            int h = (int) (15 * scale), w = (int) (12 * scale);
            map.g.setColor(crownColor);
            // Crown shape: a base line h pixels above the centre, a zigzag alternating 4 and 2
            // pixels above the base at x offsets -w/2, -w/4, 0, w/4 and w/2, and two end posts;
            // with w = 9 the integer halves and quarters are 4 and 2.
            map.g.drawLine(objectCenter.x - w / 2, objectCenter.y - h, objectCenter.x + w / 2, objectCenter.y - h);
            map.g.drawLine(objectCenter.x - w / 2, objectCenter.y - h - 4, objectCenter.x - w / 4, objectCenter.y - h - 2);
            map.g.drawLine(objectCenter.x - w / 4, objectCenter.y - h - 2, objectCenter.x - 0, objectCenter.y - h - 4);
            map.g.drawLine(objectCenter.x - 0, objectCenter.y - h - 4, objectCenter.x + w / 4, objectCenter.y - h - 2);
            map.g.drawLine(objectCenter.x + w / 4, objectCenter.y - h - 2, objectCenter.x + w / 2, objectCenter.y - h - 4);
            map.g.drawLine(objectCenter.x - w / 2, objectCenter.y - h, objectCenter.x - w / 2, objectCenter.y - h - 4);
            map.g.drawLine(objectCenter.x + w / 2, objectCenter.y - h, objectCenter.x + w / 2, objectCenter.y - h - 4);
        }

    }

    @Override
    public boolean isWithin(Coordinate clip, RRObject o, CalendarDate date) {

        if (clip == null || o == null) {
            throw new NullPointerException();
        }

        Coordinate locationCenter = o.stateOn(date).coordinate();

        // A person with no position on the date, the NOWHERE instance compared by identity, is
        // never hit.
        if (locationCenter == Coordinate.NOWHERE) {
            return false;
        }

        // The clip's uncertainty is the hit radius in radians, and a distance exactly equal to it
        // counts as inside.
        return Projection.Equirectangular.getDistanceAsRadians(locationCenter, clip) <= clip.uncertainty;

    }

    @Override
    public void render(Path2D shape, Random r, MapGraphics map) {
        render(shape, r, map, Color.BLACK);
    }

    @Override
    public void render(Path2D shape, Random r, MapGraphics map, Color c) {

        final double crowdTextureZoom = 0.00000008f;

        // The texture is built only once, so c and r matter only on the first call; later calls
        // reuse the cached image whatever colour they pass.
        if (crowdTextureImage == null) {

            crowdTextureImage = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
            // Scatters 500 2x2 squares at random positions over a transparent 200x200 image.
            int personCount = 500;
            Point p = new Point();

            Graphics2D textureGraphics = crowdTextureImage.createGraphics();
            textureGraphics.setColor(c == null ? Color.BLACK : c);

            for (int c_i = 0; c_i < personCount; c_i++) {
                p.x = r.nextInt(crowdTextureImage.getWidth());
                p.y = r.nextInt(crowdTextureImage.getHeight());
                textureGraphics.fillRect(p.x, p.y, 2, 2);
            }
        }

        // The tile shrinks in map units as the zoom value grows; at zoom 1e-6 a 200-pixel side
        // becomes 200 × 8e-8 / 1e-6 = 16 units.
        final double w = (crowdTextureImage.getWidth() * crowdTextureZoom) / map.dp.getZoom();
        final double h = (crowdTextureImage.getHeight() * crowdTextureZoom) / map.dp.getZoom();
        // IEEEremainder returns a value in [-w/2, w/2], so the x anchor falls between w/2 and 3w/2
        // and the y anchor between -h/2 and h/2, tracking the view's longitude and latitude.
        Rectangle2D rect = new Rectangle2D.Double(w - Math.IEEEremainder(map.dp.getLongitude() / map.dp.getZoom(), w), Math.IEEEremainder(map.dp.getLatitude() / map.dp.getZoom(), h), w, h);
        TexturePaint crowdTexturePaint = new TexturePaint(crowdTextureImage, rect);

        map.g.setComposite(alpha100);
        map.g.setPaint(crowdTexturePaint);
        map.g.fill(shape);

    }

    BufferedImage crowdTextureImage = null;

    @Override
    public void render(Graphics2D g, int pixels[], int px, int py, int pw, int ph) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void renderInferredObject(RRObjectType ot, RRObjectSubType ost, Location oc, double angle, boolean isSelected, Random r, ExclusionList exclusions, MapGraphics map) {
        throw new UnsupportedOperationException(getClass() + " Not supported yet.");
    }

    @Override
    public void renderInferredObject(RRObjectType ot, RRObjectSubType ost, Point p, double angle, boolean isSelected, Random r, ExclusionList exclusions, MapGraphics map) {
        throw new UnsupportedOperationException(getClass() + " Not supported yet.");
    }

    private boolean isLeader(RRObject o, CalendarDate date) {
        // A leader is a person with at least one Governed relationship on the date; any exception
        // during the lookup counts as not a leader.
        State s = o.stateOn(date);
        try {
            return s.relationships().byType(Governed.class).hasRelationship();
        } catch (Exception e) {
            return false;
        }
    }

}
