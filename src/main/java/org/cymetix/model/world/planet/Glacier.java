/*
 * Defines the Glacier object type, kept in TYPE. It has an ice-filled 2D territory renderer, a
 * tall white 3D territory, a geologic-date estimator, and a Territory association whose only event
 * is Melted.
 */
package org.cymetix.model.world.planet;

import org.cymetix.api.data.Color;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render3d.Territory3DRenderer;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.planet.event.Melted;

/**
 * A glacier
 *
 */
public class Glacier extends RRObjectType {

    public static final Glacier TYPE = new Glacier();

    private Glacier() {
        description("A glacier");
        icon(Source.getIcon("/org/cymetix/model/world/planet/Glacier.png"));

        renderer(new TerritoryRenderer(null)
                .fillInterior(Terrain.ICE.renderer()));
        
        // Height 40f is far above the 0.01f to 0.04f used by the other Territory3DRenderer types
        // here, and no polygonOffset is chained.
        renderer3D(new Territory3DRenderer(Material.White, Color.fromHex("#FAFAFA"))
                .height(40f)
                .elevation(0f)
                .opacity(1f));

        setDurationEstimator(new StateTimelineDurationEstimator.GeoDateEstimator());
        
        pluralName("Glaciers");

        // Melted is the only event; Iceberg adds the same class alongside Formed.
        associateWith(Territory.class).add(Melted.class);

        setAllowedLocationRelationshipClass(Territory.class);

    }

}
