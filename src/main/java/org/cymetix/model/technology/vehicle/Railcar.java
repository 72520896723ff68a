/*
 * Defines the rail car object type as one shared instance that allows subtypes, mirroring
 * Locomotive. It has the same zoom-limited 2D and SUBTYPE 3D renderers, and the same
 * Train.Railcars, Manufacturer, Structure with Built, Owner with Retired and Destroyed, and
 * Movement associations. It differs by associating Passengers where Locomotive associates Driver.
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
import org.cymetix.model.technology.vehicle.relationship.Passengers;
import org.cymetix.model.world.location.relationship.Movement;
import org.cymetix.model.world.structure.relationship.Structure;

public class Railcar extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes
	{
	public final static Railcar TYPE = new Railcar();
	
	private Railcar()
		{
		description("A rail car for a train.");
		
		icon(Source.getIcon("/org/cymetix/model/technology/vehicle/Railcar.png"));
		
		renderer(new UnitsRenderer().zoomThreshold(DisplayPosition.getZoomFromTileZoomLevel(15)));
		renderer3D(new Movement3DRenderer().icon(Renderer3D.IconStrategy.SUBTYPE, 15, -1));
		
		setDurationEstimator(new StateTimelineDurationEstimator.NameDataEstimator(1, 2));
		
		pluralName("Rail cars");
		
		//associated classes
		associateWith(Train.Railcars.class);
		associateWith(Passengers.class);
		associateWith(Manufacturer.class);
		associateWith(Structure.class).add(Built.class);
		associateWith(Owner.class).add(Retired.class).add(Destroyed.class);
		associateWith(Movement.class);
		
		//other types
		setAllowedLocationRelationshipClass(Movement.class);
		setAllowedOwnerRelationshipClass(Owner.class);
		}
	}
