/*
 * Declares the capital relationship between a city and the government, nation or province whose
 * capital it is. It is marked featured and declared individual with count ONE_AT_A_TIME. Both link
 * roles name Becomes as their creating event and list no terminating event.
 */
package org.cymetix.model.organization.government.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.kernal.engine.handler.Becomes;
import org.cymetix.model.organization.government.Government;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.government.Province;

/**
 * Indicates that a {@link City City} is the {@link Capital Capital} of a {@link Government Government}.
 * @see Governed */
@MetaDataAnnotations.Featured
@MetaDataAnnotations.HistoricalMeaning("The relationship between a government and its capital city.")
@Relationship.Icon("/org/cymetix/model/world/location/City.png")
@Relationship.Individual(count=Relationship.Count.ONE_AT_A_TIME)
public class Capital extends Relationship
{
	/**
	 * The allowed class is written fully qualified because, inside Capital, the simple name City
	 * means this nested link class and not the location class.
	 */
	@RelationshipLink.AllowedObjects(org.cymetix.model.world.location.City.class) 			@RelationshipLink.DisplayRelationshipAsVORName @RelationshipLink.DisplayAs("has capital") 	@RelationshipLink.AssociatedWith(created=Becomes.class, terminated={}) public static class City extends RelationshipLink{}
	/**
	 * This role, shown as "is capital of", accepts a government, nation or province.
	 */
	@RelationshipLink.AllowedObjects({Government.class, Nation.class, Province.class}) 	@RelationshipLink.DisplayRelationshipAsVORName @RelationshipLink.DisplayAs("is capital of") 	@RelationshipLink.AssociatedWith(created=Becomes.class, terminated={}) 	public static class Of extends RelationshipLink{}
}
