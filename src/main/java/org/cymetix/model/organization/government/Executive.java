/*
 * Defines the Executive object type as one shared instance, associated with Governed and
 * Resources, whose owner relationship is limited to Governed.
 */
package org.cymetix.model.organization.government;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.organization.government.relationship.Governed;
import org.cymetix.model.organization.government.relationship.Resources;

public class Executive extends RRObjectType
{
    public static final Executive TYPE = new Executive();

    private Executive()
    {
        description("A type of object that represents an executive branch of government.");
        icon(Source.getIcon("/org/cymetix/model/organization/government/Government.png"));

        associateWith(Governed.class);
        associateWith(Resources.class);
        
        // Ownership is tied to Governed, as it is for Judiciary and Legislature.
        setAllowedOwnerRelationshipClass(Governed.class);
    }
}
