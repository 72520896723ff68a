/*
 * Defines the Tree object type, a single shared TYPE for one tree placed by a Location
 * relationship, associated with Owner and changed by Planted, Fell and Clearcut events.
 */
package org.cymetix.model.world.planet;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render3d.Tree3DRenderer;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.world.location.relationship.Location;
import org.cymetix.model.world.planet.event.Clearcut;
import org.cymetix.model.world.planet.event.Fell;
import org.cymetix.model.world.planet.event.Planted;

/**
 * Tree
 * 
 */
public class Tree extends RRObjectType {

	public static final Tree TYPE = new Tree();

	private Tree() {

		description("A single tree.");
		icon(Source.getIcon("/org/cymetix/model/world/planet/Tree.png"));
		// TreeRenderer is built here without a layout engine, while TreeLine passes one to spread
		// many trees along a route.
		renderer(new TreeRenderer());
		// The 3D level-of-detail distance is 2000 m, against 10000 m for TreeLine.
		renderer3D(new Tree3DRenderer().treeLodDistanceMeters(2000));
		setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(50, 100));

		pluralName("Trees");

		associateWith(Owner.class);

		associateWith(Location.class).add(Planted.class).add(Fell.class).add(Clearcut.class);

		setAllowedLocationRelationshipClass(Location.class);

	}

}
