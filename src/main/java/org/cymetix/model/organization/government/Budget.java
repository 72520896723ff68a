/*
 * Defines the Budget object type as one shared instance, associated with Governed and with its own
 * nested LineItems relationship, which lets budgets contain other budgets. Ownership is limited to
 * the Governed relationship.
 */
package org.cymetix.model.organization.government;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.organization.government.relationship.Governed;

public class Budget extends RRObjectType
{
    public static final Budget TYPE = new Budget();

    private Budget()
    {
        description("A type of object that represents a budget.");
        icon(Source.getIcon("/org/cymetix/model/organization/government/Government.png"));

        associateWith(Governed.class);
        associateWith(LineItems.class);
        
        // Only a Governed relationship may act as a budget's owner.
        setAllowedOwnerRelationshipClass(Governed.class);
    }
    

    /**
     * LineItems builds a budget hierarchy: both the parent link and the element link accept only
     * Budget objects.
     */
    @MetaDataAnnotations.HistoricalMeaning("The line items that comprise a budget.")
    @Relationship.Icon("/org/cymetix/model/organization/government/Government.png")
    public static class LineItems extends Relationship
    {
        @RelationshipLink.AllowedObjects(Budget.class)
        @RelationshipLink.Parent
        public static class Parent extends RelationshipLink
        {
        }

        /**
         * Because elements are Budgets too, line items can themselves have line items, nesting to
         * any depth.
         */
        @RelationshipLink.AllowedObjects(Budget.class)
        @RelationshipLink.Element
        public static class Element extends RelationshipLink
        {
        }
    }
}
