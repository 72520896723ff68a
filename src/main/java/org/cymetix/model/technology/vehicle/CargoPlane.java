/*
 * Defines the cargo aircraft object type as one shared instance configured in its private
 * constructor: icon, a UnitsRenderer without zoom threshold, the duration estimator and plural
 * name, then its relationships. Built rides on Manufacturer, and Owner is both the owner
 * relationship class and the carrier of the Retired and Destroyed events. It allows no sub types.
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
import org.cymetix.model.technology.vehicle.relationship.Pilot;
import org.cymetix.model.world.location.relationship.Movement;

/**
 * Cargo aircraft type, configured like PassengerPlane: owned through Owner, so it carries Retired
 * instead of the military unit events. It has a Pilot but no Passengers.
 */
public class CargoPlane extends RRObjectType
	{
	/**
	 * Created at class initialization; no other instance can be made.
	 */
	public final static CargoPlane TYPE = new CargoPlane();
	
	private CargoPlane()
		{
		description("A cargo aircraft.");
		
		icon(Source.getIcon("/org/cymetix/model/technology/vehicle/CargoPlane.png"));
		
		renderer(new UnitsRenderer());
		
		setDurationEstimator(new StateTimelineDurationEstimator.NameDataEstimator(1, 2));
		
		pluralName("Cargo Planes");
		
		//associated classes
		associateWith(Movement.class);
		// Pilot is the only crew relationship; there is no FirstOfficer as on BomberPlane.
		associateWith(Pilot.class);
		associateWith(Manufacturer.class).add(Built.class);
		// Retired and Destroyed are attached to Owner, which is also the owner class set below.
		associateWith(Owner.class).add(Retired.class).add(Destroyed.class);
		
		//other types
		setAllowedLocationRelationshipClass(Movement.class);
		setAllowedOwnerRelationshipClass(Owner.class);
		}
	}
