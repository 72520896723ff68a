/*
 * Defines the single Quarry type descriptor, built by the private constructor when TYPE is
 * initialized. It registers the same associations and event groups as Mine and sets a similar
 * duration estimator. Unlike Mine, it uses the no-argument LocationRenderer. Placement is limited
 * to Location relationships.
 */
package org.cymetix.model.world.structure;

import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.world.location.event.Abandoned;
import org.cymetix.model.world.location.event.Built;
import org.cymetix.model.world.location.event.Retired;
import org.cymetix.model.world.location.relationship.Location;
import org.cymetix.model.world.location.relationship.LocationRenderer;
import org.cymetix.model.world.structure.event.BeginConstruction;
import org.cymetix.model.world.structure.event.Destroyed;
import org.cymetix.model.world.structure.event.FinishConstruction;
import org.cymetix.model.world.structure.relationship.Structure;
import org.cymetix.model.world.structure.relationship.Tenant;

public class Quarry extends RRObjectType {
    
    /**
     * This is initialized before TYPE because static fields initialize in textual order. The
     * constructor does not read it.
     */
    public static final RRObjectSubType.Usage IRON = new RRObjectSubType.Usage("iron", 1);
    
    /**
     * This is the only instance, since the constructor is private and called only here.
     */
    public final static Quarry TYPE = new Quarry();
    
    private Quarry() {
        this.description("A type of object that represents a quarry.");
        this.icon(Source.getIcon("/org/cymetix/model/world/structure/Quarry.png"));
        // Unlike Mine, no numeric argument is passed, so LocationRenderer's own default applies.
        this.renderer(new LocationRenderer());
        this.setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(50, 100));
        this.pluralName("Quarries");
        this.associateWith(Owner.class);
        this.associateWith(Tenant.class);
        // Two associations are made with Structure. Construction events go on this one and
        // end-of-life events on the next.
        this.associateWith(Structure.class).add(Built.class).add(BeginConstruction.class).add(FinishConstruction.class);
        this.associateWith(Structure.class).add(Retired.class).add(Destroyed.class).add(Abandoned.class);
        this.associateWith(Location.class);
        this.setAllowedLocationRelationshipClass(Location.class);
    }
    
}
