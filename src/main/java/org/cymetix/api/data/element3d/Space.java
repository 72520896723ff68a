package org.cymetix.api.data.element3d;

import java.awt.geom.Rectangle2D;

import org.cymetix.api.relationship.RelationshipLink;

/**
 * A space is an arbitrary 2-d rectangle in the city that responds to the heat map. When a
 * relationship is made with a space, the territory can be occupied and claimed by the user.
 * 
 */
public class Space extends Footprint implements UserBuildingBlock {
    RelationshipLink occupant;
    RelationshipLink owner;

    @Override
    public double[][] points() {
        // Here sx and sy are the full width and height around dx, dy. dx 0 with sx 10 spans x from
        // -5 to 5. A new rectangle is built on every call.
        return toPoints(new Rectangle2D.Double(dx - sx / 2f, dy - sy / 2f, sx, sy));
    }
}
