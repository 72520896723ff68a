/*
 * Train builds a single type descriptor for trains, exposed as TYPE, and declares the nested
 * Railcars relationship that ties a train to its cars. Unlike the other vehicle types in this
 * package, Train does not implement TypeThatAllowsSubTypes. The constructor associates Railcars,
 * Manufacturer and Owner, and restricts location to Movement and ownership to Owner.
 */
package org.cymetix.model.technology.vehicle;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.organization.business.relationship.Manufacturer;
import org.cymetix.model.organization.military.relationship.UnitsRenderer;
import org.cymetix.model.technology.vehicle.event.Built;
import org.cymetix.model.technology.vehicle.event.Destroyed;
import org.cymetix.model.technology.vehicle.event.Retired;
import org.cymetix.model.world.location.relationship.Movement;

public class Train extends RRObjectType
{
	public static final Train TYPE = new Train();

	private Train()
	{
		description("A train made up of one or more locomotives and one or more rail cars.");
		icon(Source.getIcon("/org/cymetix/model/technology/vehicle/Train.png"));
		
		// Drawn at tile zoom level 13, two levels lower than Truck and Wagon, which use 15.
		renderer(new UnitsRenderer().zoomThreshold(DisplayPosition.getZoomFromTileZoomLevel(13)));
		
		setDurationEstimator(new StateTimelineDurationEstimator.NameDataEstimator(1, 2));
		
		pluralName("Trains");
		
		// Railcars is the nested relationship declared below; trains reach their locomotives and
		// cars through it.
		associateWith(Railcars.class);
		associateWith(Manufacturer.class).add(Built.class);
		// Owner carries Retired and Destroyed, and Manufacturer above carries only Built.
		associateWith(Owner.class).add(Retired.class).add(Destroyed.class);
		
		setAllowedLocationRelationshipClass(Movement.class);
		setAllowedOwnerRelationshipClass(Owner.class);
	}
	
	/**
	 * Parent link Of accepts only Train objects; element link With accepts Locomotive or Railcar,
	 * so one train groups several engines and cars.
	 */
	@Relationship.Icon("/org/cymetix/model/technology/vehicle/Train.png")
	@MetaDataAnnotations.HistoricalMeaning("The engine and cars that make up a train.")
	public static class Railcars extends Relationship
	{
		@RelationshipLink.Parent
		@RelationshipLink.AllowedObjects(Train.class)
		public static class Of extends RelationshipLink {}
		
		@RelationshipLink.Element
		@RelationshipLink.AllowedObjects({Locomotive.class, Railcar.class})
		public static class With extends RelationshipLink {}
	}
 }
