/*
 * Registers the Organization object type as a singleton, built once when TYPE is initialised. It
 * associates the type with the Resources relationship, which carries the Sold event, and with the
 * Governed relationship, which carries the founding, succession, reorganising and dissolving
 * events.
 */
package org.cymetix.model.organization;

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

public class Organization extends RRObjectType
{	
	/** This type object's singleton instance. */
	public static final Organization TYPE = new Organization();
	
	private Organization()
	{
		this.description("An organization with members that might be people, nations, businesses, or other organizations.");
		this.icon(Source.getIcon("/org/cymetix/model/organization/Organization.png"));

		this.pluralName("Organizations");

		this.associateWith(Resources.class)
			.add(Sold.class);
		
		this.associateWith(Governed.class)
			.add(Founded.class)
			.add(Preceded.class)
			.add(Reorganized.class);
		
		// Governed is associated a second time here with a further set of events. Whether this
		// reaches the same association as the call above depends on what associateWith returns.
		this.associateWith(Governed.class)
			.add(Dissolved.class)
			.add(Federated.class)
			.add(Partitioned.class)
			.add(Succeeded.class);
	}
	
}
