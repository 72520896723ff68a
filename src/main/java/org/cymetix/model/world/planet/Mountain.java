/*
 * Defines the Mountain object type, kept in TYPE, with a short setup. It has a description, an
 * icon, a soil-filled 2D territory renderer and a plural name. Territory is the association and
 * the allowed location relationship class, with no events, 3D renderer or duration estimator set
 * here.
 */
package org.cymetix.model.world.planet;

import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;

/**
 * A mountain or other landscape feature above an elevation of 300m (1000ft)
 *
 */
public class Mountain extends RRObjectType {

    public static final Mountain TYPE = new Mountain();

    private Mountain() {
        description("A mountain or other landscape feature above an elevation of 300m (1000ft)");
        icon(Source.getIcon("/org/cymetix/model/world/planet/Mountain.png"));

        // No zoom threshold is chained, as with Bay, Lake and Glacier.
        renderer(new TerritoryRenderer(null)
                .fillInterior(Terrain.SOIL.renderer()));

        pluralName("Mountains");

        // Territory is associated with no event classes added.
        associateWith(Territory.class);

        setAllowedLocationRelationshipClass(Territory.class);

    }

}
