/*
 * Defines the Forest object type, kept in TYPE. It has a 2D territory filled by a TreeRenderer, a
 * Tree3DRenderer, a geologic-date estimator, and an Owner association. Territory is associated
 * with Planted and Clearcut events and is the allowed location relationship class.
 */
package org.cymetix.model.world.planet;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render3d.Tree3DRenderer;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.planet.event.Clearcut;
import org.cymetix.model.world.planet.event.Planted;

/**
 * Forest land.
 *
 */
public class Forest extends RRObjectType {

    public static final Forest TYPE = new Forest();

    private Forest() {
        description("Forest land.");
        icon(Source.getIcon("/org/cymetix/model/world/planet/Forest.png"));

        // The fill is a TreeRenderer instance built here rather than a Terrain renderer, and no
        // zoom threshold is chained.
        renderer(new TerritoryRenderer(null)
                .fillInterior(new TreeRenderer()));
        
        // Tree3DRenderer is also used by Orchard.
        renderer3D(new Tree3DRenderer());
        
        setDurationEstimator(new StateTimelineDurationEstimator.GeoDateEstimator());
        
        pluralName("Forest land.");

        associateWith(Owner.class);

        // Clearcut is the same planet.event class that Garden adds.
        associateWith(Territory.class)
            .add(Planted.class)
            .add(Clearcut.class);

        setAllowedLocationRelationshipClass(Territory.class);

    }

}
