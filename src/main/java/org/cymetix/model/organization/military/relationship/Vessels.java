/*
 * Declares the relationship grouping ships and submarines under a navy. Its counts, handler,
 * interpolator and editor are the aggregate classes named in the annotation, and it is propagated
 * until another relationship or event of the same type occurs.
 */
package org.cymetix.model.organization.military.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.organization.military.Navy;
import org.cymetix.model.technology.vehicle.Ship;
import org.cymetix.model.technology.vehicle.Submarine;

@MetaDataAnnotations.HistoricalMeaning("The vessels that comprise a navy or fleet.")
@MetaDataAnnotations.Featured
@Relationship.Icon("/org/cymetix/model/organization/military/Navy.png")
@Relationship.Individual (propagation=Relationship.PropagationBehavior.PROPAGATE_UNTIL_HIT_ANOTHER_RELATIONSHIP_OR_EVENT_OF_SAME_TYPE)
@Relationship.Aggregate (
    data = VesselsData.class,
    handler = VesselsHandler.class,
    interpolator = VesselsHandler.class,
    editor = VesselsEditor.class
)
public class Vessels extends Relationship {

    // Element link: each member may be a Ship or a Submarine.
    @RelationshipLink.Element 
    @RelationshipLink.AllowedObjects ({
        Ship.class,
        Submarine.class
    })
    public static class Vessel extends RelationshipLink { }

    // Parent link to the owning Navy, shown as the relationship's link name.
    @RelationshipLink.Parent 
    @RelationshipLink.DisplayRelationshipAsLinkName
    @RelationshipLink.AllowedObjects (Navy.class)
    public static class Superior extends RelationshipLink { }

}
