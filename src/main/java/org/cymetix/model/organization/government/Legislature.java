package org.cymetix.model.organization.government;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.organization.government.relationship.Governed;

/**
 * Object type for a legislative body.
 */
public class Legislature extends RRObjectType
{
    public static final Legislature TYPE = new Legislature();

    private Legislature()
    {
        description("A type of object that represents a legislative body or branch of government.");
        icon(Source.getIcon("/org/cymetix/model/organization/government/Government.png"));

        associateWith(Governed.class);

        // Its owner can be set only through Governed.
        setAllowedOwnerRelationshipClass(Governed.class);
    }
}
