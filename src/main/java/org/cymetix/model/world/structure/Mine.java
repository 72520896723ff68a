/*
 * Defines the single type descriptor for mines, built once by the private constructor when TYPE is
 * initialized. The constructor sets the text, icon, a LocationRenderer with a fixed numeric
 * argument, the duration estimator and the plural name. It registers owner, tenant, location and
 * structure associations, with construction and end-of-life event groups on Structure. Placement
 * is limited to Location relationships.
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

public class Mine extends RRObjectType {
    
    /**
     * Static fields initialize in textual order, so this is set before TYPE's constructor runs,
     * although that constructor does not read it.
     */
    public final static RRObjectSubType.Usage IRON = new RRObjectSubType.Usage("iron", 1);
    
    /**
     * The private constructor is called only here, giving exactly one Mine instance.
     */
    public final static Mine TYPE = new Mine();
    
    private Mine() {
        this.description("A mine for extracting ore or minerals, either by tunneling or stripping.");
        this.icon(Source.getIcon("/org/cymetix/model/world/structure/Mine.png"));
        this.renderer(new LocationRenderer(0.0005235987755982988));
        this.setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(50, 100));
        this.pluralName("Mines");
        this.associateWith(Owner.class);
        this.associateWith(Tenant.class);
        // Structure is associated twice, each call with its own event group: construction events
        // here, and Retired, Destroyed and Abandoned on the next line.
        this.associateWith(Structure.class).add(Built.class).add(BeginConstruction.class).add(FinishConstruction.class);
        this.associateWith(Structure.class).add(Retired.class).add(Destroyed.class).add(Abandoned.class);
        this.associateWith(Location.class);
        this.setAllowedLocationRelationshipClass(Location.class);
    }
    
}
