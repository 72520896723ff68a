/*
 * Defines the navigable river type as a single shared instance whose 2D look comes from two
 * instance fields, a 150-meter LineStrokeInMeters and the terrain water color. The constructor
 * passes those fields to a RouteRenderer with no under stroke, adds a water 3D renderer, and uses
 * the geological date estimator. It associates Traffic and Route, plus Channel with the Cut,
 * Silted and Filled events.
 */
package org.cymetix.model.world.route;

import java.awt.Color;

import org.cymetix.api.data.material.Material;
import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render2d.LineStrokeInMeters;
import org.cymetix.manager.display.render3d.Route3DRenderer;
import org.cymetix.model.world.planet.event.Cut;
import org.cymetix.model.world.planet.event.Filled;
import org.cymetix.model.world.planet.event.Silted;
import org.cymetix.model.world.route.relationship.Channel;
import org.cymetix.model.world.route.relationship.Route;
import org.cymetix.model.world.route.relationship.RouteRenderer;
import org.cymetix.model.world.route.relationship.Traffic;

/**
 * A navigable river.
 */
public class River extends RRObjectType {

	public static final River TYPE = new River();

	/**
	 * Java runs these field initializers after super() and before the rest of the constructor, so
	 * renderer() below receives non-null values; transient keeps both out of default Java
	 * serialization.
	 */
	public transient LineStrokeInMeters overStroke = new LineStrokeInMeters(150f);
	public transient java.awt.Color overColor = Terrain.WATER.color();

    private River() {
    	super();
		description("A navigable river.");
		icon(Source.getIcon("/org/cymetix/model/world/route/River.png"));
		renderer(new RouteRenderer(overStroke, overColor, null, null));
        // Polygon offset (1, 40) is the same as Stream's; Road uses (1, 1) and UrbanArea (1, 100),
        // so overlapping surfaces depend on these relative values.
        renderer3D(new Route3DRenderer(Material.Water, org.cymetix.api.data.Color.fromHex("#72AED5"), 150f, 0.1f, 0.0f).polygonOffset(1, 40));
        setDurationEstimator(new StateTimelineDurationEstimator.GeoDateEstimator());
		pluralName("Rivers");
		associateWith(Traffic.class);
		associateWith(Route.class);
		associateWith(Channel.class).add(Cut.class).add(Silted.class).add(Filled.class);
		setAllowedLocationRelationshipClass(Route.class);
	}
}
