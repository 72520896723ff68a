/*
 * Declares the wall-structure relationship of a building. Of links it to a Building, and Elements
 * permits no object types. The Aggregate annotation names WallStructureData as its data,
 * WallStructureHandler as both handler and interpolator, and DataGraph as its view.
 */
package org.cymetix.model.world.structure.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.view.DataGraph;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.world.structure.Building;

@MetaDataAnnotations.Featured
@MetaDataAnnotations.HistoricalMeaning("""
				The structural elements of a building or other structure.""")
@Relationship.Icon("/org/cymetix/model/world/structure/Wall.png")
@Relationship.Individual
@Relationship.Aggregate(data=WallStructureData.class,
		handler=WallStructureHandler.class,	interpolator=WallStructureHandler.class,
		view=DataGraph.class )
public class WallStructure extends Relationship {
	@RelationshipLink.AllowedObjects({})
	public static class Elements extends RelationshipLink {}
	
	@RelationshipLink.AllowedObjects({Building.class})
	public static class Of extends RelationshipLink {}
}
