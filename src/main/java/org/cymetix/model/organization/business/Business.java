/*
 * Defines the Business object type as a single shared instance: the constructor sets its
 * description, icon and plural name, then ties Business objects to the Resources and Governed
 * relationships, with event classes chained onto each association. Because the constructor is
 * private and TYPE is static final, the type is built exactly once, when the class is first
 * initialized.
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

public class Business extends RRObjectType
{
    /**
     * Code elsewhere refers to this type by comparing against this one instance.
     */
    public static final Business TYPE = new Business();
    
    private Business()
    {
        description("A type of object that represents a business.");
        icon(Source.getIcon("/org/cymetix/model/organization/business/Business.png"));
        pluralName("Businesses");
        
        // Sold is chained onto the Resources association, not onto Governed.
        associateWith(Resources.class)
            .add(Sold.class);
        
        associateWith(Governed.class)
            .add(Founded.class)
            .add(Preceded.class)
            .add(Reorganized.class);
        
        // Governed is passed to associateWith a second time; this call carries its own group of
        // events, separate from the one above.
        associateWith(Governed.class)
            .add(Dissolved.class)
            .add(Federated.class)
            .add(Partitioned.class)
            .add(Succeeded.class);
    }
}
