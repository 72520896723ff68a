/*
 * Declares the relationship between governments and the treaty or law they take part in. It also
 * has a role for a war that the agreement is about.
 */
package org.cymetix.model.organization.government.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.organization.government.Government;
import org.cymetix.model.organization.government.Law;
import org.cymetix.model.organization.government.Treaty;
import org.cymetix.model.organization.government.event.Signed;
import org.cymetix.model.organization.military.War;

/** Indicates the {@link Government Government}s participating in a {@link Treaty Treaty} or {@link Law Law}. */
@MetaDataAnnotations.HistoricalMeaning("Those governments participating in a treaty.")
@Relationship.Icon("/org/cymetix/model/organization/government/Treaty.png")
public class Treaties extends Relationship
{
	/**
	 * The government side is the parent and names Signed as its creating event, with no
	 * terminating event.
	 */
	@RelationshipLink.AllowedObjects(Government.class) 					@RelationshipLink.DisplayAs("is signed by") @RelationshipLink.Parent @RelationshipLink.AssociatedWith(created=Signed.class, terminated={}) public static class Signatory extends RelationshipLink{}
	/**
	 * The law or treaty is the element side.
	 */
	@RelationshipLink.AllowedObjects({Law.class, Treaty.class}) 	@RelationshipLink.DisplayAs("is signatory to") @RelationshipLink.Element	public static class Implementation extends RelationshipLink{}
	/**
	 * The war role carries neither a parent nor an element marker.
	 */
	@RelationshipLink.AllowedObjects(War.class) 					@RelationshipLink.DisplayAs("is on the subject of") 		  							public static class Subject extends RelationshipLink{}
}
