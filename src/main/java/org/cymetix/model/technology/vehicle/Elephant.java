/*
 * Defines the elephant cavalry unit as a military object type held in one shared instance. Unlike
 * the civil vehicle types it has no Manufacturer or Owner association. Instead it associates with
 * Governed, Leader, Soldiers, Units and Engagements, and Units is also set as its owner
 * relationship, with Movement as its location relationship. It does not implement
 * TypeThatAllowsSubTypes.
 */
package org.cymetix.model.technology.vehicle;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.organization.government.relationship.Governed;
import org.cymetix.model.organization.military.event.Battle;
import org.cymetix.model.organization.military.relationship.Engagements;
import org.cymetix.model.organization.military.relationship.Leader;
import org.cymetix.model.organization.military.relationship.Soldiers;
import org.cymetix.model.organization.military.relationship.Units;
import org.cymetix.model.organization.military.relationship.UnitsRenderer;
import org.cymetix.model.technology.vehicle.event.Captured;
import org.cymetix.model.technology.vehicle.event.Destroyed;
import org.cymetix.model.technology.vehicle.event.Disbanded;
import org.cymetix.model.technology.vehicle.event.Organized;
import org.cymetix.model.world.location.relationship.Movement;

public class Elephant extends RRObjectType
	{
	public final static Elephant TYPE = new Elephant();
	
	private Elephant()
		{
		description("An elephant cavalry unit.");
		
		icon(Source.getIcon("/org/cymetix/model/technology/vehicle/Elephant.png"));
		
		renderer(new UnitsRenderer());
		
		setDurationEstimator(new StateTimelineDurationEstimator.NameDataEstimator(1, 2));
		
		pluralName("Elephant units");
		
		//associated classes
		associateWith(Movement.class);
		associateWith(Governed.class);
		associateWith(Leader.class);
		associateWith(Soldiers.class);
		associateWith(Units.class).add(Organized.class);
		// Units is passed to associateWith a second time; the first call chains Organized, and
		// this one chains Disbanded, Captured and Destroyed.
		associateWith(Units.class).add(Disbanded.class).add(Captured.class).add(Destroyed.class);
		associateWith(Engagements.class).add(Battle.class);
		
		//other types
		setAllowedLocationRelationshipClass(Movement.class);
		setAllowedOwnerRelationshipClass(Units.class);
		}
	}
