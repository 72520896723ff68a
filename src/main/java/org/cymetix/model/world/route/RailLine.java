/*
 * Defines the rail line object type as one shared instance configured entirely in the private
 * constructor: description and icon, a three-layer 2D route renderer, a 3D route renderer, a
 * duration estimator, the plural name, then the relationship classes with the event classes
 * chained onto each. Route is both associated and set as the allowed location relationship class.
 * Apart from text, icon and plural name, the settings match RailTracks call for call, so a change
 * made here does not reach that type.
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
 * A rail line.
 */
public class RailLine extends RRObjectType {

	/**
	 * Built during class initialization; because the constructor is private, other code reaches
	 * this type only through TYPE.
	 */
	public static final RailLine TYPE = new RailLine();

    private RailLine() {
    	super();
		description("A rail line.");
		icon(Source.getIcon("/org/cymetix/model/world/route/RailLine.png"));
		// Color here is java.awt.Color for the 2D strokes; the 3D color below is written in full
		// as org.cymetix.api.data.Color because the short name is already taken.
		renderer(new RouteRenderer()
				.overStroke(new Color(40, 40, 40), new LineStrokeInMeters(2.5f, 0).dashed(new float[]{1.0f, 5.0f}, 0f).minWidthInPixels(4.0f))
				.midStroke(new Color(204, 204, 204), new LineStrokeInMeters(2.5f, -6).onlyVisibleBelow(DisplayPosition.getZoomFromTileZoomLevel(15)))
				.underStroke(new Color(40, 40, 40), new LineStrokeInMeters(2.5f, -4).minWidthInPixels(2.0f))
				.opacitySameForOverAndUnder(true));
        renderer3D(new Route3DRenderer(Material.Black, org.cymetix.api.data.Color.fromHex("#424235"), 4f, 0.6f, 0f));
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(10, 250));
		pluralName("Rail lines");
		associateWith(Traffic.class).add(Opened.class);
		associateWith(Route.class);
		// Track goes through associateWith twice, each call with its own event chain: Established
		// and Built here, then Retired, Destroyed and Abandoned on the next line.
		associateWith(Track.class).add(Established.class).add(Built.class);
		associateWith(Track.class).add(Retired.class).add(Destroyed.class).add(Abandoned.class);
		setAllowedLocationRelationshipClass(Route.class);
	}
}
