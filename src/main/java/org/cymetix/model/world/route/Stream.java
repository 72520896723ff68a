/*
 * Defines the small stream type as a single shared instance styled like River but narrower: a
 * 10-meter water-colored 2D stroke held in instance fields and a water 3D renderer. Dates use the
 * geological estimator. Route is associated and is the allowed location relationship class;
 * Channel is associated twice, once with Dredged and Created and once with Cut, Silted and Filled.
 * Unlike River, no Traffic association is made.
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
import org.cymetix.model.world.planet.event.Created;
import org.cymetix.model.world.planet.event.Cut;
import org.cymetix.model.world.planet.event.Dredged;
import org.cymetix.model.world.planet.event.Filled;
import org.cymetix.model.world.planet.event.Silted;
import org.cymetix.model.world.route.relationship.Channel;
import org.cymetix.model.world.route.relationship.Route;
import org.cymetix.model.world.route.relationship.RouteRenderer;

/**
 * A small stream.
 */
public class Stream extends RRObjectType {

	public static final Stream TYPE = new Stream();

	/**
	 * Instance initializers run before the constructor body, so the renderer call below sees these
	 * values.
	 */
	public transient LineStrokeInMeters overStroke = new LineStrokeInMeters(10f);
	public transient java.awt.Color overColor = Terrain.WATER.color();

	private Stream() {
    	super();
		description("A small stream.");
		icon(Source.getIcon("/org/cymetix/model/world/route/Stream.png"));
		renderer(new RouteRenderer(overStroke, overColor, null, null));
        // The 3D renderer gets 12f as its third argument, where River passes 150f in both its 2D
        // stroke and its 3D renderer.
        renderer3D(new Route3DRenderer(Material.Water, org.cymetix.api.data.Color.fromHex("#72AED5"), 12f, 0.1f, 0.0f).polygonOffset(1, 40));
        setDurationEstimator(new StateTimelineDurationEstimator.GeoDateEstimator());
        pluralName("Streams");
		associateWith(Route.class);
		// Dredged and Created are planet events attached only here, not on River's Channel
		// association.
		associateWith(Channel.class).add(Dredged.class).add(Created.class);
		associateWith(Channel.class).add(Cut.class).add(Silted.class).add(Filled.class);
		setAllowedLocationRelationshipClass(Route.class);
	}
}
