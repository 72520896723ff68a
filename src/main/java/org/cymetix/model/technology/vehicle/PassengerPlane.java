/*
 * Defines the commercial passenger aircraft object type as one shared instance created when the
 * class initializes. Its private constructor sets display data, a 2D units renderer and a duration
 * estimator. It then associates Movement, Pilot, Passengers, Manufacturer with Built, and Owner
 * with Retired and Destroyed, with Movement and Owner as the location and owner relationship
 * classes.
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

public class PassengerPlane extends RRObjectType
	{
	/**
	 * Static final and built by the private constructor, so other classes reach the passenger
	 * plane type only through this one object.
	 */
	public final static PassengerPlane TYPE = new PassengerPlane();
	
	private PassengerPlane()
		{
		description("A commercial passenger aircraft.");
		
		icon(Source.getIcon("/org/cymetix/model/technology/vehicle/PassengerPlane.png"));
		
		renderer(new UnitsRenderer());
		
		setDurationEstimator(new StateTimelineDurationEstimator.NameDataEstimator(1, 2));
		
		pluralName("Passenger Planes");
		
		//associated classes
		associateWith(Movement.class);
		associateWith(Pilot.class);
		associateWith(Passengers.class);
		associateWith(Manufacturer.class).add(Built.class);
		associateWith(Owner.class).add(Retired.class).add(Destroyed.class);
		
		//other types
		setAllowedLocationRelationshipClass(Movement.class);
		setAllowedOwnerRelationshipClass(Owner.class);
		}
	}
