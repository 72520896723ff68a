/*
 * Defines the Armor object type as one shared instance. Its private constructor fixes the
 * description, icon, color, renderers, duration estimator and plural name, then the relationships
 * with their events and the allowed location and owner relationships. Every setting is made
 * through inherited configuration calls in that single constructor.
 */
package org.cymetix.model.technology.vehicle;

import org.cymetix.api.data.Color;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render3d.Movement3DRenderer;
import org.cymetix.manager.display.render3d.Renderer3D;
import org.cymetix.model.demography.Inventory;
import org.cymetix.model.organization.government.relationship.Governed;
import org.cymetix.model.organization.military.event.Battle;
import org.cymetix.model.organization.military.event.Surrendered;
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

/**
 * Armored unit type, configured like MechanizedInfantry: it associates with Units directly and does
 * not allow sub types.
 */
public class Armor extends RRObjectType
	{
	/**
	 * The only instance, made when the class loads.
	 */
	public final static Armor TYPE = new Armor();
	
	private Armor()
		{
		description("An armored unit.");
		
		icon(Source.getIcon("/org/cymetix/model/technology/vehicle/Armor.png"));
		
		color(Color.black);
		
		// The zoom threshold comes from tile level 11; the 3D icon below passes 11 as well.
		renderer(new UnitsRenderer().zoomThreshold(DisplayPosition.getZoomFromTileZoomLevel(11)));
		renderer3D(new Movement3DRenderer().icon(Renderer3D.IconStrategy.DYNACOLOR, 11, -1).iconFade(-1, -1));
		
		setDurationEstimator(new StateTimelineDurationEstimator.NameDataEstimator(1, 2));
		
		// The plural keeps the word Armor unchanged.
		pluralName("Armor");
		
		//associated classes
		associateWith(Movement.class);
		// Governed, Leader and Soldiers are associated without any event classes.
		associateWith(Governed.class);
		associateWith(Leader.class);
		associateWith(Soldiers.class);
		// Inventory is associated here as in Infantry, but not in Marines.
		associateWith(Inventory.class);
		associateWith(Units.class).add(Organized.class);
		// Surrendered sits with Captured among these events, while Organized is kept in the call
		// above.
		associateWith(Units.class).add(Disbanded.class).add(Captured.class).add(Surrendered.class).add(Destroyed.class);
		// Battle is the only event added for Engagements.
		associateWith(Engagements.class).add(Battle.class);
		
		//other types
		setAllowedLocationRelationshipClass(Movement.class);
		// Ownership goes through Units, the same relationship that carries both event calls above.
		setAllowedOwnerRelationshipClass(Units.class);
		}
	}
