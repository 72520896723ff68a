/*
 * Defines the causeway object type. It is placed by Territory and drawn as a pavement-filled area,
 * and it lists a build event and its ending events.
 */
package org.cymetix.model.world.structure;

import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.world.location.event.Built;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.planet.event.Abandoned;
import org.cymetix.model.world.planet.event.Razed;
import org.cymetix.model.world.structure.event.Destroyed;

/**
 * A built stretch of land under a road or rail line and through a body
 * of water.
 */
public class Causeway extends RRObjectType {

    /** The static reference to the type. */
    public static final Causeway TYPE = new Causeway();

    /**
     * Constructs the singleton for this class.
     */
    private Causeway() {
        this.description("A built stretch of land under a road or rail "
                + "line and through a body of water.");

        this.icon(Source.getIcon("/org/cymetix/model/world/structure/Causeway.png"));

        // No outline stroke is passed. The area is filled with the pavement terrain renderer, with
        // zoom threshold 0.00001.
        this.renderer(new TerritoryRenderer(null).fillInterior(Terrain.PAVEMENT.renderer()).zoomThreshold(0.00001));

        // The estimator arguments are 100 and 300, larger than the 50 and 100 used for buildings.
        this.setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(100, 300));

        this.pluralName("Causeways");

        this.associateWith(Territory.class).add(Built.class);

        // Abandoned and Razed here are the planet event classes, not the structure-package ones
        // used by Building.
        this.associateWith(Territory.class).add(Abandoned.class).add(Destroyed.class)
                .add(Razed.class);

        this.setAllowedLocationRelationshipClass(Territory.class);
    }
}
