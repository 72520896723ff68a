/*
 * Defines the Orchard object type, kept in TYPE, set up like Farmland but with orchard rendering.
 * It has an orchard-filled 2D territory with a tile-level-8 zoom threshold and a Tree3DRenderer.
 * It has a simple date estimator and Owner and Production associations. Its Territory events are
 * Planted/Cleared and Abandoned/Razed.
 */
package org.cymetix.model.world.planet;

import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render3d.Tree3DRenderer;
import org.cymetix.model.economy.micro.Production;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.planet.event.Abandoned;
import org.cymetix.model.world.planet.event.Cleared;
import org.cymetix.model.world.planet.event.Planted;
import org.cymetix.model.world.planet.event.Razed;

/**
 * Farm land that is an orchard.
 *
 */
public class Orchard extends RRObjectType {

    public static final Orchard TYPE = new Orchard();

    private Orchard() {
        description("Farm land that is an orchard.");
        icon(Source.getIcon("/org/cymetix/model/world/planet/Forest.png"));

        // Uses the same ORCHARD terrain fill as Garden and the same tile-level-8 threshold as
        // Farmland.
        renderer(new TerritoryRenderer(null)
                .fillInterior(Terrain.ORCHARD.renderer())
                .zoomThreshold(DisplayPosition.getZoomFromTileZoomLevel(8)));
        
        // Tree3DRenderer is shared with Forest, while Farmland uses Farmland3DRenderer.
        renderer3D(new Tree3DRenderer());
        
        // SimpleDateEstimator with 100 and 300, matching Farmland and Cemetery.
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(100, 300));
        
        pluralName("Farm land that is an orchard.");

        // Owner and Production are associated with no events, mirroring Farmland.
        associateWith(Owner.class);
        associateWith(Production.class);

        // Planted and Cleared form the first Territory call and Abandoned and Razed the second,
        // the same grouping as Farmland.
        associateWith(Territory.class)
            .add(Planted.class)
            .add(Cleared.class);

        associateWith(Territory.class)
            .add(Abandoned.class)
            .add(Razed.class);

        setAllowedLocationRelationshipClass(Territory.class);

    }

}
