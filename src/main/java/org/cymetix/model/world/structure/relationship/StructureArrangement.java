/*
 * Declares the relationship type for the appearance of a group arrangement. Its Aggregate
 * annotation names StructureArrangementData as the data, StructureArrangementHandler as both the
 * proposal handler and the interpolator, and a Pattern3D view. It uses the same icon path as
 * Structure. The two nested link classes mark the arrangement's two ends.
 */
package org.cymetix.model.world.structure.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.view.Pattern3DView;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.technology.goods.TentGroup;
import org.cymetix.model.technology.goods.TentLine;
import org.cymetix.model.world.structure.BlockOfBuildings;
import org.cymetix.model.world.structure.LineOfBuildings;

/**
 * Manages the arrangement of member objects, in the event of multiple structures.
 */
@MetaDataAnnotations.HistoricalMeaning("The arrangement of members of a group, who may only be members temporarily such as in a crowd.")
@MetaDataAnnotations.Featured
@Relationship.Individual
@Relationship.Aggregate(data=StructureArrangementData.class, handler=StructureArrangementHandler.class,
interpolator=StructureArrangementHandler.class, view=Pattern3DView.class)
@Relationship.Icon("/org/cymetix/model/world/structure/relationship/Structure.png")
public class StructureArrangement extends Relationship implements Appearance {
	/**
	 * Members lists no allowed object classes, the same as Structure.Elements.
	 */
	@RelationshipLink.AllowedObjects({})
	public static class Members extends RelationshipLink {};

	/**
	 * StructureArrangementData constructors link through Of, so the owning object is expected to
	 * be a block or line of buildings, or a group or line of tents.
	 */
	@RelationshipLink.AllowedObjects({BlockOfBuildings.class, LineOfBuildings.class, TentGroup.class, TentLine.class})
	public static class Of extends RelationshipLink {};
}
