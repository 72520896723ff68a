/*
 * Wagon builds a single type descriptor for wagons or small groups of them, exposed as TYPE. The
 * constructor mirrors Truck's renderer, zoom level and estimator. It associates Movement and
 * attaches its six events to Owner, split across two associateWith calls, without a Manufacturer
 * relationship. It ends by restricting location to Movement and ownership to Owner.
 */
package org.cymetix.model.technology.vehicle;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.organization.military.relationship.UnitsRenderer;
import org.cymetix.model.technology.vehicle.event.Built;
import org.cymetix.model.technology.vehicle.event.Captured;
import org.cymetix.model.technology.vehicle.event.Destroyed;
import org.cymetix.model.technology.vehicle.event.Disbanded;
import org.cymetix.model.technology.vehicle.event.Organized;
import org.cymetix.model.technology.vehicle.event.Retired;
import org.cymetix.model.world.location.relationship.Movement;

public class Wagon extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes
{
	public static final Wagon TYPE = new Wagon();

	private Wagon()
	{
		description("A wagon or small group of wagons.");
		icon(Source.getIcon("/org/cymetix/model/technology/vehicle/Wagon.png"));
		
		renderer(new UnitsRenderer().zoomThreshold(
			DisplayPosition.getZoomFromTileZoomLevel(15)));
		
		setDurationEstimator(new StateTimelineDurationEstimator.NameDataEstimator(1, 2));
		
		pluralName("Wagons");
		
		// Movement is both associated here and set as the allowed location class below, unlike
		// Truck, which only sets it as the allowed class.
		associateWith(Movement.class);
		// Owner is the only relationship with events: Built and Organized here, then Retired,
		// Disbanded, Captured and Destroyed in the next call.
		associateWith(Owner.class).add(Built.class).add(Organized.class);
		associateWith(Owner.class).add(Retired.class).add(Disbanded.class)
			.add(Captured.class).add(Destroyed.class);
		
		setAllowedLocationRelationshipClass(Movement.class);
		setAllowedOwnerRelationshipClass(Owner.class);
	}
 }
