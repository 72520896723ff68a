/*
 * Defines the Storm object type, a single shared TYPE that places storms through Movement
 * relationships rather than territories and allows subtypes.
 */
package org.cymetix.model.world.planet;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.world.location.relationship.Movement;
import org.cymetix.model.world.location.relationship.MovementRenderer;
import org.cymetix.model.world.planet.event.Dissipated;
import org.cymetix.model.world.planet.event.Formed;

/**
 * Storm type
 * 
 */
public class Storm extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {

	public static final Storm TYPE = new Storm();

	private Storm() {

		description("A historically significant storm.");
		icon(Source.getIcon("/org/cymetix/model/world/planet/Storm.png"));

		// A MovementRenderer draws the storm in 2D; no 3D renderer is set.
		renderer(new MovementRenderer().zoomThreshold(1E-2));
		setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(1, 1));

		// Formed and Dissipated are the two events registered on Movement, which is also the only
		// location relationship allowed below.
		associateWith(Movement.class).add(Formed.class).add(Dissipated.class);

		setAllowedLocationRelationshipClass(Movement.class);

	}

}
