/*
 * Defines the Park object type, kept in TYPE, which implements TypeThatAllowsSubTypes. It has a
 * field-filled 2D territory with a literal zoom threshold, an opaque grass slab in 3D, a simple
 * date estimator and an Owner association. Its Territory events are split into
 * Commissioned/Established and Decommissioned/Disestablished.
 */
package org.cymetix.model.world.planet;

import org.cymetix.api.data.Color;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render3d.Territory3DRenderer;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.planet.event.Commissioned;
import org.cymetix.model.world.planet.event.Decommissioned;
import org.cymetix.model.world.planet.event.Disestablished;
import org.cymetix.model.world.planet.event.Established;

public class Park extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {

    public static final Park TYPE = new Park();

    private Park() {
        description("Park land");
        icon(Source.getIcon("/org/cymetix/model/world/planet/Park.png"));

        // The threshold is the literal 1e-3 instead of the tile-level-8 value used by Cemetery,
        // which has the same FIELD fill.
        renderer(new TerritoryRenderer(null)
                .fillInterior(Terrain.FIELD.renderer())
                .zoomThreshold(1e-3));
        
        // Same height and polygon offset as Cemetery and Beach, but with full opacity where
        // Cemetery uses 0.5f.
        renderer3D(new Territory3DRenderer(Material.Grass, Color.fromHex("#60B260"))
                .height(0.01f)
                .elevation(0f)
                .opacity(1f)
                .polygonOffset(1, 1));
      
        // The first argument is 50, where Cemetery, Farmland and Orchard pass 100; the second is
        // 300 in all four.
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(50, 300));
        
        pluralName("Park land");

        associateWith(Owner.class);

        // Commissioned and Established form the first Territory call, and Decommissioned and
        // Disestablished the second; these are planet.event classes.
        associateWith(Territory.class)
            .add(Commissioned.class)
            .add(Established.class);

        associateWith(Territory.class)
            .add(Decommissioned.class)
            .add(Disestablished.class);

        setAllowedLocationRelationshipClass(Territory.class);

    }

}
