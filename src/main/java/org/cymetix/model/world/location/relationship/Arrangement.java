/*
 * Declares the arrangement relationship type. Its annotations register ArrangementData as the
 * aggregate data, ArrangementHandler as both the proposal handler and the interpolator, and a 3D
 * pattern view. The two nested link types name the linked roles.
 */
package org.cymetix.model.world.location.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.view.Pattern3DView;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;

@Relationship.Icon("/org/cymetix/model/world/structure/relationship/Structure.png")
@MetaDataAnnotations.HistoricalMeaning("The arrangement of members of a group, who may only be members temporarily such as in a crowd.")
@MetaDataAnnotations.Featured
@Relationship.Individual
@Relationship.Aggregate(data = ArrangementData.class, handler = ArrangementHandler.class, interpolator = ArrangementHandler.class, view = Pattern3DView.class)
public class Arrangement extends Relationship implements Appearance {

	/**
	 * This link is given an empty allowed-objects list, while Of carries no such annotation.
	 */
	@RelationshipLink.AllowedObjects({})
    public static class Members extends RelationshipLink {}
    
    public static class Of extends RelationshipLink {}
        
}
