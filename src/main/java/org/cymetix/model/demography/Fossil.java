/*
 * Defines the single object type for physical fossils, with an icon, plural name, an unbounded
 * duration estimator and the person renderer. It associates Fossilization, Physique and Movement
 * without event classes, and Movement is the allowed location relationship.
 */
package org.cymetix.model.demography;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.demography.physique.Fossilization;
import org.cymetix.model.demography.physique.Physique;
import org.cymetix.model.world.location.relationship.Movement;

/**
 * A physical fossil containing the fossilized remains of one or more animals, plants, or other organisms.
 */
public class Fossil extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {

	public static final Fossil TYPE = new Fossil();

	private Fossil() {
		description("A physical fossil containing the fossilized remains of one or more animals, plants, or other organisms.");

		icon(Source.getIcon("/org/cymetix/model/demography/Fossil.png"));

		pluralName("Fossils");

		// Animal, Hominid and Person use a SimpleDateEstimator with a number here, where fossils
		// use an unbounded one.
		setDurationEstimator(new StateTimelineDurationEstimator.UnboundedDateEstimator());

		renderer(new PersonRenderer());

		associateWith(Fossilization.class);
		associateWith(Physique.class);
		associateWith(Movement.class);

		setAllowedLocationRelationshipClass(Movement.class);
	}
}
