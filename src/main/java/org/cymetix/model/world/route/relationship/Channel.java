/*
 * Declares the channel relationship type for water courses. Its aggregate annotation ties it to
 * ChannelData for values and to ChannelHandler for both proposal handling and interpolation.
 */
package org.cymetix.model.world.route.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.view.DataGraph;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.world.route.Aqueduct;
import org.cymetix.model.world.route.Canal;
import org.cymetix.model.world.route.River;
import org.cymetix.model.world.route.Stream;

@Relationship.Icon("/org/cymetix/model/world/route/relationship/Channel.png")
@Relationship.Individual
@Relationship.Aggregate(
	data=ChannelData.class, 
	handler=ChannelHandler.class,
	interpolator=ChannelHandler.class,
	view=DataGraph.class
)
@MetaDataAnnotations.HistoricalMeaning("The channel of a water course.")
@MetaDataAnnotations.Featured
public class Channel extends Relationship {
	
	/**
	 * The link kind a channel uses to bind to its water course; only rivers, canals, aqueducts and
	 * streams may be linked.
	 */
	@RelationshipLink.AllowedObjects({River.class, Canal.class, Aqueduct.class, Stream.class})
	public static class OfChannel extends RelationshipLink { }
	
}
