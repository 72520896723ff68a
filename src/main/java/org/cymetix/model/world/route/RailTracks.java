/*
 * Defines the rail tracks object type as a single shared instance set up in its private
 * constructor. The constructor runs in a fixed sequence: text and icon, a 2D route renderer with
 * over, mid and under strokes, a 3D route renderer, a duration estimator, and the plural name. It
 * then associates Traffic, Route and Track, attaching event classes to Traffic and Track. The
 * styling, estimator and associations repeat those of RailLine exactly, so both types render and
 * behave alike unless each is edited.
 */
package org.cymetix.model.world.route;

import java.awt.Color;

import org.cymetix.api.data.material.Material;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render2d.LineStrokeInMeters;
import org.cymetix.manager.display.render3d.Route3DRenderer;
import org.cymetix.model.world.location.event.Abandoned;
import org.cymetix.model.world.location.event.Built;
import org.cymetix.model.world.location.event.Established;
import org.cymetix.model.world.location.event.Retired;
import org.cymetix.model.world.route.event.Opened;
import org.cymetix.model.world.route.relationship.Route;
import org.cymetix.model.world.route.relationship.RouteRenderer;
import org.cymetix.model.world.route.relationship.Track;
import org.cymetix.model.world.route.relationship.Traffic;
import org.cymetix.model.world.structure.event.Destroyed;

/**
 * The physical tracks that comprise one or more railroads or rail lines.
 */
public class RailTracks extends RRObjectType {

	/**
	 * The private constructor leaves this field as the way other code obtains the type.
	 */
	public static final RailTracks TYPE = new RailTracks();

    private RailTracks() {
    	super();
		description("The physical tracks that comprise one or more railroads or rail lines.");
		icon(Source.getIcon("/org/cymetix/model/world/route/RailTracks.png"));
		// The mid stroke's visibility limit is a display zoom converted from tile zoom level 15 by
		// DisplayPosition, not the raw number 15.
		renderer(new RouteRenderer()
				.overStroke(new Color(40, 40, 40), new LineStrokeInMeters(2.5f, 0).dashed(new float[]{1.0f, 5.0f}, 0f).minWidthInPixels(4.0f))
				.midStroke(new Color(204, 204, 204), new LineStrokeInMeters(2.5f, -6).onlyVisibleBelow(DisplayPosition.getZoomFromTileZoomLevel(15)))
				.underStroke(new Color(40, 40, 40), new LineStrokeInMeters(2.5f, -4).minWidthInPixels(2.0f))
				.opacitySameForOverAndUnder(true));
        renderer3D(new Route3DRenderer(Material.Black, org.cymetix.api.data.Color.fromHex("#424235"), 4f, 0.6f, 0f));
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(10, 250));
		pluralName("Rail tracks");
		// Traffic here carries the Opened event, whereas River and Road associate Traffic with no
		// events.
		associateWith(Traffic.class).add(Opened.class);
		associateWith(Route.class);
		associateWith(Track.class).add(Established.class).add(Built.class);
		associateWith(Track.class).add(Retired.class).add(Destroyed.class).add(Abandoned.class);
		// Route is set as the allowed location relationship class as well as being associated
		// above.
		setAllowedLocationRelationshipClass(Route.class);
	}
}
