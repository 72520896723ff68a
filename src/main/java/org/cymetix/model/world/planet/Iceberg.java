/*
 * Defines the Iceberg object type, kept in TYPE, which uses Movement instead of Territory or
 * Location. It is drawn with a MovementRenderer, given a simple date estimator, and associated
 * with Movement carrying Formed and Melted.
 */
package org.cymetix.model.world.planet;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.world.location.relationship.Movement;
import org.cymetix.model.world.location.relationship.MovementRenderer;
import org.cymetix.model.world.planet.event.Formed;
import org.cymetix.model.world.planet.event.Melted;

public class Iceberg extends RRObjectType {

    public static final Iceberg TYPE = new Iceberg();

    private Iceberg() {
        description("An iceberg");
        icon(Source.getIcon("/org/cymetix/model/world/planet/Iceberg.png"));

        pluralName("Icebergs");

        // The zoom threshold is the literal 0.01, and no 3D renderer is set for this type.
        renderer(new MovementRenderer()
                .zoomThreshold(0.01));

        // Arguments 1 and 1, against 100 and 300 for Cemetery, Farmland and Orchard and 50 and 300
        // for Park.
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(1, 1));
        
        // Movement is both the relationship carrying the events and the allowed location
        // relationship class set below.
        associateWith(Movement.class)
            .add(Formed.class)
            .add(Melted.class);

        setAllowedLocationRelationshipClass(Movement.class);

    }

}
