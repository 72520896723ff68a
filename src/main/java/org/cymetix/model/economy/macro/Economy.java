/*
 * Defines the Economy relationship, which joins a geographic area to the markets inside it through
 * two link types. Its annotations name EconomyData as the aggregate data, EconomyHandler as the
 * handler and DataGraph as the view, so the framework reads those classes from here.
 */
package org.cymetix.model.economy.macro;

import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
import org.cymetix.api.data.view.DataGraph;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.Relationship.Aggregate;
import org.cymetix.api.relationship.Relationship.Icon;
import org.cymetix.api.relationship.Relationship.Individual;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.api.relationship.RelationshipLink.AllowedObjects;
import org.cymetix.model.economy.micro.Market;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.government.Province;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.Neighborhood;

/**
 * A class-based definition for the Economy relationship.
 * 
 */
@HistoricalMeaning("The collective economic activity of a geographics location or area.")
@Icon("/org/cymetix/model/economy/micro/Market.png")
@Individual
@Aggregate(data = EconomyData.class, 
			handler = EconomyHandler.class,
			view = DataGraph.class)
public class Economy extends Relationship
{
	/**
	 * This side holds the area. EconomyData's constructor fills it with the object it is given.
	 */
	@AllowedObjects({ Nation.class, Province.class, City.class, Neighborhood.class })
	public static class Area extends RelationshipLink { }

	/**
	 * This is a link type, unlike Market.MarketPlaces, which is a Relationship with the same
	 * simple name.
	 */
	@AllowedObjects({ Market.class })
	public static class MarketPlaces extends RelationshipLink { }
}
