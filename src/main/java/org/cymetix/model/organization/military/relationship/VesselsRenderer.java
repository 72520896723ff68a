/*
 * Decides how a vessel-holding object looks on the map and whether a click hits it. configure runs
 * for each object and date: it resets the icon and path defaults, then lets
 * AppearanceAssistant.determineColor adjust colour, scale and transparency through two callbacks,
 * and the colour that call returns becomes the icon colour. isWithin counts a click as a hit when
 * its equirectangular distance from the object's coordinate on that date is within the click's
 * uncertainty. The under-layer and over-layer hooks draw nothing.
 */
package org.cymetix.model.organization.military.relationship;

import java.awt.BasicStroke;
import java.awt.Point;
import java.util.Random;

import org.cymetix.api.data.AnonymousObjectData;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Color;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Projection;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.engine.tools.AppearanceAssistant;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render2d.ExclusionList;
import org.cymetix.manager.display.render2d.InferredObjectRenderer;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.model.world.location.relationship.MovementRenderer;

public class VesselsRenderer extends MovementRenderer implements InferredObjectRenderer {

    /**
     * The initializer calls the overridden getZoomThreshold, so the value is 0.02 times the
     * superclass threshold, for example 500 becomes 1000 and then 10.
     */
    private final double individualUnitZoomThreshhold = getZoomThreshold() * 0.01;

    @Override
    protected void configure(RRObject o, CalendarDate date) {
        // isShooting is reset on every call so a value from the previously configured object does
        // not carry over; only the second callback can set it true.
        isShooting = false;
        try {
            this.colorForIcon = null;
            this.colorForPath = AppearanceAssistant.USE_OBJECT_COLOR;
            // scale factor for icon
            this.scalefactorForIcon = 1.0f;
            // transparency for icon
            this.transparencyForIcon = alpha100;

            // unknown states get a larger, faint icon; states with relevant factoids a smaller one
            Color color = AppearanceAssistant.determineColor(o, o.stateOn(date), c -> {
                colorForIcon = c;
                colorForPath = c;
                scalefactorForIcon = 1.5f;
                transparencyForIcon = alpha20;
            }, (c, parent) -> {
                isShooting = existRelevantEvents(parent, date, 1.1);
                colorForIcon = c;
                colorForPath = c;
                scalefactorForIcon = 0.8f;
            });
            // The returned colour overrides any icon colour the callbacks set, while their path
            // colour, scale and transparency remain.
            this.colorForIcon = color;

        } catch (Exception e) {
            // A failure is only printed, and fields keep whatever values were set before it.
            e.printStackTrace();
        }
    }

    @Override
    public double getZoomThreshold() {
        // The superclass threshold is doubled, which also feeds the individual-unit threshold
        // above.
        return super.getZoomThreshold() * 2;
    }
    private boolean isShooting = false;
    private final BasicStroke stroke = new BasicStroke(1);

    @Override
    public void render_underlayer(RRObject o, Point o_center, boolean isSelected, MapGraphics map) {
    }

    @Override
    public void render_overlayer(RRObject o, Point o_center, boolean isSelected, MapGraphics map) {
    }

    @Override
    public void renderInferredObject(RRObjectType ot, RRObjectSubType ost, Location oc, double angle, boolean isSelected, Random r, ExclusionList exclusions, MapGraphics map) {
        throw new UnsupportedOperationException(this.getClass() + " Not supported yet.");
    }

    @Override
    public void renderInferredObject(RRObjectType ot, RRObjectSubType ost, Point p, double angle, boolean isSelected, Random r, ExclusionList exclusions, MapGraphics map) {
        throw new UnsupportedOperationException(this.getClass() + " Not supported yet.");
    }

    /**
     * Returns true IFF the click lies within its uncertainty of the object's location on the date.
     */
    @Override
    public boolean isWithin(Coordinate click, RRObject o, CalendarDate date) {
        if (click == null || o == null || date == null) {
            throw new NullPointerException();
        }

        // The object has no location on this date.
        final Coordinate location_center = o.stateOn(date).coordinate();
        // An object with no position on the date cannot be hit.
        if (location_center == Coordinate.NOWHERE) {
            return false;
        }

        // Check if the click is close enough to the center.
        if (Projection.Equirectangular.getDistanceAsRadians(location_center, click) <= click.uncertainty) {
            return true;
        }

        return false;
    }

    @Override
    public AnonymousObjectData isWithinAnonymousObject(Coordinate click, RRObject o, DisplayPosition dp) {
        return null;
    }
}
