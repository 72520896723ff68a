/*
 * Declares the publisher relationship, which links a sponsoring person or business to a published
 * piece. Each nested link class is one end, and its AllowedObjects annotation lists the object
 * classes that end accepts.
 */
package org.cymetix.model.technology.knowledge.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.business.Business;
import org.cymetix.model.technology.knowledge.Book;
import org.cymetix.model.technology.knowledge.Idea;
import org.cymetix.model.technology.knowledge.Song;
import org.cymetix.model.technology.knowledge.WorkOfLiterature;
import org.cymetix.model.technology.knowledge.WorkOfMusic;

@MetaDataAnnotations.HistoricalMeaning("A relationship between an publisher and the piece of work that they have helped to get published.")
@Relationship.Icon("/org/cymetix/model/demography/Person.png")
@Relationship.Individual(propagation = Relationship.PropagationBehavior.PROPAGATE_JUST_FROM_START_TO_END_DATES)
public class Publisher extends Relationship {
	
	@RelationshipLink.AllowedObjects({ Person.class, Business.class })
	public static class Sponsor extends RelationshipLink {}
	
	/**
	 * Accepts a wider set than the performer relationship's piece end: works of literature, books
	 * and ideas, as well as songs and works of music.
	 */
	@RelationshipLink.AllowedObjects({ Song.class, WorkOfMusic.class, WorkOfLiterature.class, Book.class, Idea.class })
	public static class Piece extends RelationshipLink {}

}
