/*
 * Defines the crane object type as one shared instance, set up the same way as ConstructionVehicle
 * apart from the description, icon path and plural name: Driver, Movement, Manufacturer with
 * Built, and Owner with Retired and Destroyed, with Movement as location and Owner as owner
 * relationship.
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
import org.cymetix.model.technology.vehicle.relationship.Driver;
import org.cymetix.model.world.location.relationship.Movement;

public class Crane extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes
	{
	public final static Crane TYPE = new Crane();
	
	private Crane()
		{
		description("A fixed or mobile crane for lifting large objects onto a height.");
		
		icon(Source.getIcon("/org/cymetix/model/technology/vehicle/Crane.png"));
		
		renderer(new UnitsRenderer());
		
		setDurationEstimator(new StateTimelineDurationEstimator.NameDataEstimator(1, 2));
		
		pluralName("Cranes");
		
		//associated classes
		associateWith(Driver.class);
		associateWith(Movement.class);
		// Each .add chains an event class onto the object returned by associateWith for that
		// relationship, so Built goes with Manufacturer and the two end-of-life events go with
		// Owner.
		associateWith(Manufacturer.class).add(Built.class);
		associateWith(Owner.class).add(Retired.class).add(Destroyed.class);
		
		//other types
		setAllowedLocationRelationshipClass(Movement.class);
		setAllowedOwnerRelationshipClass(Owner.class);
		}
	}
