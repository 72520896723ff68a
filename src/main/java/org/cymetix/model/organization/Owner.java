/*
 * Defines the Owner relationship between an owner and what it owns, as two links that the
 * framework reads through their AllowedObjects annotations.
 */
package org.cymetix.model.organization;

import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.Relationship.Icon;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.api.relationship.RelationshipLink.AllowedObjects;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.business.Business;
import org.cymetix.model.organization.business.Corporation;
import org.cymetix.model.organization.education.University;
import org.cymetix.model.organization.government.Government;

@HistoricalMeaning("The person or organization who owns something.")
@Icon("/org/cymetix/model/demography/Person.png")
public class Owner extends Relationship
{
	/**
	 * Owners may be persons, governments, corporations, businesses or universities; any other
	 * object type is outside this list.
	 */
	@AllowedObjects({ Person.class, Government.class, Corporation.class, Business.class, University.class, })
	public static class By extends RelationshipLink { }

	/**
	 * This is the owned side, paired with By.
	 */
	@AllowedObjects({ })
	public static class Of extends RelationshipLink { }
}
