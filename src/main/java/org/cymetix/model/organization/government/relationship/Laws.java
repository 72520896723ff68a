/*
 * Declares the relationship tying a law to a government, with one link role for each side.
 */
package org.cymetix.model.organization.government.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.organization.government.Government;
import org.cymetix.model.organization.government.Law;

/**
 * Indicates that a {@link Law Law} belongs to a {@link Government Government}. */
@MetaDataAnnotations.HistoricalMeaning("The laws of a government.")
@Relationship.Icon("/org/cymetix/model/organization/government/Law.png")
public class Laws extends Relationship
{
	/**
	 * The Signatory role accepts only a Government; the Law fills the Document role below.
	 */
	@RelationshipLink.AllowedObjects(Government.class) 	public static class Signatory extends RelationshipLink{}
	@RelationshipLink.AllowedObjects(Law.class) 	public static class Document extends RelationshipLink{}
}
