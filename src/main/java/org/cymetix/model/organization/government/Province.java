/*
 * Defines the Province object type as one shared instance that allows subtypes, plus a nested
 * Cities relationship linking cities to a province. The constructor sets a dashed, gray, labelled
 * territory renderer and a duration estimator, then associates population, governance, its own
 * Cities, Nation.Provinces, economy and territory. Registering Nation.Provinces lets a province
 * take part in a nation's provinces relationship; Territory supplies the province's location, and
 * Governed supplies its owner.
 */
package org.cymetix.model.organization.government;

import java.awt.BasicStroke;
import java.awt.Color;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.model.demography.Population;
import org.cymetix.model.economy.macro.Economy;
import org.cymetix.model.organization.government.relationship.Governed;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.event.IsIn;
import org.cymetix.model.world.location.event.IsNoLongerIn;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;

/**
 * TypeThatAllowsSubTypes is implemented here, unlike the other types in this package.
 */
public class Province extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes
{
    public static final Province TYPE = new Province();
    
    private Province()
    {
        description("A province, U.S. state, or other governing subdivision within a nation.");
        icon(Source.getIcon("/org/cymetix/model/organization/government/Province.png"));
        // The BasicStroke is 1.0 wide with round caps and joins, a miter limit of 1.0, and a dash
        // pattern of 6 units drawn then 3 skipped, starting at phase 0; together with the gray
        // override, this sets provinces apart from nation borders.
        renderer(new TerritoryRenderer(new BasicStroke(1.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[] {6, 3}, 0), Renderer.alpha50)
            .showNameLabel().colorOverride(Color.gray));
        
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(10));
        
        pluralName("Provinces");
        
        associateWith(Population.class);
        associateWith(Governed.class);
        // This Cities is Province.Cities, not Nation.Cities, since the nested class shadows the
        // other one here.
        associateWith(Cities.class);
        
        // Ties a province to the nation-level Provinces relationship, whose Member link accepts
        // Province.
        associateWith(Nation.Provinces.class);
        associateWith(Economy.class);
        
        associateWith(Territory.class)
            .add(IsIn.class)
            .add(IsNoLongerIn.class);
        
        setAllowedLocationRelationshipClass(Territory.class);
        setAllowedOwnerRelationshipClass(Governed.class);
    }
    

    /**
     * Province.Cities uses a Province parent link in place of a Nation one and omits the
     * Individual propagation annotation that Nation.Cities carries.
     */
    @MetaDataAnnotations.HistoricalMeaning("The cities governed by a province.")
    @Relationship.Icon("/org/cymetix/model/world/location/City.png")
    public static class Cities extends Relationship
    {
        @RelationshipLink.AllowedObjects(City.class)
        @RelationshipLink.Element
        @RelationshipLink.DisplayAs("has city")
        @RelationshipLink.Icon("/org/cymetix/model/world/location/City.png")
        public static class Member extends RelationshipLink {}

        /**
         * Of accepts only Province, so a city is attached to a nation through Nation.Cities
         * instead.
         */
        @RelationshipLink.AllowedObjects(Province.class)
        @RelationshipLink.Parent
        @RelationshipLink.DisplayRelationshipAsLinkName
        @RelationshipLink.DisplayAs("is city of")
        @RelationshipLink.Icon("/org/cymetix/model/organization/government/Province.png")
        public static class Of extends RelationshipLink {}

        /**
         * Passes a parent Of link bound to the province to link and returns this for chaining.
         */
        public Cities of(RRObject province)
        {
            link(new Of().object(province));
            return this;
        }
        
        /**
         * Passes a Member link holding the city to link and returns this, so
         * of(province).member(city) fills both sides.
         */
        public Cities member(RRObject city)
        {
            link(new Member().object(city));
            return this;
        }
    }
}
