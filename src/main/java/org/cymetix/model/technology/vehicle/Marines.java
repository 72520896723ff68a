/*
 * Defines the marines unit object type as one shared instance. It has the same associations as the
 * elephant and field headquarters types: Movement, Governed, Leader, Soldiers, Units with its
 * lifecycle events, and Engagements with Battle. Units is its owner relationship and Movement its
 * location relationship, and it does not implement TypeThatAllowsSubTypes.
 */
package org.cymetix.model.technology.vehicle;

import org.cymetix.api.data.Color;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.DisplayPosition;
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

public class Marines extends RRObjectType
	{
	public final static Marines TYPE = new Marines();
	
	private Marines()
		{
		description("A marines unit.");
		
		icon(Source.getIcon("/org/cymetix/model/technology/vehicle/Marines.png"));
		
		// Black is set as the type color, as it is for the two infantry types.
		color(Color.black);
		
		// Unlike those infantry types, only the 2D renderer gets the tile zoom level 11 threshold;
		// no 3D renderer is set.
		renderer(new UnitsRenderer().zoomThreshold(DisplayPosition.getZoomFromTileZoomLevel(11)));
		
		setDurationEstimator(new StateTimelineDurationEstimator.NameDataEstimator(1, 2));
		
		pluralName("Marines");
		
		//associated classes
		associateWith(Movement.class);
		associateWith(Governed.class);
		associateWith(Leader.class);
		associateWith(Soldiers.class);
		associateWith(Units.class).add(Organized.class);
		associateWith(Units.class).add(Disbanded.class).add(Captured.class).add(Destroyed.class);
		associateWith(Engagements.class).add(Battle.class);
		
		//other types
		setAllowedLocationRelationshipClass(Movement.class);
		setAllowedOwnerRelationshipClass(Units.class);
		}
	}
