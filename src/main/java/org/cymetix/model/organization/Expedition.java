/*
 * Registers the Expedition object type as a singleton, built once when TYPE is initialised. The
 * constructor sets the description, icon, plural name, a duration estimator and the UnitsRenderer.
 * It then associates the Movement, Governed, Leader and Members relationships and the Organized,
 * Disbanded, Captured and Destroyed events. Movement is also set as the relationship that locates
 * an expedition. The nested Members relationship links persons to an expedition and reuses the
 * military units data, handler, interpolator and editor classes.
 */
package org.cymetix.model.organization;

import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.Relationship.Aggregate;
import org.cymetix.api.relationship.Relationship.Icon;
import org.cymetix.api.relationship.Relationship.Individual;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.api.relationship.RelationshipLink.AllowedObjects;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.government.relationship.Governed;
import org.cymetix.model.organization.military.relationship.Leader;
import org.cymetix.model.organization.military.relationship.UnitsData;
import org.cymetix.model.organization.military.relationship.UnitsEditor;
import org.cymetix.model.organization.military.relationship.UnitsHandler;
import org.cymetix.model.organization.military.relationship.UnitsRenderer;
import org.cymetix.model.technology.vehicle.event.Captured;
import org.cymetix.model.technology.vehicle.event.Destroyed;
import org.cymetix.model.technology.vehicle.event.Disbanded;
import org.cymetix.model.technology.vehicle.event.Organized;
import org.cymetix.model.world.location.relationship.Movement;

public class Expedition extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes
{
	/** This type object's singleton instance. */
	public static final Expedition TYPE = new Expedition();

	/**
	 * The constructor is private so TYPE stays the only instance; every setting below is applied
	 * once, during class initialisation.
	 */
	private Expedition()
	{
		this.description("An organized group of people or vehicles or units traveling together for a purpose.");
		this.icon(Source.getIcon("/org/cymetix/model/organization/Expedition.png"));
		
		this.pluralName("Expeditions");
		this.setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(1));
		this.renderer(new UnitsRenderer());

		this.associateWith(Movement.class);
		this.associateWith(Governed.class);
		this.associateWith(Leader.class);
		this.associateWith(Members.class);
		
		this.add(Organized.class);
		// Captured and Destroyed are chained onto whatever add returns for Disbanded, while
		// Organized is added in its own statement.
		this.add(Disbanded.class)
			.add(Captured.class)
			.add(Destroyed.class);
		
		this.setAllowedLocationRelationshipClass(Movement.class);
	}
	
	/**
	 * Expedition membership relationship.
	 */
	@HistoricalMeaning("The relationship between a government and those it governs.")
	@Icon("/org/cymetix/model/organization/government/Government.png")
	@Individual(propagation = Relationship.PropagationBehavior.PROPAGATE_UNTIL_HIT_ANOTHER_RELATIONSHIP_OR_EVENT_OF_SAME_TYPE)
	@Aggregate(data = UnitsData.class, 
				handler = UnitsHandler.class,
				interpolator = UnitsHandler.class, 
				editor = UnitsEditor.class)
	public static class Members extends Relationship
	{
		/**
		 * Pairs with Of below: By holds the Person members, and Of holds the Expedition they
		 * belong to.
		 */
		@AllowedObjects(Person.class)
		public static class By extends RelationshipLink { }
	
		@AllowedObjects(Expedition.class)
		public static class Of extends RelationshipLink { }
	}
	
}
