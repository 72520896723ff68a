/*
 * Defines the single object type for individual animals: its description, icon, plural name,
 * duration estimator, 2D and 3D renderers, and the relationship classes animals can hold, some
 * with their own event classes. Movement is both associated and set as the allowed location
 * relationship, and subtypes are permitted.
 */
package org.cymetix.model.demography;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render3d.Movement3DRenderer;
import org.cymetix.manager.display.render3d.Renderer3D;
import org.cymetix.model.demography.family.Birth;
import org.cymetix.model.demography.family.Death;
import org.cymetix.model.demography.family.Family;
import org.cymetix.model.demography.health.BecomeIll;
import org.cymetix.model.demography.health.BecomeWell;
import org.cymetix.model.demography.health.Health;
import org.cymetix.model.demography.physique.Fossilization;
import org.cymetix.model.demography.physique.Physique;
import org.cymetix.model.world.location.relationship.Movement;

/**
 * An individual animal of historical significance.
 */
public class Animal extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {

	/**
	 * The only instance, built once when the class initializes, since the constructor is private.
	 */
	public static final Animal TYPE = new Animal();

	private Animal() {
		description("An individual animal of historical significance.");

		icon(Source.getIcon("/org/cymetix/model/demography/Animal.png"));

		pluralName("Animals");

		setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(10));

		renderer(new PersonRenderer()
				.zoomThreshold(5.235987755982988e-07));

		// The 3D icon is chosen by subtype, where Person shows a label and no icon.
		renderer3D(new Movement3DRenderer()
				.icon(Renderer3D.IconStrategy.SUBTYPE, 17, -1));

		associateWith(Fossilization.class);
		// Birth and Death are attached to Physique, and BecomeIll and BecomeWell to Health, whose
		// association in Hominid carries no events.
		associateWith(Physique.class)
				.add(Birth.class)
				.add(Death.class);
		associateWith(Movement.class);
		associateWith(Family.class);
		associateWith(Health.class)
				.add(BecomeIll.class)
				.add(BecomeWell.class);

		setAllowedLocationRelationshipClass(Movement.class);
	}
}
