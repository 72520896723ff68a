/*
 * Defines the Beach object type, kept in TYPE. It has a beach-filled 2D territory renderer, a thin
 * sand slab in 3D and a geologic-date estimator, with Territory as both the associated and the
 * allowed location relationship class. Unlike Bay, it implements TypeThatAllowsSubTypes.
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
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.planet.event.Drained;
import org.cymetix.model.world.planet.event.Dredged;
import org.cymetix.model.world.planet.event.Silted;

public class Beach extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {
    
    public static final Beach TYPE = new Beach();

    private Beach() {
        description("An area of sand near water, such as beach, mudflats, or tidal flats.");
        icon(Source.getIcon("/org/cymetix/model/world/planet/Beach.png"));
        // The zoom threshold is computed from tile zoom level 8 rather than given as a literal;
        // Cemetery, Farmland, Garden and Orchard use the same call.
        renderer(new TerritoryRenderer(null)
                .fillInterior(Terrain.BEACH.renderer())
                .zoomThreshold(DisplayPosition.getZoomFromTileZoomLevel(8)));
        
        // Height 0.01f with polygonOffset(1, 1) is the same pair Cemetery and Park use, while Bay
        // and Lake use 0.04f with (1, 40).
        renderer3D(new Territory3DRenderer(Material.Sand, Color.fromHex("#D9CB7E"))
                .height(0.01f)
                .elevation(0f)
                .opacity(1f)
                .polygonOffset(1, 1));
          
        setDurationEstimator(new StateTimelineDurationEstimator.GeoDateEstimator());
        
        pluralName("Beach");

        // All three events go into one associateWith call, unlike Bay and Lake, which split their
        // Territory events over two calls.
        associateWith(Territory.class)
            .add(Drained.class)
            .add(Dredged.class)
            .add(Silted.class);
       
        setAllowedLocationRelationshipClass(Territory.class);
        
    }
    
}
