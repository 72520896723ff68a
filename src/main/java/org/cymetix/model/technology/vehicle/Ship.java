/*
 * Ship builds one type descriptor for ocean-going ships, created once by a private constructor and
 * exposed through TYPE. The constructor makes a fixed series of calls inherited from RRObjectType.
 * It sets the text and icon, a 2D and a 3D renderer, a duration estimator and a plural name. It
 * then lists the relationship classes the type takes part in, each followed by the event classes
 * chained onto it with add. It ends by limiting location relationships to Movement. Submarine's
 * constructor repeats the same association lists line for line, so an event added here does not
 * reach submarines unless it is added there too.
 */
package org.cymetix.model.technology.vehicle;

import java.awt.image.BufferedImage;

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
import org.cymetix.model.world.location.relationship.MovementRenderer;
import org.cymetix.model.world.structure.event.Damaged;
import org.cymetix.model.world.structure.relationship.Structure;

public class Ship extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes
{
	/**
	 * Java runs static initializers in text order, so TYPE is constructed before ShipWreckIcon is
	 * loaded; code in the constructor that read ShipWreckIcon would see null.
	 */
	public static final Ship TYPE = new Ship();
	/**
	 * Wreck icon kept apart from the type's own icon; its file name is the same "ShipWreck.png"
	 * string that the 3D condition strategy below is given.
	 */
	public static final BufferedImage ShipWreckIcon = Source.getIcon("/org/cymetix/model/technology/vehicle/ShipWreck.png");

	/**
	 * Private, so TYPE is the only Ship instance and every registration below runs exactly once,
	 * during class initialization.
	 */
	private Ship()
	{
		description("An ocean-going ship.");
		icon(Source.getIcon("/org/cymetix/model/technology/vehicle/Ship.png"));
		
		// 2D drawing goes through a MovementRenderer with a zoom threshold of 0.001, whereas
		// Submarine uses a UnitsRenderer with no threshold set.
		renderer(new MovementRenderer()
			.zoomThreshold(0.001));
		// The 3D icon is chosen by the SUBTYPE strategy with the arguments 3 and -1, plus a
		// condition strategy keyed on the wreck icon's file name.
		renderer3D(new Movement3DRenderer()
			.icon(Renderer3D.IconStrategy.SUBTYPE, 3, -1)
			.condition(new Renderer3D.ConditionStrategy("ShipWreck.png")));
		
		// Ship and Submarine both use SimpleDateEstimator with 2; the land vehicles use
		// NameDataEstimator with 1 and 2 instead.
		setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(2));
		
		pluralName("Ships");
		
		associateWith(Vessels.class);

		associateWith(Captain.class);
		associateWith(FirstOfficer.class);
		// associateWith returns an object whose add calls chain further event classes onto that
		// relationship, here IllnessOnboard, Boarded and Mutiny on Crew.
		associateWith(Crew.class).add(IllnessOnboard.class).add(Boarded.class).add(Mutiny.class);
		associateWith(Passengers.class);
		associateWith(Owner.class)
			.add(Chartered.class).add(Commissioned.class).add(Captured.class).add(Sold.class);
		associateWith(Cargo.class);
		associateWith(HomePort.class);
		associateWith(FlagNation.class);
		associateWith(Movement.class);
		// Manufacturer carries nine event classes, from KeelLaid and Launched through
		// Decommissioned and Recommissioned.
		associateWith(Manufacturer.class).add(Repaired.class).add(Decommissioned.class)
			.add(Modernized.class).add(Recommissioned.class).add(DryDocked.class).add(Christened.class)
			.add(KeelLaid.class).add(Launched.class).add(Built.class);
		// Structure carries the longest list, fifteen event classes from Retired through
		// Destroyed, including the wreck-related Wrecked, WreckDiscovered and Raised.
		associateWith(Structure.class).add(Retired.class).add(Abandoned.class).add(BrokenDown.class)
			.add(RanAground.class).add(Collision.class).add(Sunk.class)
			.add(Wrecked.class).add(WreckDiscovered.class).add(Raised.class)
			.add(Damaged.class).add(Vanished.class).add(Capsized.class)
			.add(Scuttled.class).add(Refit.class).add(Destroyed.class);
		associateWith(Engagements.class).add(Torpedoed.class).add(Fire.class).add(Explosion.class)
			.add(Surrendered.class).add(Battle.class);
		
		// Location relationships are restricted to Movement, matching its association above;
		// unlike Submarine, no owner relationship class is set here.
		setAllowedLocationRelationshipClass(Movement.class);
	}
}
