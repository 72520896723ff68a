/*
 * Defines the building object type, which allows subtypes, plus ten usage subtypes that each pair
 * a category with a level. The private constructor runs once, for TYPE. It sets the description,
 * icon, structure renderer, duration estimator and plural name, then lists the relationships a
 * building may hold and the events allowed on each. A building is placed through Location, unlike
 * the block type, which uses Territory.
 */
package org.cymetix.model.world.structure;

import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.world.location.event.Built;
import org.cymetix.model.world.location.event.Retired;
import org.cymetix.model.world.location.relationship.Location;
import org.cymetix.model.world.structure.event.Abandoned;
import org.cymetix.model.world.structure.event.BeginConstruction;
import org.cymetix.model.world.structure.event.Buried;
import org.cymetix.model.world.structure.event.Collapsed;
import org.cymetix.model.world.structure.event.Damaged;
import org.cymetix.model.world.structure.event.Dedicated;
import org.cymetix.model.world.structure.event.Demolished;
import org.cymetix.model.world.structure.event.Destroyed;
import org.cymetix.model.world.structure.event.Excavated;
import org.cymetix.model.world.structure.event.Explosion;
import org.cymetix.model.world.structure.event.FinishConstruction;
import org.cymetix.model.world.structure.event.Fire;
import org.cymetix.model.world.structure.event.Flooded;
import org.cymetix.model.world.structure.event.Opened;
import org.cymetix.model.world.structure.event.Renovated;
import org.cymetix.model.world.structure.event.Ruined;
import org.cymetix.model.world.structure.event.Submerged;
import org.cymetix.model.world.structure.relationship.Structure;
import org.cymetix.model.world.structure.relationship.StructureRenderer;
import org.cymetix.model.world.structure.relationship.Tenant;

/**
 * A {@link RRObjectType} that represents a building.
 * 
 * @apiviz.landmark
 */
public class Building extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {

    /**
     * Each usage pairs a category with a level from 0 to 2; for example, COMMERCIAL_MED is
     * ("commercial", 1).
     */
    public static final RRObjectSubType.Usage RESIDENTIAL_LOW = new RRObjectSubType.Usage("residential", 0);
    public static final RRObjectSubType.Usage RESIDENTIAL_MED = new RRObjectSubType.Usage("residential", 1);
    public static final RRObjectSubType.Usage RESIDENTIAL_HIGH = new RRObjectSubType.Usage("residential", 2);
    public static final RRObjectSubType.Usage COMMERCIAL_LOW = new RRObjectSubType.Usage("commercial", 0);
    public static final RRObjectSubType.Usage COMMERCIAL_MED = new RRObjectSubType.Usage("commercial", 1);
    public static final RRObjectSubType.Usage COMMERCIAL_HIGH = new RRObjectSubType.Usage("commercial", 2);
    public static final RRObjectSubType.Usage INDUSTRIAL_LOW = new RRObjectSubType.Usage("industrial", 0);
    public static final RRObjectSubType.Usage INDUSTRIAL_MED = new RRObjectSubType.Usage("industrial", 1);
    public static final RRObjectSubType.Usage INDUSTRIAL_HIGH = new RRObjectSubType.Usage("industrial", 2);
    /**
     * Government has only level 0. Static fields initialise in textual order, so all ten usages
     * exist before TYPE is built.
     */
    public static final RRObjectSubType.Usage GOVERNMENT = new RRObjectSubType.Usage("government", 0);

    /**
     * The type reference used by the API to link the integration layer.
     */
    public static final Building TYPE = new Building();

    /**
     * Constructs the singleton for this class.
     */
    private Building() {
        this.description("A type of object that represents a building.");
        this.icon(Source.getIcon("/org/cymetix/model/world/structure/Building.png"));
        // Buildings are drawn by StructureRenderer rather than the territory renderers used by
        // blocks, causeways and docks.
        this.renderer(new StructureRenderer());

        this.setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(50, 100));

        this.pluralName("Buildings");

        this.associateWith(Owner.class);

        // Unlike the block type's Tenant association, this one allows the Opened event.
        this.associateWith(Tenant.class).add(Opened.class);

        // Structure is associated three times: construction events, ending events, then other
        // events.
        this.associateWith(Structure.class).add(Built.class).add(BeginConstruction.class)
                .add(FinishConstruction.class);

        this.associateWith(Structure.class).add(Retired.class).add(Destroyed.class)
                .add(Demolished.class).add(Abandoned.class);

        // This last group includes Collapsed, which the block type does not list.
        this.associateWith(Structure.class).add(Buried.class).add(Damaged.class).add(Dedicated.class)
                .add(Excavated.class).add(Fire.class).add(Explosion.class).add(Flooded.class)
                .add(Renovated.class).add(Ruined.class).add(Collapsed.class)
                .add(Submerged.class);

        // Location is both associated here and set below as the allowed location relationship.
        this.associateWith(Location.class);

        this.setAllowedLocationRelationshipClass(Location.class);
    }
}
