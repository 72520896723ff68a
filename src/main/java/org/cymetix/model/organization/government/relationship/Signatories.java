package org.cymetix.model.organization.government.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.organization.government.Government;
import org.cymetix.model.organization.government.Law;
import org.cymetix.model.organization.government.Treaty;

/**
 * Indicates that a {@link Government Government} is a signatory to a {@link Law Law} or {@link Treaty Treaty}. */
@MetaDataAnnotations.HistoricalMeaning("The signatories to a treaty.")
@Relationship.Icon("/org/cymetix/model/organization/government/Government.png")
public class Signatories extends Relationship
{
	/**
	 * The signing side accepts only a Government.
	 */
	@RelationshipLink.AllowedObjects(Government.class) 	public static class By extends RelationshipLink{}
	/**
	 * The Document side accepts either a Law or a Treaty.
	 */
	@RelationshipLink.AllowedObjects({Law.class, Treaty.class}) 	public static class Document extends RelationshipLink{}
}
