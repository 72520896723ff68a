/*
 * Defines the car object type as one shared instance, configured once by the private constructor
 * that class initialization runs to build TYPE. It pairs the civilian Owner relationship, which
 * also carries the Retired and Destroyed events, with Driver and Passengers, a Manufacturer
 * carrying Built, and Movement as its location relationship.
 */
package org.cymetix.model.technology.vehicle;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.organization.business.relationship.Manufacturer;
import org.cymetix.model.organization.military.relationship.UnitsRenderer;
import org.cymetix.model.technology.vehicle.event.Built;
import org.cymetix.model.technology.vehicle.event.Destroyed;
import org.cymetix.model.technology.vehicle.event.Retired;
import org.cymetix.model.technology.vehicle.relationship.Driver;
import org.cymetix.model.technology.vehicle.relationship.Passengers;
import org.cymetix.model.world.location.relationship.Movement;

/**
 * Car type, configured like Truck. The private constructor makes TYPE the only Car instance.
 */
public class Car extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes
{
	public static final Car TYPE = new Car();

	private Car()
	{
		description("A car.");
		icon(Source.getIcon("/org/cymetix/model/technology/vehicle/Car.png"));
		
		// Same threshold as Truck, derived from tile zoom level 15.
		renderer(new UnitsRenderer()
			.zoomThreshold(DisplayPosition.getZoomFromTileZoomLevel(15)));
		
		setDurationEstimator(new StateTimelineDurationEstimator.NameDataEstimator(1, 2));
		
		pluralName("Cars");
		
		// Driver and Passengers take no events.
		associateWith(Driver.class);
		associateWith(Passengers.class);
		associateWith(Manufacturer.class).add(Built.class);
		associateWith(Owner.class).add(Retired.class).add(Destroyed.class);
		
		// Movement is only set as the allowed location class here; unlike the plane types, Car
		// makes no associateWith(Movement.class) call.
		setAllowedLocationRelationshipClass(Movement.class);
		setAllowedOwnerRelationshipClass(Owner.class);
	}
 }
