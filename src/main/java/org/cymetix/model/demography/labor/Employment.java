/*
 * Defines a person's employment as a relationship with two typed links. One link holds the person
 * and is limited to Person objects; the other holds the position and is limited to businesses,
 * corporations or governments. The fluent setters attach each link and return the same
 * relationship, so calls can be chained as the reign and term handlers do.
 */
package org.cymetix.model.demography.labor;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.business.Business;
import org.cymetix.model.organization.business.Corporation;
import org.cymetix.model.organization.government.Government;

@MetaDataAnnotations.Featured
@MetaDataAnnotations.HistoricalMeaning(value = "The employment a person.")
@Relationship.Individual(propagation = Relationship.PropagationBehavior.PROPAGATE_UNTIL_HIT_ANOTHER_RELATIONSHIP_OR_EVENT_OF_SAME_TYPE)
@Relationship.Icon("/org/cymetix/model/demography/Person.png")
public class Employment extends Relationship {
    @RelationshipLink.AllowedObjects(Person.class)
    public static class Of extends RelationshipLink {}

    /**
     * The setter below passes any RRObject to link; the accepted classes are listed only in this
     * annotation.
     */
    @RelationshipLink.AllowedObjects({ Business.class, Corporation.class, Government.class })
    public static class PositionWith extends RelationshipLink {}

    public Employment of (RRObject object) {
        link(new Of().object(object));

        return this;
    }

    public Employment positionWith (RRObject object) {
        link(new PositionWith().object(object));

        return this;
    }
}
