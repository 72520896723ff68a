/*
 * Defines the locomotive object type as one shared instance that allows subtypes and shares the
 * Train.Railcars association with the rail car type. Its constructor sets a zoom-limited 2D
 * renderer and a 3D renderer using the SUBTYPE icon strategy, where the unit types use DYNACOLOR.
 * It then adds the associations, with Movement as location and Owner as owner relationship.
 */
package org.cymetix.model.technology.vehicle;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render3d.Movement3DRenderer;
import org.cymetix.manager.display.render3d.Renderer3D;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.organization.business.relationship.Manufacturer;
import org.cymetix.model.organization.military.relationship.UnitsRenderer;
import org.cymetix.model.technology.vehicle.event.Built;
import org.cymetix.model.technology.vehicle.event.Destroyed;
import org.cymetix.model.technology.vehicle.event.Retired;
import org.cymetix.model.technology.vehicle.relationship.Driver;
import org.cymetix.model.world.location.relationship.Movement;
import org.cymetix.model.world.structure.relationship.Structure;

public class Locomotive extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes
	{
	public final static Locomotive TYPE = new Locomotive();
	
	private Locomotive()
		{
		description("A locomotive for a train.");
		
		icon(Source.getIcon("/org/cymetix/model/technology/vehicle/Locomotive.png"));
		
		renderer(new UnitsRenderer().zoomThreshold(DisplayPosition.getZoomFromTileZoomLevel(15)));
		// Both renderers use 15 as the tile zoom level, matching the 2D threshold set on the line
		// above.
		renderer3D(new Movement3DRenderer().icon(Renderer3D.IconStrategy.SUBTYPE, 15, -1));
		
		setDurationEstimator(new StateTimelineDurationEstimator.NameDataEstimator(1, 2));
		
		pluralName("Locomotives");
		
		//associated classes
		associateWith(Train.Railcars.class);
		associateWith(Driver.class);
		associateWith(Manufacturer.class);
		// Manufacturer is associated without events, and Built is chained onto Structure instead,
		// the same arrangement Railcar uses.
		associateWith(Structure.class).add(Built.class);
		associateWith(Owner.class).add(Retired.class).add(Destroyed.class);
		associateWith(Movement.class);
		
		//other types
		setAllowedLocationRelationshipClass(Movement.class);
		setAllowedOwnerRelationshipClass(Owner.class);
		}
	}
