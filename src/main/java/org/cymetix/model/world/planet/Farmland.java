/*
 * Defines the Farmland object type, kept in TYPE. It has a farmland-filled 2D territory renderer
 * with a tile-level-8 zoom threshold, a Farmland3DRenderer and a simple date estimator. Besides
 * Territory with its Planted/Cleared and Abandoned/Razed events, it is associated with Owner and
 * Production. Orchard repeats this setup with orchard-specific renderers.
 */
package org.cymetix.model.world.planet;

import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render3d.Farmland3DRenderer;
import org.cymetix.model.economy.micro.Production;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.planet.event.Abandoned;
import org.cymetix.model.world.planet.event.Cleared;
import org.cymetix.model.world.planet.event.Planted;
import org.cymetix.model.world.planet.event.Razed;

/**
 * Farm land.
 *
 */
public class Farmland extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {

    public static final Farmland TYPE = new Farmland();

    private Farmland() {
        description("Farm land.");
        icon(Source.getIcon("/org/cymetix/model/world/planet/Farmland.png"));

        renderer(new TerritoryRenderer(null)
                .fillInterior(Terrain.FARMLAND.renderer())
                .zoomThreshold(DisplayPosition.getZoomFromTileZoomLevel(8)));
        
        // Takes no material or color arguments, unlike the Territory3DRenderer types; Garden uses
        // the same renderer class.
        renderer3D(new Farmland3DRenderer());
        
       // SimpleDateEstimator with 100 and 300, the same arguments as Cemetery and Orchard.
       setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(100, 300));
        
        pluralName("Farm land.");

        // Owner and Production are associated with no events, the same two calls Orchard makes.
        associateWith(Owner.class);
        associateWith(Production.class);

        // Planted and Cleared form the first Territory call and Abandoned and Razed the second,
        // the same grouping as Orchard.
        associateWith(Territory.class)
            .add(Planted.class)
            .add(Cleared.class);

        associateWith(Territory.class)
            .add(Abandoned.class)
            .add(Razed.class);

        setAllowedLocationRelationshipClass(Territory.class);

    }

}
