/*
 * Defines the Law object type as one shared instance, setting its icon, a map renderer, a duration
 * estimator, and the lifecycle events carried by its Governed association. Ownership is limited to
 * Governed and location to the Location relationship, so a law has both an owner and a place.
 */
package org.cymetix.model.organization.government;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.organization.government.event.Broken;
import org.cymetix.model.organization.government.event.EnteredIntoEffect;
import org.cymetix.model.organization.government.event.Matured;
import org.cymetix.model.organization.government.event.Negotiated;
import org.cymetix.model.organization.government.event.Signed;
import org.cymetix.model.organization.government.event.Superceded;
import org.cymetix.model.organization.government.event.Terminated;
import org.cymetix.model.organization.government.relationship.Governed;
import org.cymetix.model.world.location.relationship.Location;
import org.cymetix.model.world.location.relationship.LocationRenderer;

public class Law extends RRObjectType
{
    public static final Law TYPE = new Law();
    
    private Law()
    {
        description("A type of object that represents a law.");
        icon(Source.getIcon("/org/cymetix/model/organization/government/Law.png"));
        // LocationRenderer is built with a fixed numeric parameter.
        renderer(new LocationRenderer(2.617993877991494e-05));
        
        // The duration estimator is built with the arguments 1 and 2, unlike Nation and Province,
        // which pass a single 10.
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(1, 2));
        
        // Every lifecycle event for a law rides on a single Governed association.
        associateWith(Governed.class)
            .add(Signed.class)
            .add(Negotiated.class)
            .add(EnteredIntoEffect.class)
            .add(Broken.class)
            .add(Terminated.class)
            .add(Matured.class)
            .add(Superceded.class);
        
        setAllowedOwnerRelationshipClass(Governed.class);
        // Location, rather than Territory as used by Nation and Province, supplies a law's
        // position.
        setAllowedLocationRelationshipClass(Location.class);
    }
}
