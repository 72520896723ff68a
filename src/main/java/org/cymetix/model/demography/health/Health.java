/*
 * Defines a relationship that ties a person to the diseases that afflict them through two link
 * types, each allowed to hold only one class of object.
 */
package org.cymetix.model.demography.health;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.demography.Person;

@MetaDataAnnotations.HistoricalMeaning("Diseases afflicting a person.")
@Relationship.Icon("/org/cymetix/model/demography/Person.png")
public class Health extends Relationship
{
	/**
	 * Holds the afflicted person; AllowedObjects allows only Person.
	 */
	@RelationshipLink.AllowedObjects(Person.class)
	public static class Of extends RelationshipLink
	{
	}

	/**
	 * Holds the disease; AllowedObjects allows only Disease.
	 */
	@RelationshipLink.AllowedObjects(Disease.class)
	public static class Affliction extends RelationshipLink
	{
	}
}
