/*
 * Declares the relationship making a budget available to a government. The Budget fills the
 * Available role and the Government fills the Of role.
 */
package org.cymetix.model.organization.government.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.organization.government.Budget;
import org.cymetix.model.organization.government.Government;

/**
 * Indicates that a {@link Budget Budget} is available to a {@link Government Government}. */
@MetaDataAnnotations.HistoricalMeaning("The resources of a government.")
@Relationship.Icon("/org/cymetix/model/demography/Person.png")
public class Resources extends Relationship
{
	@RelationshipLink.AllowedObjects(Budget.class) 		public static class Available extends RelationshipLink{}
	/**
	 * Only Government objects may fill this side.
	 */
	@RelationshipLink.AllowedObjects(Government.class) 	public static class Of extends RelationshipLink{}
}
