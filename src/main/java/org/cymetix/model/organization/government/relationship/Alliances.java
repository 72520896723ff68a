/*
 * Declares an alliance relationship that has a single link role, Ally, so every member joins in
 * that same role rather than as parent and element.
 */
package org.cymetix.model.organization.government.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.demography.ethnicity.CulturalGroup;
import org.cymetix.model.organization.Organization;
import org.cymetix.model.organization.government.Government;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.government.Province;

/** Indicates that an {@link Organization Organization} or group is allied with others. */
@MetaDataAnnotations.HistoricalMeaning("Organizations or groups participating in an alliance.")
@Relationship.Icon("/org/cymetix/model/organization/government/Treaty.png")
public class Alliances extends Relationship
{
	/**
	 * The Ally role accepts a nation, government, cultural group, province or organization.
	 */
	@RelationshipLink.AllowedObjects({Nation.class, Government.class, CulturalGroup.class, Province.class, Organization.class})
	public static class Ally extends RelationshipLink{}
}
