/*
 * Declares the relationship type that ties a writer to a written piece, in the same form as
 * Artist. It is a bodyless Relationship subclass with meaning, icon and individual-propagation
 * annotations, and two nested link classes that each list the object classes their end accepts.
 */
package org.cymetix.model.technology.knowledge.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.business.Business;
import org.cymetix.model.technology.knowledge.Book;
import org.cymetix.model.technology.knowledge.Idea;
import org.cymetix.model.technology.knowledge.WorkOfLiterature;

/**
 * Author represents relationships between an author and their written work.
 * 
 */
@MetaDataAnnotations.HistoricalMeaning("A relationship between an author and the written piece.")
@Relationship.Icon("/org/cymetix/model/demography/Person.png")
@Relationship.Individual(propagation = Relationship.PropagationBehavior.PROPAGATE_JUST_FROM_START_TO_END_DATES)
public class Author extends Relationship 
{

    /**
     * The writer end accepts only Person and Business objects.
     */
    @RelationshipLink.AllowedObjects(
        value={Person.class, Business.class}
    )
	public static class Writer extends RelationshipLink {}

    /**
     * The piece end is limited to Idea, WorkOfLiterature and Book.
     */
    @RelationshipLink.AllowedObjects(
		value={ 
	    	Idea.class, 
            WorkOfLiterature.class, 
            Book.class
        }
    )
    public static class Piece extends RelationshipLink {}

}
