package org.cymetix.model.technology.knowledge.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.business.Business;
import org.cymetix.model.technology.knowledge.Idea;

/**
 * Inventor represents relationships between an inventor and the idea or device invented.
 * 
 */
@MetaDataAnnotations.HistoricalMeaning(
        "A relationship between an inventor and the idea or device invented.")
@MetaDataAnnotations.Featured
@Relationship.Icon("/org/cymetix/model/demography/Person.png")
@Relationship.Individual(propagation = Relationship.PropagationBehavior.PROPAGATE_JUST_FROM_START_TO_END_DATES)
public class Inventor extends Relationship 
{

    /**
     * Either a Person or a Business may be recorded as the inventor.
     */
    @RelationshipLink.AllowedObjects(
        value={Person.class, Business.class}
    )
	public static class Initiator extends RelationshipLink {}

    /**
     * The invented side accepts only an Idea.
     */
    @RelationshipLink.AllowedObjects(
		value={
	    	Idea.class 
        }
    )
    public static class Concept extends RelationshipLink {}

}
