/*
 * Defines the Production relationship between a product and an area of land. ProductionData is its
 * aggregate data and Pattern3DView its view; no handler is named.
 */
package org.cymetix.model.economy.micro;

import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
import org.cymetix.api.data.view.Pattern3DView;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.Relationship.Aggregate;
import org.cymetix.api.relationship.Relationship.Icon;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.api.relationship.RelationshipLink.AllowedObjects;
import org.cymetix.model.world.planet.Farmland;
import org.cymetix.model.world.planet.Orchard;

@HistoricalMeaning("The productive output of an area of land.")
@Icon("/org/cymetix/model/world/planet/Farmland.png")
@Aggregate(data = ProductionData.class, 
			view = Pattern3DView.class)
public class Production extends Relationship
{
	@AllowedObjects({ })
	public static class Product extends RelationshipLink { }

	/**
	 * Only farmland and orchards may fill the land side. ProductionData's constructor links its
	 * argument here.
	 */
	@AllowedObjects({ Farmland.class, Orchard.class })
	public static class Area extends RelationshipLink { }
}
