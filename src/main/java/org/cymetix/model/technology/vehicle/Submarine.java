/*
 * Submarine builds one type descriptor for submarines through a private constructor, exposed as
 * TYPE. It follows the same sequence of RRObjectType calls as Ship and registers identical
 * relationship and event lists. It differs from Ship in three ways: its description and plural
 * name, a UnitsRenderer in place of a MovementRenderer for 2D drawing, and an extra call that sets
 * the allowed owner relationship class. The 3D renderer is configured exactly as Ship's, including
 * the "ShipWreck.png" condition string, so submarines use the same wreck file name as ships.
 */
package org.cymetix.model.technology.vehicle;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render3d.Movement3DRenderer;
import org.cymetix.manager.display.render3d.Renderer3D;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.organization.business.event.Sold;
import org.cymetix.model.organization.business.relationship.Manufacturer;
import org.cymetix.model.organization.military.event.Battle;
import org.cymetix.model.organization.military.event.Surrendered;
import org.cymetix.model.organization.military.relationship.Engagements;
import org.cymetix.model.organization.military.relationship.UnitsRenderer;
import org.cymetix.model.organization.military.relationship.Vessels;
import org.cymetix.model.technology.vehicle.event.Abandoned;
import org.cymetix.model.technology.vehicle.event.Boarded;
import org.cymetix.model.technology.vehicle.event.BrokenDown;
import org.cymetix.model.technology.vehicle.event.Built;
import org.cymetix.model.technology.vehicle.event.Capsized;
import org.cymetix.model.technology.vehicle.event.Captured;
import org.cymetix.model.technology.vehicle.event.Chartered;
import org.cymetix.model.technology.vehicle.event.Christened;
import org.cymetix.model.technology.vehicle.event.Collision;
import org.cymetix.model.technology.vehicle.event.Commissioned;
import org.cymetix.model.technology.vehicle.event.Decommissioned;
import org.cymetix.model.technology.vehicle.event.Destroyed;
import org.cymetix.model.technology.vehicle.event.DryDocked;
import org.cymetix.model.technology.vehicle.event.Explosion;
import org.cymetix.model.technology.vehicle.event.Fire;
import org.cymetix.model.technology.vehicle.event.IllnessOnboard;
import org.cymetix.model.technology.vehicle.event.KeelLaid;
import org.cymetix.model.technology.vehicle.event.Launched;
import org.cymetix.model.technology.vehicle.event.Modernized;
import org.cymetix.model.technology.vehicle.event.Mutiny;
import org.cymetix.model.technology.vehicle.event.Raised;
import org.cymetix.model.technology.vehicle.event.RanAground;
import org.cymetix.model.technology.vehicle.event.Recommissioned;
import org.cymetix.model.technology.vehicle.event.Refit;
import org.cymetix.model.technology.vehicle.event.Repaired;
import org.cymetix.model.technology.vehicle.event.Retired;
import org.cymetix.model.technology.vehicle.event.Scuttled;
import org.cymetix.model.technology.vehicle.event.Sunk;
import org.cymetix.model.technology.vehicle.event.Torpedoed;
import org.cymetix.model.technology.vehicle.event.Vanished;
import org.cymetix.model.technology.vehicle.event.WreckDiscovered;
import org.cymetix.model.technology.vehicle.event.Wrecked;
import org.cymetix.model.technology.vehicle.relationship.Captain;
import org.cymetix.model.technology.vehicle.relationship.Cargo;
import org.cymetix.model.technology.vehicle.relationship.Crew;
import org.cymetix.model.technology.vehicle.relationship.FirstOfficer;
import org.cymetix.model.technology.vehicle.relationship.FlagNation;
import org.cymetix.model.technology.vehicle.relationship.HomePort;
import org.cymetix.model.technology.vehicle.relationship.Passengers;
import org.cymetix.model.world.location.relationship.Movement;
import org.cymetix.model.world.structure.event.Damaged;
import org.cymetix.model.world.structure.relationship.Structure;

public class Submarine extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes
{
	/**
	 * TYPE is the only instance, since the constructor below is private and no other instance is
	 * created in the class.
	 */
	public static final Submarine TYPE = new Submarine();

	/**
	 * Runs once during class initialization; every associateWith and setter call applies to the
	 * single TYPE instance.
	 */
	private Submarine()
	{
		description("A submarine unit.");
		icon(Source.getIcon("/org/cymetix/model/technology/vehicle/Submarine.png"));
		
		// No zoom threshold is set on this UnitsRenderer, unlike Ship's MovementRenderer at 0.001
		// and the land vehicles' renderers, which use tile zoom levels 13 or 15.
		renderer(new UnitsRenderer());
		// Same SUBTYPE icon arguments, 3 and -1, and the same "ShipWreck.png" condition as Ship;
		// this type has no wreck icon field of its own.
		renderer3D(new Movement3DRenderer()
			.icon(Renderer3D.IconStrategy.SUBTYPE, 3, -1)
			.condition(new Renderer3D.ConditionStrategy("ShipWreck.png")));
		
		// The estimator argument 2 matches Ship, so both sea types share this setting.
		setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(2));
		
		pluralName("Submarines");
		
		associateWith(Vessels.class);

		associateWith(Captain.class);
		associateWith(FirstOfficer.class);
		// Each add attaches an event class to the relationship returned by associateWith; Crew
		// gets IllnessOnboard, Boarded and Mutiny.
		associateWith(Crew.class).add(IllnessOnboard.class).add(Boarded.class).add(Mutiny.class);
		associateWith(Passengers.class);
		// Owner carries the four transfer-style events Chartered, Commissioned, Captured and Sold,
		// and is also the class set as the allowed owner relationship at the end of the
		// constructor.
		associateWith(Owner.class)
			.add(Chartered.class).add(Commissioned.class).add(Captured.class).add(Sold.class);
		associateWith(Cargo.class);
		associateWith(HomePort.class);
		associateWith(FlagNation.class);
		associateWith(Movement.class);
		// Nine event classes hang on Manufacturer, the same nine as for Ship.
		associateWith(Manufacturer.class).add(Repaired.class).add(Decommissioned.class)
			.add(Modernized.class).add(Recommissioned.class).add(DryDocked.class).add(Christened.class)
			.add(KeelLaid.class).add(Launched.class).add(Built.class);
		// Fifteen event classes on Structure, matching Ship's list in the same order.
		associateWith(Structure.class).add(Retired.class).add(Abandoned.class).add(BrokenDown.class)
			.add(RanAground.class).add(Collision.class).add(Sunk.class)
			.add(Wrecked.class).add(WreckDiscovered.class).add(Raised.class)
			.add(Damaged.class).add(Vanished.class).add(Capsized.class)
			.add(Scuttled.class).add(Refit.class).add(Destroyed.class);
		// Engagements carries five events: Torpedoed, Fire, Explosion, Surrendered and Battle.
		associateWith(Engagements.class).add(Torpedoed.class).add(Fire.class).add(Explosion.class)
			.add(Surrendered.class).add(Battle.class);
		
		// Both the location and owner restrictions are set here, whereas Ship sets only the
		// location one.
		setAllowedLocationRelationshipClass(Movement.class);
		setAllowedOwnerRelationshipClass(Owner.class);

	}
 }
