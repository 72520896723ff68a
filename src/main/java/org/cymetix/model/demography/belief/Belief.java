/*
 * Declares a relationship linking a person to something they hold as true, with each end given as
 * a nested link class whose annotation limits the objects it accepts.
 */
package org.cymetix.model.demography.belief;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.demography.Person;
import org.cymetix.model.technology.knowledge.Idea;

@Relationship.Icon("/org/cymetix/model/demography/Person.png")
@MetaDataAnnotations.HistoricalMeaning("Beliefs held by a person.")
public class Belief extends Relationship {

    /**
     * Holder side: only Person objects are allowed.
     */
    @RelationshipLink.AllowedObjects(Person.class)
    public static class Of extends RelationshipLink {
    }
    
    /**
     * Believed side: accepts either an Idea or a Religion.
     */
    @RelationshipLink.AllowedObjects({Idea.class, Religion.class})
    public static class In extends RelationshipLink {
    }

}
