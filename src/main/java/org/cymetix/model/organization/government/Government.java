/*
 * Defines the Government object type as a single shared instance and declares which relationships
 * and events a government can have. The constructor associates branches, resources, laws and
 * treaties, then registers four groups of events on Governed, plus alliance events and the Capital
 * relationship with Becomes. The static check isEventTypeAllowedForGovernmentType narrows those
 * events for city governments: a City type accepts only four event classes, and every other type
 * accepts all of them.
 */
package org.cymetix.model.organization.government;

import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.engine.handler.Becomes;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.demography.ethnicity.MadeContact;
import org.cymetix.model.demography.labor.BeginReign;
import org.cymetix.model.demography.labor.BeginTerm;
import org.cymetix.model.demography.labor.FinishReign;
import org.cymetix.model.demography.labor.FinishTerm;
import org.cymetix.model.organization.government.event.Annexed;
import org.cymetix.model.organization.government.event.Conquered;
import org.cymetix.model.organization.government.event.DeclaredIndependence;
import org.cymetix.model.organization.government.event.Destroyed;
import org.cymetix.model.organization.government.event.Dissolved;
import org.cymetix.model.organization.government.event.EnterAlliance;
import org.cymetix.model.organization.government.event.ExitAlliance;
import org.cymetix.model.organization.government.event.Federated;
import org.cymetix.model.organization.government.event.Founded;
import org.cymetix.model.organization.government.event.MadeVassal;
import org.cymetix.model.organization.government.event.Partitioned;
import org.cymetix.model.organization.government.event.Preceded;
import org.cymetix.model.organization.government.event.Reorganized;
import org.cymetix.model.organization.government.event.Succeeded;
import org.cymetix.model.organization.government.relationship.Alliances;
import org.cymetix.model.organization.government.relationship.Branches;
import org.cymetix.model.organization.government.relationship.Capital;
import org.cymetix.model.organization.government.relationship.Governed;
import org.cymetix.model.organization.government.relationship.Laws;
import org.cymetix.model.organization.government.relationship.Resources;
import org.cymetix.model.organization.government.relationship.Treaties;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.event.Sacked;

public class Government extends RRObjectType
{
    /**
     * The single instance; it is compared by identity elsewhere, in the same way City.TYPE is
     * compared below.
     */
    public static final Government TYPE = new Government();
    
    private Government()
    {
        description("A type of object that represents a government.");
        icon(Source.getIcon("/org/cymetix/model/organization/government/Government.png"));
        pluralName("Governments");
        
        associateWith(Branches.class);
        associateWith(Resources.class);
        associateWith(Laws.class);
        associateWith(Treaties.class);
        
        // Each chain below is a separate associateWith call on Governed; this first one carries
        // reign and term events.
        associateWith(Governed.class)
            .add(BeginReign.class)
            .add(FinishReign.class)
            .add(BeginTerm.class)
            .add(FinishTerm.class);
        
        associateWith(Governed.class)
            .add(Founded.class)
            .add(DeclaredIndependence.class)
            .add(Preceded.class)
            .add(Reorganized.class);
        
        // MadeContact comes from the demography package but is registered here as a government
        // event.
        associateWith(Governed.class)
            .add(Annexed.class)
            .add(Destroyed.class)
            .add(Dissolved.class)
            .add(Federated.class)
            .add(Partitioned.class)
            .add(Succeeded.class)
            .add(Conquered.class)
            .add(MadeContact.class);
        
        // Sacked, an event from the world location package, is also one of the four events allowed
        // for City governments below.
        associateWith(Governed.class)
            .add(MadeVassal.class)
            .add(Sacked.class);
        
        associateWith(Alliances.class)
            .add(EnterAlliance.class)
            .add(ExitAlliance.class);
        
        // Becomes is attached to Capital, and Capital is then made the location relationship.
        associateWith(Capital.class)
            .add(Becomes.class);

        // A government's location comes from its Capital relationship.
        setAllowedLocationRelationshipClass(Capital.class);
    }
    
    /**
     * Returns whether an event class may apply to a government of the given object type; the
     * checks compare the singleton type and Class objects by reference with ==.
     */
    public static boolean isEventTypeAllowedForGovernmentType(RRObjectType otype, Class<? extends RREvent> eclass)
    {
        // Example: City.TYPE with Sacked returns true, while City.TYPE with Dissolved returns
        // false.
        if (otype == City.TYPE)
        {
            // City governments only take part in a few kinds of government events.
            if (eclass == Founded.class
            || eclass == Sacked.class
            || eclass == Succeeded.class
            || eclass == Annexed.class)
            {
                return true;
            }
            return false;
        }
        // Any type other than City, such as Nation.TYPE, accepts every event class, including
        // Dissolved.
        return true;
    }
}
