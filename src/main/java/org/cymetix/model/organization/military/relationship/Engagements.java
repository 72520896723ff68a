/*
 * Places battles inside wider wars. Wars is the parent side and takes only War objects, and
 * Battles is the element side and takes only Battle objects. Campaign pairs wars and battles that
 * belong to the same campaign.
 */
package org.cymetix.model.organization.military.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.organization.military.Battle;
import org.cymetix.model.organization.military.War;

@MetaDataAnnotations.Featured
@MetaDataAnnotations.HistoricalMeaning("The engagements that are part of a wider war.")
@Relationship.Icon(value="/org/cymetix/model/organization/military/Battle.png")
public class Engagements extends Relationship {


    @RelationshipLink.Parent
    @RelationshipLink.AllowedObjects({ War.class })
    @RelationshipLink.DisplayRelationshipAsLinkName
    @RelationshipLink.DisplayAs("is part of")
    public static class Wars extends RelationshipLink {

    }


    @RelationshipLink.Element
    @RelationshipLink.AllowedObjects({ Battle.class })
    @RelationshipLink.DisplayAs("is engaged at")
    public static class Battles extends RelationshipLink {

    }

    /**
     * Campaign carries neither Parent nor Element, and it accepts both types, so a war or battle
     * can be paired with another of either kind.
     */
    @RelationshipLink.AllowedObjects({ Battle.class, War.class })  // a war or a battle can be a sibling of a war or battle
    @RelationshipLink.DisplayRelationshipAsLinkName
    @RelationshipLink.DisplayAs("is part of a campaign with")
    public static class Campaign extends RelationshipLink {

    }
}
