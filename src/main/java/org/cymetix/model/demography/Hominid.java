/*
 * Defines the single object type for hominids other than modern humans, with subtypes allowed. It
 * shares Person's icon, renderer and duration estimator, and also associates Fossilization.
 * Physique carries birth, violent death and death events, and Movement is the allowed location
 * relationship.
 */
package org.cymetix.model.demography;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.demography.belief.Belief;
import org.cymetix.model.demography.belief.Executed;
import org.cymetix.model.demography.belief.Murdered;
import org.cymetix.model.demography.family.Birth;
import org.cymetix.model.demography.family.Death;
import org.cymetix.model.demography.family.Family;
import org.cymetix.model.demography.health.Health;
import org.cymetix.model.demography.physique.Fossilization;
import org.cymetix.model.demography.physique.Physique;
import org.cymetix.model.world.location.relationship.Movement;

/**
 * A type of object that represents a hominid other than Homo Sapiens Sapiens.
 */
public class Hominid extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {

	public static final Hominid TYPE = new Hominid();

	private Hominid() {
		description("A type of object that represents a hominid other than Homo Sapiens Sapiens.");

		// Reuses the Person icon rather than one of its own.
		icon(Source.getIcon("/org/cymetix/model/demography/Person.png"));

		pluralName("Hominids");

		setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(40));

		renderer(new PersonRenderer());

		associateWith(Fossilization.class);
		// These are the same four Physique events that Person uses.
		associateWith(Physique.class)
				.add(Birth.class)
				.add(Murdered.class)
				.add(Executed.class)
				.add(Death.class);
		associateWith(Movement.class);
		associateWith(Family.class);
		associateWith(Belief.class);
		// Health is associated with no events, where Person and Animal attach BecomeIll and
		// BecomeWell.
		associateWith(Health.class);

		setAllowedLocationRelationshipClass(Movement.class);
	}
}
