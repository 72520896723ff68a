/*
 * Defines the Hill object type, kept in TYPE. It has a hill-filled 2D territory renderer with a
 * literal zoom threshold and a grass 3D territory that uses the object color. It has a
 * geologic-date estimator and a bare Territory association, with Territory as the allowed location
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

/**
 * A hill or other landscape feature below an elevation of 300m (1000ft)
 *
 */
public class Hill extends RRObjectType {

    public static final Hill TYPE = new Hill();

    private Hill() {
        description("A hill or other landscape feature below an elevation of 300m (1000ft)");
        icon(Source.getIcon("/org/cymetix/model/world/planet/Hill.png"));

        // The threshold is the literal 1e-6 rather than a value computed from a tile zoom level;
        // Park uses the literal 1e-3.
        renderer(new TerritoryRenderer(null)
                .fillInterior(Terrain.HILL.renderer())
                .zoomThreshold(1e-6));
        
        // Hill alone among these types chains useObjectColor(true), and its polygonOffset second
        // argument of 180 is the largest in the package.
        renderer3D(new Territory3DRenderer(Material.Grass, Color.fromHex("#AFC8A2"))
                .height(0.01f)
                .elevation(0f)
                .opacity(1f)
                .useObjectColor(true)
                .polygonOffset(1, 180));

        setDurationEstimator(new StateTimelineDurationEstimator.GeoDateEstimator());
       
        pluralName("Hills");

        // Territory is associated with no event classes added.
        associateWith(Territory.class);

        setAllowedLocationRelationshipClass(Territory.class);

    }

}
