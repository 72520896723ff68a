package org.cymetix.model.world.structure.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.view.Pattern3DView;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.world.structure.Building;

/**
 * Holds the structural appearance of a {@link Building}.
 * <P>
 * This links to a {@link Building}, allowing the building to internally have more complexity.
 */
@MetaDataAnnotations.HistoricalMeaning("The structural elements of a building, vehicle, or other physical object.")
@MetaDataAnnotations.Featured
@Relationship.Individual
@Relationship.Aggregate(data=StructureData.class, handler=StructureHandler.class,
interpolator=StructureHandler.class, view=Pattern3DView.class)
@Relationship.Icon("/org/cymetix/model/world/structure/relationship/Structure.png")
public class Structure extends Relationship implements Appearance {
	/**
	 * Elements lists no allowed object classes, while Of names Building explicitly.
	 */
	@RelationshipLink.AllowedObjects({})
	public static class Elements extends RelationshipLink {};

	/**
	 * The Of link accepts only Building objects, and StructureData and StructureHandler attach
	 * their data to the owning object through it.
	 */
	@RelationshipLink.AllowedObjects({Building.class})
	public static class Of extends RelationshipLink {};
}
