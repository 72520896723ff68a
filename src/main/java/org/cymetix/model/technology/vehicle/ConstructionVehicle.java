/*
 * Defines the construction-vehicle object type as one shared instance whose private constructor
 * does all the setup. That setup covers display data (description, icon, plural name, 2D units
 * renderer), a duration estimator, the associated relationship classes with events chained onto
 * some of them, and the location and owner relationship classes. It implements
 * TypeThatAllowsSubTypes, as Crane, Infantry, Locomotive and Railcar also do.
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

public class ConstructionVehicle extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes
	{
	/**
	 * Built by the private constructor during class initialization, so the setup calls run once,
	 * when the class is initialized.
	 */
	public final static ConstructionVehicle TYPE = new ConstructionVehicle();
	
	private ConstructionVehicle()
		{
		description("A construction vehicle for digging or hauling.");
		
		icon(Source.getIcon("/org/cymetix/model/technology/vehicle/ConstructionVehicle.png"));
		
		renderer(new UnitsRenderer());
		
		setDurationEstimator(new StateTimelineDurationEstimator.NameDataEstimator(1, 2));
		
		pluralName("Construction Vehicles");
		
		//associated classes
		associateWith(Driver.class);
		associateWith(Movement.class);
		associateWith(Manufacturer.class).add(Built.class);
		associateWith(Owner.class).add(Retired.class).add(Destroyed.class);
		
		//other types
		setAllowedLocationRelationshipClass(Movement.class);
		setAllowedOwnerRelationshipClass(Owner.class);
		}
	}
