/*
 * Defines the Garden object type, kept in TYPE. It has an orchard-filled 2D territory renderer
 * with a tile-level-8 zoom threshold, a Farmland3DRenderer and an Owner association. It adds five
 * Territory events, with Territory as the allowed location relationship class.
 */
package org.cymetix.model.world.planet;

import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render3d.Farmland3DRenderer;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.planet.event.Clearcut;
import org.cymetix.model.world.planet.event.Decommissioned;
import org.cymetix.model.world.planet.event.Disestablished;
import org.cymetix.model.world.planet.event.Established;
import org.cymetix.model.world.planet.event.Planted;

/**
 * A garden patch.
 *
 */
public class Garden extends RRObjectType {

    public static final Garden TYPE = new Garden();

    private Garden() {
        description("A garden patch.");
        icon(Source.getIcon("/org/cymetix/model/world/planet/Garden.png"));

        // Fills with the ORCHARD terrain renderer, as Orchard does, while its 3D side reuses
        // Farmland3DRenderer like Farmland.
        renderer(new TerritoryRenderer(null)
                .fillInterior(Terrain.ORCHARD.renderer())
                .zoomThreshold(DisplayPosition.getZoomFromTileZoomLevel(8)));
        
        renderer3D(new Farmland3DRenderer());

        pluralName("Gardens");

        associateWith(Owner.class);

        // All five events go to Territory in one call; Established and Disestablished come from
        // the planet event package, as in Park, not the location one Cemetery imports.
        associateWith(Territory.class)
            .add(Established.class)
            .add(Planted.class)
            .add(Disestablished.class)
            .add(Decommissioned.class)
            .add(Clearcut.class);

        setAllowedLocationRelationshipClass(Territory.class);

    }

}
