/*
 * Defines the TreeLine object type, owned and placed along a Route, and its Layout engine. Layout
 * turns the route's path into evenly spaced tree positions for the TreeRenderer.
 */
package org.cymetix.model.world.planet;

import java.util.ArrayList;
import java.util.stream.Stream;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Path;
import org.cymetix.api.data.Projection;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.api.relationship.AggregateLayoutEngine;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render3d.Tree3DRenderer;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.world.planet.event.Clearcut;
import org.cymetix.model.world.planet.event.Planted;
import org.cymetix.model.world.route.relationship.Route;
import org.cymetix.model.world.route.relationship.RouteData;

/**
 * TreeLine
 * 
 */
public class TreeLine extends RRObjectType {

	public static final TreeLine TYPE = new TreeLine();

	private TreeLine() {

		description("A line of trees, nicely spaced.");
		icon(Source.getIcon("/org/cymetix/model/world/planet/TreeLine.png"));
		renderer(new TreeRenderer(new Layout()));
		renderer3D(new Tree3DRenderer().treeLodDistanceMeters(10000));
		setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(50, 100));

		pluralName("Lines of trees");

		associateWith(Owner.class);

		associateWith(Route.class).add(Planted.class).add(Clearcut.class);

		setAllowedLocationRelationshipClass(Route.class);

	}

	public static class Layout implements AggregateLayoutEngine<RouteData> {

		@Override
		public Stream<AggregateLayoutEngine.Layout<RouteData>> layout(Location location) {
			// The cast assumes the Location is RouteData; any other Location type throws
			// ClassCastException.
			Path path = ((RouteData)location).route();
			final double SPACING = 16.8; // METERS (+/-)
			ArrayList<AggregateLayoutEngine.Layout<RouteData>> list = new ArrayList<>();
			// Each consecutive coordinate pair forms one segment, so a path with fewer than two
			// coordinates yields an empty stream.
			for (int i=0; i<path.getNumberOfCoordinates()-1; i++) {
				Coordinate c0 = path.getCoordinate(i);
				Coordinate c1 = path.getCoordinate(i+1);
				double dist = Projection.Mercator.getDistanceInM(c0, c1);
				// Spacing restarts at j=0 on every segment and is not carried across vertices. For
				// a 40 m segment, j takes the values 0, 16.8 and 33.6, giving three trees. A
				// segment's end is emitted only as the next segment's start, so the path's last
				// coordinate never gets a tree. A zero-length segment emits nothing and never
				// divides by dist.
				for (double j=0; j<dist; j+=SPACING) {
					// Latitude and longitude are interpolated linearly while distance is measured
					// in Mercator, so the spacing is only approximate.
					Coordinate c = new Coordinate(
						(1-j/dist)*c0.latitude + (0+j/dist)*c1.latitude,
						(1-j/dist)*c0.longitude + (0+j/dist)*c1.longitude
					);
					list.add(new AggregateLayoutEngine.Layout<>(null, c, 0));
				}
			}
			return list.stream();
		}

	}

}
