/*
 * Defines the single object type for people: description, icon, plural name, a duration estimator,
 * 2D and 3D renderers, and the widest set of relationship associations among these types, each
 * with the events that belong to it. Unlike Animal and Hominid it does not allow subtypes and has
 * no Fossilization association. Movement is the allowed location relationship.
 */
package org.cymetix.model.demography;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render3d.Movement3DRenderer;
import org.cymetix.manager.display.render3d.Renderer3D;
import org.cymetix.model.demography.belief.Belief;
import org.cymetix.model.demography.belief.Executed;
import org.cymetix.model.demography.belief.Freed;
import org.cymetix.model.demography.belief.Imprisioned;
import org.cymetix.model.demography.belief.Murdered;
import org.cymetix.model.demography.belief.Said;
import org.cymetix.model.demography.desire.Desire;
import org.cymetix.model.demography.education.Awarded;
import org.cymetix.model.demography.education.Education;
import org.cymetix.model.demography.family.Birth;
import org.cymetix.model.demography.family.Death;
import org.cymetix.model.demography.family.Divorced;
import org.cymetix.model.demography.family.Family;
import org.cymetix.model.demography.family.Married;
import org.cymetix.model.demography.family.Widowed;
import org.cymetix.model.demography.health.BecomeIll;
import org.cymetix.model.demography.health.BecomeWell;
import org.cymetix.model.demography.health.Health;
import org.cymetix.model.demography.labor.Assassinated;
import org.cymetix.model.demography.labor.BeginReign;
import org.cymetix.model.demography.labor.BeginTerm;
import org.cymetix.model.demography.labor.Employment;
import org.cymetix.model.demography.labor.FinishReign;
import org.cymetix.model.demography.labor.FinishTerm;
import org.cymetix.model.demography.physique.Physique;
import org.cymetix.model.world.location.relationship.Movement;

/**
 * A type of object that represents a person.
 */
public class Person extends RRObjectType {

	/**
	 * InventoryHandler accepts a carrier only when its type is this exact instance, compared by
	 * identity.
	 */
	public static final Person TYPE = new Person();

	private Person() {
		description("A type of object that represents a person.");

		icon(Source.getIcon("/org/cymetix/model/demography/Person.png"));

		pluralName("People");

		setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(40));

		renderer(new PersonRenderer());

		// People appear in 3D with no icon and a label instead, where Animal uses a subtype icon.
		renderer3D(new Movement3DRenderer()
				.icon(Renderer3D.IconStrategy.NONE)
				.label(14, -1));

		associateWith(Physique.class)
				.add(Birth.class)
				.add(Murdered.class)
				.add(Executed.class)
				.add(Death.class);
		associateWith(Movement.class);
		// PickedUp and PutDown belong with people because InventoryHandler only builds Inventory
		// intervals for a carrier of this type.
		associateWith(Inventory.class)
				.add(PickedUp.class)
				.add(PutDown.class);
		associateWith(Education.class)
				.add(Awarded.class);
		associateWith(Desire.class);
		// Family gathers the events for marriage, divorce and widowhood.
		associateWith(Family.class)
				.add(Married.class)
				.add(Divorced.class)
				.add(Widowed.class);
		associateWith(Belief.class)
				.add(Said.class)
				.add(Imprisioned.class)
				.add(Freed.class);
		// Employment gathers the reign and term start and end events together with Assassinated.
		associateWith(Employment.class)
				.add(BeginReign.class)
				.add(FinishReign.class)
				.add(BeginTerm.class)
				.add(FinishTerm.class)
				.add(Assassinated.class);
		// Health carries illness and recovery events, as in Animal.
		associateWith(Health.class)
				.add(BecomeIll.class)
				.add(BecomeWell.class);

		setAllowedLocationRelationshipClass(Movement.class);
	}
}
