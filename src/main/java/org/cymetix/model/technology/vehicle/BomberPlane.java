/*
 * Defines the military bomber object type as one shared instance configured in its private
 * constructor: icon, a UnitsRenderer with no zoom threshold, the duration estimator and plural
 * name, then its relationships and the events they carry. Unlike the troop unit types it sets no
 * colour, no 3D renderer and allows no sub types. It takes Pilot, FirstOfficer and Manufacturer
 * instead of Leader, Soldiers and Inventory. Movement is both associated and set as the allowed
 * location relationship.
 */
package org.cymetix.model.technology.vehicle;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.organization.business.relationship.Manufacturer;
import org.cymetix.model.organization.government.relationship.Governed;
import org.cymetix.model.organization.military.event.Battle;
import org.cymetix.model.organization.military.relationship.Engagements;
import org.cymetix.model.organization.military.relationship.Units;
import org.cymetix.model.organization.military.relationship.UnitsRenderer;
import org.cymetix.model.technology.vehicle.event.Built;
import org.cymetix.model.technology.vehicle.event.Captured;
import org.cymetix.model.technology.vehicle.event.Destroyed;
import org.cymetix.model.technology.vehicle.event.Disbanded;
import org.cymetix.model.technology.vehicle.relationship.FirstOfficer;
import org.cymetix.model.technology.vehicle.relationship.Pilot;
import org.cymetix.model.world.location.relationship.Movement;

/**
 * Military bomber type, configured like FighterPlane: owned through Units and tied to a
 * Manufacturer.
 */
public class BomberPlane extends RRObjectType
	{
	/**
	 * Created at class initialization; the private constructor keeps it the only instance.
	 */
	public final static BomberPlane TYPE = new BomberPlane();
	
	private BomberPlane()
		{
		description("A military bomber aircraft.");
		
		icon(Source.getIcon("/org/cymetix/model/technology/vehicle/BomberPlane.png"));
		
		// No zoomThreshold is set here, unlike the troop unit types.
		renderer(new UnitsRenderer());
		
		setDurationEstimator(new StateTimelineDurationEstimator.NameDataEstimator(1, 2));
		
		pluralName("Bomber Planes");
		
		//associated classes
		associateWith(Movement.class);
		associateWith(Governed.class);
		associateWith(Pilot.class);
		associateWith(FirstOfficer.class);
		// Built is carried on the Manufacturer relationship, as in the civilian plane types.
		associateWith(Manufacturer.class).add(Built.class);
		// Units carries Disbanded, Captured and Destroyed. Unlike the troop types, there is no
		// separate Organized call.
		associateWith(Units.class).add(Disbanded.class).add(Captured.class).add(Destroyed.class);
		// Battles reach a bomber through Engagements, as for the troop unit types.
		associateWith(Engagements.class).add(Battle.class);
		
		//other types
		setAllowedLocationRelationshipClass(Movement.class);
		// The owner relationship is Units, the same one that carries the events above.
		setAllowedOwnerRelationshipClass(Units.class);
		}
	}
