/*
 * Defines the Archer object type as one shared instance. Its private constructor sets the
 * description, icon, color, 2D and 3D renderers, duration estimator and plural name, then lists
 * the relationship classes and events the type can take part in. The setup is one fixed sequence
 * of calls to inherited configuration methods and keeps no state of its own.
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
 * Archer unit type, configured like Infantry. Unlike Infantry, Cavalry and Artillery, it does not
 * allow sub types.
 */
public class Archer extends RRObjectType
	{
	/**
	 * Built once when the class loads; the private constructor keeps it the only instance.
	 */
	public final static Archer TYPE = new Archer();
	
	private Archer()
		{
		description("An archer unit.");
		
		icon(Source.getIcon("/org/cymetix/model/technology/vehicle/Archer.png"));
		
		color(Color.black);
		
		// Tile zoom level 11 is converted to display zoom. The 3D icon call below also passes 11;
		// the two values are set independently.
		renderer(new UnitsRenderer().zoomThreshold(DisplayPosition.getZoomFromTileZoomLevel(11)));
		renderer3D(new Movement3DRenderer().icon(Renderer3D.IconStrategy.DYNACOLOR, 11, -1).iconFade(-1, -1));
		
		setDurationEstimator(new StateTimelineDurationEstimator.NameDataEstimator(1, 2));
		
		pluralName("Archers");
		
		//associated classes
		associateWith(Movement.class);
		// Governed, Leader, Soldiers and Inventory are associated without any event classes added
		// to them.
		associateWith(Governed.class);
		associateWith(Leader.class);
		associateWith(Soldiers.class);
		associateWith(Inventory.class);
		// Links through Units.Superior rather than Units itself. Organized goes in this call,
		// apart from the other events.
		associateWithLink(Units.Superior.class).add(Organized.class);
		// Surrendered is included here, alongside Captured, as in MechanizedInfantry.
		associateWithLink(Units.Superior.class).add(Disbanded.class).add(Captured.class).add(Surrendered.class).add(Destroyed.class);
		// Battle is the only event added for Engagements.
		associateWith(Engagements.class).add(Battle.class);
		
		//other types
		setAllowedLocationRelationshipClass(Movement.class);
		// The owner relationship stays Units.class even though the event associations above use
		// Units.Superior.
		setAllowedOwnerRelationshipClass(Units.class);
		}
	}
