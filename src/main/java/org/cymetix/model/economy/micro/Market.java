/*
 * Registers the Market object type as a singleton, built once when TYPE is initialised. It links
 * the type to the Economy relationship and to its own MarketPlaces relationship. HeldMarketFair is
 * added through MarketPlaces, which also gives a market its location.
 */
package org.cymetix.model.economy.micro;

import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.Relationship.Icon;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.economy.macro.Economy;

public class Market extends RRObjectType
{
	/** This type object's singleton instance. */
	public static final Market TYPE = new Market();
	
	private Market()
	{
		description("A type of object that represents a market.");
		icon(Source.getIcon("/org/cymetix/model/economy/micro/Market.png"));
		
		this.associateWith(Economy.class);
		
		this.associateWith(MarketPlaces.class)
			.add(HeldMarketFair.class);
		
		setAllowedLocationRelationshipClass(MarketPlaces.class);
	}
	
	/**
	 * This is a Relationship, unlike the link with the same simple name in Economy.
	 */
	@HistoricalMeaning("The location(s) of the market.")
	@Icon("/org/cymetix/model/economy/micro/Market.png")
	public static class MarketPlaces extends Relationship { }

}
