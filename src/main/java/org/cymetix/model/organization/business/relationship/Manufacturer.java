/*
 * Declares the Manufacturer relationship, which links a product to the facility that produced it;
 * each link kind is a nested class whose annotation lists the object types it accepts.
 */
package org.cymetix.model.organization.business.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.organization.business.Business;
import org.cymetix.model.organization.business.Corporation;
import org.cymetix.model.world.location.Site;
import org.cymetix.model.world.structure.Building;

@MetaDataAnnotations.HistoricalMeaning("The productive output of a manufacturing facility.")
@Relationship.Icon("/org/cymetix/model/economy/micro/Market.png")
public class Manufacturer extends Relationship
{
    @RelationshipLink.AllowedObjects({})
    public static class Product extends RelationshipLink
    {
    }
    
    /**
     * A facility may be a Building, Business, Corporation or Site object.
     */
    @RelationshipLink.AllowedObjects({Building.class, Business.class, Corporation.class, Site.class})
    public static class Facility extends RelationshipLink
    {
    }
}
