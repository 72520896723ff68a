/*
 * Defines the single Bay object type, kept in TYPE. A private constructor configures it through
 * inherited RRObjectType calls. It sets a description and icon, an ocean-filled 2D territory
 * renderer, a water 3D renderer and a geologic-date duration estimator. It also sets the plural
 * name, the Territory associations with their events, and Territory as the allowed location
 * relationship class.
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
import org.cymetix.model.world.planet.event.Created;
import org.cymetix.model.world.planet.event.Drained;
import org.cymetix.model.world.planet.event.Dredged;
import org.cymetix.model.world.planet.event.Ended;
import org.cymetix.model.world.planet.event.Filled;
import org.cymetix.model.world.planet.event.Silted;

/**
 * A type of object that represents a bay, harbor, inlet, small sea, or large
 * lake. It is primarily to define shorelines near cities with extra-high
 * precision.
 *
 */
public class Bay extends RRObjectType {

    /**
     * Built once when the class is initialized; the constructor is private, so other code gets
     * this type only through this field.
     */
    public static final Bay TYPE = new Bay();

    private Bay() {
        description("A type of object that represents a bay, harbor, inlet, small sea, or large lake. It is primarily to define shorelines near cities with extra-high precision.");
        icon(Source.getIcon("/org/cymetix/model/world/planet/Bay.png"));

        renderer(new TerritoryRenderer(null)
                .fillInterior(Terrain.OCEAN.renderer()));
        
        // Lake passes identical material, hex color, height, elevation, opacity and polygon
        // offset, so keep the two in step if both water types should match.
        renderer3D(new Territory3DRenderer(Material.Water, Color.fromHex("#72AED5"))
                .height(0.04f)
                .elevation(0f)
                .opacity(1f)
                .polygonOffset(1, 40));

        setDurationEstimator(new StateTimelineDurationEstimator.GeoDateEstimator());
       
        pluralName("Bays");

        // Territory is associated in two separate calls: this one adds Created and Dredged, and
        // the next adds Drained, Filled, Ended and Silted.
        associateWith(Territory.class)
            .add(Created.class)
            .add(Dredged.class);

        associateWith(Territory.class)
            .add(Drained.class)
            .add(Filled.class)
            .add(Ended.class)
            .add(Silted.class);

        setAllowedLocationRelationshipClass(Territory.class);

    }

}
