/*
 * Defines the Lake object type, kept in TYPE. Its 2D and 3D renderers and estimator match Bay's.
 * It adds an Owner association and a shorter Territory event list, with Territory as the allowed
 * location relationship class.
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
import org.cymetix.model.world.planet.event.Created;
import org.cymetix.model.world.planet.event.Drained;
import org.cymetix.model.world.planet.event.Dredged;
import org.cymetix.model.world.planet.event.Silted;

/**
 * A type of object that represents a small lake.
 *
 */
public class Lake extends RRObjectType {

    public static final Lake TYPE = new Lake();

    private Lake() {
        description("A type of object that represents a small lake.");
        icon(Source.getIcon("/org/cymetix/model/world/planet/Lake.png"));

        renderer(new TerritoryRenderer(null)
                .fillInterior(Terrain.OCEAN.renderer()));
        
        // Identical values to Bay's water renderer, so edits to one usually belong in both.
        renderer3D(new Territory3DRenderer(Material.Water, Color.fromHex("#72AED5"))
                .height(0.04f)
                .elevation(0f)
                .opacity(1f)
                .polygonOffset(1, 40));

        setDurationEstimator(new StateTimelineDurationEstimator.GeoDateEstimator());
       
        pluralName("Lakes");

        // Owner is associated here but not on Bay.
        associateWith(Owner.class);
        // Dredged and Created form the first Territory call, and Drained and Silted the second;
        // Bay's second call also adds Filled and Ended.
        associateWith(Territory.class)
            .add(Dredged.class)
            .add(Created.class);
        associateWith(Territory.class)
            .add(Drained.class)
            .add(Silted.class);

        setAllowedLocationRelationshipClass(Territory.class);

    }

}
