/*
 * Defines the Cemetery object type, kept in TYPE. It has a field-filled 2D territory renderer
 * gated by a tile-level-8 zoom threshold, a half-opaque grass slab in 3D and a simple date
 * estimator. Territory events are split into Established, then Abandoned and Disestablished.
 * Territory is the allowed location relationship class.
 */
package org.cymetix.model.world.planet;

import org.cymetix.api.data.Color;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render3d.Territory3DRenderer;
import org.cymetix.model.world.location.event.Established;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.planet.event.Abandoned;
import org.cymetix.model.world.planet.event.Disestablished;

/**
 * A cemetery.
 *
 */
public class Cemetery extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {

    public static final Cemetery TYPE = new Cemetery();

    private Cemetery() {
        description("A cemetery.");
        icon(Source.getIcon("/org/cymetix/model/world/planet/Cemetery.png"));

        renderer(new TerritoryRenderer(null)
                .fillInterior(Terrain.FIELD.renderer())
                .zoomThreshold(DisplayPosition.getZoomFromTileZoomLevel(8)));
        
        // Opacity is 0.5f, while Beach and Park use 1f with the same height and polygon offset.
        renderer3D(new Territory3DRenderer(Material.Grass, Color.fromHex("#3C6E14"))
                .height(0.01f)
                .elevation(0f)
                .opacity(0.5f)
                .polygonOffset(1, 1));

        
        // Uses SimpleDateEstimator with 100 and 300, as Farmland and Orchard do, rather than the
        // GeoDateEstimator used by the natural features.
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(100, 300));
        
        pluralName("Cemeteries");

        // This Established is imported from the location event package, not the planet event
        // package that Park and Garden import, so they are different classes.
        associateWith(Territory.class)
            .add(Established.class);

        // Abandoned and Disestablished go in a second associateWith call on Territory.
        associateWith(Territory.class)
            .add(Abandoned.class)
            .add(Disestablished.class);

        setAllowedLocationRelationshipClass(Territory.class);

    }

}
