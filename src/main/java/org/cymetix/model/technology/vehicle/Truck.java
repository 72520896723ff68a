/*
 * Truck builds a single type descriptor for trucks, exposed as TYPE and created by a private
 * constructor. The constructor sets a UnitsRenderer at tile zoom level 15 and the
 * NameDataEstimator with 1 and 2. It associates Driver, Passengers, Manufacturer and Owner, with
 * events only on the last two. It restricts location relationships to Movement and owner
 * relationships to Owner.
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

public class Truck extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes
{
	public static final Truck TYPE = new Truck();

	private Truck()
	{
		description("A truck.");
		icon(Source.getIcon("/org/cymetix/model/technology/vehicle/Truck.png"));
		
		// Tile zoom level 15 matches Wagon; Train uses 13.
		renderer(new UnitsRenderer()
			.zoomThreshold(DisplayPosition.getZoomFromTileZoomLevel(15)));
		
		setDurationEstimator(new StateTimelineDurationEstimator.NameDataEstimator(1, 2));
		
		pluralName("Trucks");
		
		// Driver and Passengers carry no events; Movement is not associated here even though it is
		// set as the allowed location class below.
		associateWith(Driver.class);
		associateWith(Passengers.class);
		associateWith(Manufacturer.class).add(Built.class);
		associateWith(Owner.class).add(Retired.class).add(Destroyed.class);
		
		setAllowedLocationRelationshipClass(Movement.class);
		setAllowedOwnerRelationshipClass(Owner.class);
	}
 }
