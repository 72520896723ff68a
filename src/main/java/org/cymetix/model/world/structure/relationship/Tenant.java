/*
 * Declares the tenant relationship, which links an occupant to the place it occupies. Occupant
 * accepts a Person, Business or Corporation, and Of accepts a Building or Site. The annotations
 * give its historical meaning and the icon shown for it.
 */
package org.cymetix.model.world.structure.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.business.Business;
import org.cymetix.model.organization.business.Corporation;
import org.cymetix.model.world.location.Site;
import org.cymetix.model.world.structure.Building;

@MetaDataAnnotations.HistoricalMeaning("""
							The relationship between a tenant and a building or facility.""")
@Relationship.Icon("/org/cymetix/model/demography/Person.png")
public class Tenant extends Relationship {
	@RelationshipLink.AllowedObjects({Person.class, Business.class, Corporation.class})
	public static class Occupant extends RelationshipLink {}
	
	@RelationshipLink.AllowedObjects({Building.class, Site.class})
	public static class Of extends RelationshipLink {}
}
