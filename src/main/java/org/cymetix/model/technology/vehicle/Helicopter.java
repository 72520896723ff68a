/*
 * Defines the helicopter object type as one shared instance, set up like the passenger plane with
 * Pilot, Passengers, Manufacturer with Built, and Owner with Retired and Destroyed. Its display
 * setup (description, icon, 2D units renderer, duration estimator and plural name) runs in the
 * private constructor when the class initializes.
 */
package org.cymetix.model.technology.vehicle;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.organization.business.relationship.Manufacturer;
import org.cymetix.model.organization.military.relationship.UnitsRenderer;
import org.cymetix.model.technology.vehicle.event.Built;
import org.cymetix.model.technology.vehicle.event.Destroyed;
import org.cymetix.model.technology.vehicle.event.Retired;
import org.cymetix.model.technology.vehicle.relationship.Passengers;
import org.cymetix.model.technology.vehicle.relationship.Pilot;
import org.cymetix.model.world.location.relationship.Movement;

public class Helicopter extends RRObjectType
	{
	public final static Helicopter TYPE = new Helicopter();
	
	private Helicopter()
		{
		description("A helicopter.");
		
		icon(Source.getIcon("/org/cymetix/model/technology/vehicle/Helicopter.png"));
		
		renderer(new UnitsRenderer());
		
		setDurationEstimator(new StateTimelineDurationEstimator.NameDataEstimator(1, 2));
		
		pluralName("Helicopters");

		// associated classes
		associateWith(Pilot.class);
		associateWith(Passengers.class);
		associateWith(Manufacturer.class).add(Built.class);
		// Owner carries the retirement and destruction events, and the same Owner class is set as
		// the allowed owner relationship below.
		associateWith(Owner.class).add(Retired.class).add(Destroyed.class);
		
		//other types
		setAllowedLocationRelationshipClass(Movement.class);
		setAllowedOwnerRelationshipClass(Owner.class);
		}
	}
