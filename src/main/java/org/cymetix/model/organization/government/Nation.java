/*
 * Defines the Nation object type as one shared instance and two nested relationships, Cities and
 * Provinces, that attach member cities and provinces to a nation. The constructor sets a territory
 * renderer with a name label and a duration estimator, then associates population, governance,
 * cities, provinces, economy and territory. Territory events IsIn and IsNoLongerIn ride on the
 * Territory association, and Territory is also the location relationship, so a nation's position
 * comes from its territory. Cities and Provinces each take a parent link, Of, restricted to
 * Nation, and an element link, Member, restricted to City or Province; their of and member
 * builders fill those links and return the relationship so calls can be chained.
 */
package org.cymetix.model.organization.government;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.demography.Population;
import org.cymetix.model.demography.health.PlagueArrived;
import org.cymetix.model.economy.macro.Economy;
import org.cymetix.model.organization.government.relationship.Governed;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.event.IsIn;
import org.cymetix.model.world.location.event.IsNoLongerIn;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;

public class Nation extends RRObjectType
{
    public static final Nation TYPE = new Nation();
    
    private Nation()
    {
        description("A modern-style nation state or a nation-like entity.");
        icon(Source.getIcon("/org/cymetix/model/organization/government/Nation.png"));
        // showNameLabel is called on the new renderer and its result is passed on, so the labelled
        // renderer is the one that gets registered.
        renderer(new TerritoryRenderer().showNameLabel());
        
        // Province uses the same single-argument estimator, with the value 10.
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(10));
        
        pluralName("Nations");
        
        // PlagueArrived is attached to the Population association here; Province associates
        // Population with no events.
        associateWith(Population.class)
            .add(PlagueArrived.class);
            
        associateWith(Governed.class);
        
        associateWith(Cities.class);
        associateWith(Provinces.class);
        associateWith(Economy.class);
        
        associateWith(Territory.class)
            .add(IsIn.class)
            .add(IsNoLongerIn.class);
        
        // Territory is both an associated relationship and the location source.
        setAllowedLocationRelationshipClass(Territory.class);
        setAllowedOwnerRelationshipClass(Governed.class);
    }
    

    /**
     * PROPAGATE_JUST_FROM_START_TO_END_DATES marks this relationship's propagation as limited to
     * the span from its start date to its end date; Province.Cities has no such annotation.
     */
    @MetaDataAnnotations.HistoricalMeaning("The cities governed by a nation.")
    @Relationship.Icon("/org/cymetix/model/world/location/City.png")
    @Relationship.Individual(propagation=Relationship.PropagationBehavior.PROPAGATE_JUST_FROM_START_TO_END_DATES)
    public static class Cities extends Relationship
    {
        /**
         * Member is the element side, showing as "has city" and accepting only City objects.
         */
        @RelationshipLink.AllowedObjects(City.class)
        @RelationshipLink.Element
        @RelationshipLink.DisplayAs("has city")
        @RelationshipLink.Icon("/org/cymetix/model/world/location/City.png")
        public static class Member extends RelationshipLink {}

        /**
         * Of is the parent side, accepting only Nation; DisplayRelationshipAsLinkName makes the
         * relationship display under this link's "is city of" text.
         */
        @RelationshipLink.AllowedObjects(Nation.class)
        @RelationshipLink.Parent
        @RelationshipLink.DisplayRelationshipAsLinkName
        @RelationshipLink.DisplayAs("is city of")
        @RelationshipLink.Icon("/org/cymetix/model/organization/government/Nation.png")
        public static class Of extends RelationshipLink {}

        /**
         * Passes a new Of link bound to the nation to link, then returns this so calls chain, as
         * in new Cities().of(nation).member(city).
         */
        public Cities of(RRObject nation)
        {
            link(new Of().object(nation));
            return this;
        }
        
        /**
         * Passes a new Member link holding the city to link and returns this; member can follow of
         * in the same chain.
         */
        public Cities member(RRObject city)
        {
            link(new Member().object(city));
            return this;
        }
    }

    /**
     * Provinces mirrors Cities but uses Province as its element type; Province registers
     * Nation.Provinces so a province can appear on the member side.
     */
    @MetaDataAnnotations.HistoricalMeaning("The provinces governed by a nation.")
    @Relationship.Icon("/org/cymetix/model/organization/government/Province.png")
    @Relationship.Individual(propagation=Relationship.PropagationBehavior.PROPAGATE_JUST_FROM_START_TO_END_DATES)
    public static class Provinces extends Relationship
    {
        @RelationshipLink.AllowedObjects(Province.class)
        @RelationshipLink.Element
        @RelationshipLink.DisplayAs("has province")
        @RelationshipLink.Icon("/org/cymetix/model/organization/government/Province.png")
        public static class Member extends RelationshipLink {}

        @RelationshipLink.AllowedObjects(Nation.class)
        @RelationshipLink.Parent
        @RelationshipLink.DisplayRelationshipAsLinkName
        @RelationshipLink.DisplayAs("is province of")
        @RelationshipLink.Icon("/org/cymetix/model/organization/government/Nation.png")
        public static class Of extends RelationshipLink {}

        /**
         * Passes a new parent Of link for the nation to link and returns this for chaining.
         */
        public Provinces of(RRObject nation)
        {
            link(new Of().object(nation));
            return this;
        }
        
        /**
         * Passes a new Member link for the province to link and returns this, so
         * of(nation).member(province) builds a complete pair.
         */
        public Provinces member(RRObject province)
        {
            link(new Member().object(province));
            return this;
        }
    }
}
