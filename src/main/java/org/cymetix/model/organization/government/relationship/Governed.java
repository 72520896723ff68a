/*
 * Declares the ruling relationship between a government and whatever it governs. It is declared
 * individual with count ONE_AT_A_TIME. The By role is the parent side and accepts only a
 * Government; the Of role is the element side.
 */
package org.cymetix.model.organization.government.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.demography.ethnicity.CulturalGroup;
import org.cymetix.model.organization.government.Government;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.government.Province;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.Neighborhood;

/**
 * Indicates that a {@link Government Government} rules over a nation, province, city, neighborhood, or cultural group.
 * @see Capital
 * @see Branches */
@MetaDataAnnotations.HistoricalMeaning("The relationship between a government and those it governs.")
@Relationship.Icon("/org/cymetix/model/organization/government/Government.png")
@Relationship.Individual(count=Relationship.Count.ONE_AT_A_TIME)
public class Governed extends Relationship
{
	@RelationshipLink.AllowedObjects(Government.class) 					@RelationshipLink.DisplayAs("is governed by") @RelationshipLink.Parent 	public static class By extends RelationshipLink{}
	/**
	 * The governed element may be a nation, province, city, neighborhood or cultural group. Here
	 * City is the imported location class.
	 */
	@RelationshipLink.AllowedObjects({Nation.class, Province.class, City.class, Neighborhood.class, CulturalGroup.class}) 	@RelationshipLink.DisplayAs("is government of") 	@RelationshipLink.Element	public static class Of extends RelationshipLink{}
}
