/*
 * Declares a mint relationship with two link roles: a Foundry end limited to people or businesses,
 * and a Currency end limited to coins. The annotation on the class asks for propagation only
 * between the relationship's start and end dates.
 */
package org.cymetix.model.technology.goods.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.business.Business;
import org.cymetix.model.technology.goods.Coin;

@MetaDataAnnotations.HistoricalMeaning("A mint or foundry or press that produced coins, notes, or currency.")
@Relationship.Icon("/org/cymetix/model/demography/Person.png")
@Relationship.Individual(propagation = Relationship.PropagationBehavior.PROPAGATE_JUST_FROM_START_TO_END_DATES)
public class Mint extends Relationship {

	/**
	 * Only Person or Business objects may fill the foundry end.
	 */
	@RelationshipLink.AllowedObjects({Person.class, Business.class})
	public static class Foundry extends RelationshipLink {}
	
	/**
	 * Only Coin objects may fill the currency end.
	 */
	@RelationshipLink.AllowedObjects(Coin.class)
	public static class Currency extends RelationshipLink {}


	
}
