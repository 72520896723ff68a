/*
 * Defines the military field headquarters object type as one shared instance, configured like the
 * elephant unit with the same associations and with Units as owner and Movement as location
 * relationship. It differs by also setting a 3D renderer alongside the 2D units renderer.
 */
package org.cymetix.model.technology.vehicle;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render3d.Movement3DRenderer;
import org.cymetix.manager.display.render3d.Renderer3D;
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

public class FieldHeadquarters extends RRObjectType
	{	
	public final static FieldHeadquarters TYPE = new FieldHeadquarters();
	
	private FieldHeadquarters()
		{
		description("An military field headquarters.");
		
		icon(Source.getIcon("/org/cymetix/model/technology/vehicle/FieldHeadquarters.png"));
		
		renderer(new UnitsRenderer());
		// The 3D renderer is a Movement3DRenderer with the DYNACOLOR icon strategy; 11, -1 and the
		// iconFade arguments are passed as given, and 11 is the same tile zoom level the infantry
		// types give their 2D zoom threshold.
		renderer3D(new Movement3DRenderer().icon(Renderer3D.IconStrategy.DYNACOLOR, 11, -1).iconFade(-1, -1));
		
		setDurationEstimator(new StateTimelineDurationEstimator.NameDataEstimator(1, 2));
		
		pluralName("Field Headquarters");
		
		//associated classes
		associateWith(Movement.class);
		associateWith(Governed.class);
		associateWith(Leader.class);
		associateWith(Soldiers.class);
		associateWith(Units.class).add(Organized.class);
		// As with Organized above, these events are chained onto their own separate
		// associateWith(Units.class) call.
		associateWith(Units.class).add(Disbanded.class).add(Captured.class).add(Destroyed.class);
		associateWith(Engagements.class).add(Battle.class);
		
		//other types
		setAllowedLocationRelationshipClass(Movement.class);
		setAllowedOwnerRelationshipClass(Units.class);
		}
	}
