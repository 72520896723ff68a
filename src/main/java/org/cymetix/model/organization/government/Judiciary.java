/*
 * Defines the Judiciary object type as one shared instance associated only with Governed, which is
 * also the only relationship allowed to own it.
 */
package org.cymetix.model.organization.government;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.organization.government.relationship.Governed;

public class Judiciary extends RRObjectType
{
    public static final Judiciary TYPE = new Judiciary();

    private Judiciary()
    {
        description("A type of object that represents a judiciary branch of government.");
        icon(Source.getIcon("/org/cymetix/model/organization/government/Government.png"));

        associateWith(Governed.class);
        
        setAllowedOwnerRelationshipClass(Governed.class);
    }
}
