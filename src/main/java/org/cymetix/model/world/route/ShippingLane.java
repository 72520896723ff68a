/*
 * Defines the ocean shipping lane type as one shared instance. Its 2D renderer draws a dashed
 * java.awt stroke in a color derived from the water terrain color, with no under stroke, and no 3D
 * renderer is set. Traffic and Route are associated, and Established, Retired and Abandoned are
 * added to the type directly instead of to a relationship.
 */
package org.cymetix.model.world.route;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.world.location.event.Abandoned;
import org.cymetix.model.world.location.event.Established;
import org.cymetix.model.world.location.event.Retired;
import org.cymetix.model.world.route.relationship.Route;
import org.cymetix.model.world.route.relationship.RouteRenderer;
import org.cymetix.model.world.route.relationship.Traffic;

/**
 * An regularly scheduled ocean shipping lane.
 */
public class ShippingLane extends RRObjectType {

	public static final ShippingLane TYPE = new ShippingLane();

	/**
	 * With round caps, each end of a dash gains half the width: a 10-unit dash at width 1 draws
	 * about 11 units long and the 4-unit gap shows about 3.
	 */
	public transient Stroke overStroke = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[]{10.0f, 4.0f}, 0);
	/**
	 * Each channel is 10 less than the water color; a channel of 200 becomes 190, but a channel
	 * below 10 would fall below zero, which java.awt.Color rejects with IllegalArgumentException.
	 */
	public transient java.awt.Color overColor = new java.awt.Color(Terrain.WATER.color().getRed() - 10, Terrain.WATER.color().getGreen() - 10, Terrain.WATER.color().getBlue() - 10);

    private ShippingLane() {
    	super();
		description("An regularly scheduled ocean shipping lane.");
		icon(Source.getIcon("/org/cymetix/model/world/route/ShippingLane.png"));
		renderer(new RouteRenderer(overStroke, overColor, null, null));
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(1000, 2000));
		pluralName("Shipping lanes");
		associateWith(Traffic.class);
		associateWith(Route.class);
		// These events are added on the type itself, not through associateWith.
		add(Established.class);
		add(Retired.class).add(Abandoned.class);
		setAllowedLocationRelationshipClass(Route.class);
	}
}
