package org.cymetix.model.organization.government.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.organization.government.Executive;
import org.cymetix.model.organization.government.Government;
import org.cymetix.model.organization.government.Judiciary;
import org.cymetix.model.organization.government.Legislature;

/**
 * Indicates the {@link Executive Executive}, {@link Legislature Legislative}, and {@link Judiciary Judicial} {@link Branches Branches} and functions of a {@link Government Government}.
 * @see Governed */
@MetaDataAnnotations.HistoricalMeaning("The branches of a government that comprise its basic functions.")
@Relationship.Icon("/org/cymetix/model/organization/government/Government.png")
@Relationship.Individual
public class Branches extends Relationship
{
	/**
	 * Marked Individual. The Of side accepts only a Government, the one whose branches are listed.
	 */
	@RelationshipLink.AllowedObjects(Government.class) 						public static class Of extends RelationshipLink{}
	/**
	 * The Functions side accepts only the three branch kinds, so other organizations cannot be
	 * linked as branches.
	 */
	@RelationshipLink.AllowedObjects({Executive.class, Legislature.class, Judiciary.class}) 	public static class Functions extends RelationshipLink{}
}
