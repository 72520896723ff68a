/*
 * Declares the performer relationship between a person or business and a song or work of music.
 * Its two nested link classes mark the ends, and each one's AllowedObjects annotation limits which
 * object classes that end may hold.
 */
package org.cymetix.model.technology.knowledge.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.business.Business;
import org.cymetix.model.technology.knowledge.Song;
import org.cymetix.model.technology.knowledge.WorkOfMusic;

@MetaDataAnnotations.HistoricalMeaning("A relationship between a performer or company of performers and piece of work that they have performed.")
@Relationship.Icon("/org/cymetix/model/demography/Person.png")
@Relationship.Individual(propagation = Relationship.PropagationBehavior.PROPAGATE_JUST_FROM_START_TO_END_DATES)
public class Performer extends Relationship {
	
	/**
	 * The performing end accepts only Person or Business objects.
	 */
	@RelationshipLink.AllowedObjects({ Person.class, Business.class })
	public static class Initiator extends RelationshipLink {}
	
	@RelationshipLink.AllowedObjects({ Song.class, WorkOfMusic.class })
	public static class Piece extends RelationshipLink {}

}
