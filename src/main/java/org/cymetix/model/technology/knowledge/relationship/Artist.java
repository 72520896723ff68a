/*
 * Declares the relationship type that ties a maker to a piece they made. It is a Relationship
 * subclass with no body of its own; its two nested RelationshipLink classes name the two ends.
 * Annotations give its meaning text and icon, and mark it as individual with the
 * PROPAGATE_JUST_FROM_START_TO_END_DATES behavior. The AllowedObjects annotation on each link
 * lists the object classes that end accepts.
 */
package org.cymetix.model.technology.knowledge.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.business.Business;
import org.cymetix.model.technology.knowledge.Book;
import org.cymetix.model.technology.knowledge.Idea;
import org.cymetix.model.technology.knowledge.Painting;
import org.cymetix.model.technology.knowledge.Sculpture;
import org.cymetix.model.technology.knowledge.Song;
import org.cymetix.model.technology.knowledge.WorkOfArt;
import org.cymetix.model.technology.knowledge.WorkOfLiterature;
import org.cymetix.model.technology.knowledge.WorkOfMusic;

/**
 * Artist represents relationships between an artist and an art piece.
 * 
 */
@MetaDataAnnotations.HistoricalMeaning(
        "A relationship between an artist and the piece of art that they have created.")
@Relationship.Icon("/org/cymetix/model/demography/Person.png")
@Relationship.Individual(propagation = Relationship.PropagationBehavior.PROPAGATE_JUST_FROM_START_TO_END_DATES)
public class Artist extends Relationship 
{

    /**
     * The maker end accepts only Person and Business objects, the same pair that Author and
     * Inventor allow on their agent ends.
     */
    @RelationshipLink.AllowedObjects(
        value={Person.class, Business.class}
    )
	public static class Creator extends RelationshipLink {}

    /**
     * The piece end accepts eight classes, from Song to Idea, which is a wider list than Author's
     * piece end.
     */
    @RelationshipLink.AllowedObjects(
		value={
	    	Song.class, 
	    	WorkOfMusic.class, 
	    	WorkOfLiterature.class, 
	    	WorkOfArt.class,
	    	Painting.class,
	    	Sculpture.class,
	    	Book.class, 
	    	Idea.class
        }
    )
    public static class Piece extends RelationshipLink {}

}
