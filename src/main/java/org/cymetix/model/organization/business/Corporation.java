/*
 * Defines the Corporation object type as a single shared instance, built once in a private
 * constructor that sets its description, icon and plural name. It then associates Corporation
 * objects with Resources, carrying the Sold event, and with Governed, carrying two groups of
 * government events. The registrations match Business's line for line, so a change to one type may
 * also be needed in the other.
 */
package org.cymetix.model.organization.business;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.organization.business.event.Sold;
import org.cymetix.model.organization.government.event.Dissolved;
import org.cymetix.model.organization.government.event.Federated;
import org.cymetix.model.organization.government.event.Founded;
import org.cymetix.model.organization.government.event.Partitioned;
import org.cymetix.model.organization.government.event.Preceded;
import org.cymetix.model.organization.government.event.Reorganized;
import org.cymetix.model.organization.government.event.Succeeded;
import org.cymetix.model.organization.government.relationship.Governed;
import org.cymetix.model.organization.government.relationship.Resources;

public class Corporation extends RRObjectType
{
    public static final Corporation TYPE = new Corporation();
    
    private Corporation()
    {
        description("A type of object that represents a limited-liability corporation.");
        icon(Source.getIcon("/org/cymetix/model/organization/business/Corporation.png"));
        pluralName("Corporations");
        
        associateWith(Resources.class)
            .add(Sold.class);
        
        associateWith(Governed.class)
            .add(Founded.class)
            .add(Preceded.class)
            .add(Reorganized.class);
        
        // This is the second Governed association; each associateWith call takes its own chain of
        // added events.
        associateWith(Governed.class)
            .add(Dissolved.class)
            .add(Federated.class)
            .add(Partitioned.class)
            .add(Succeeded.class);
    }
}
