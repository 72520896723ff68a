/*
 * Defines the dock object type: a pavement-filled 2D area, a wooden 3D slab, ownership and
 * production relationships, and Territory with build and ending events. Territory is also the only
 * location relationship allowed.
 */
package org.cymetix.model.world.structure;

import org.cymetix.api.data.Color;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render3d.Territory3DRenderer;
import org.cymetix.model.economy.micro.Production;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.world.location.event.Built;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.planet.event.Abandoned;
import org.cymetix.model.world.planet.event.Razed;
import org.cymetix.model.world.structure.event.Destroyed;

/**
 * A boat or ship dock, located by a {@link Territory}.
 */
public class Dock extends RRObjectType {

    /** The static reference to the type. */
    public static final Dock TYPE = new Dock();

    /**
     * Constructs the singleton for this class.
     */
    private Dock() {
        this.description("A boat or ship dock.");

        this.icon(Source.getIcon("/org/cymetix/model/world/structure/Dock.png"));

        // The 2D renderer matches Causeway's: no stroke, pavement fill, zoom threshold 0.00001.
        this.renderer(new TerritoryRenderer(null).fillInterior(Terrain.PAVEMENT.renderer()).zoomThreshold(0.00001));

        // The 3D slab uses wood material and #969664, 0.5 high at elevation 0 with opacity 1.0,
        // where the block type uses opacity 0.
        this.renderer3D(new Territory3DRenderer(Material.Wood, Color.fromHex("#969664"))

                .height(0.5f)

                .elevation(0f)

                .opacity(1.0f));

        // The estimator arguments are 5 and 20, smaller than the 50 and 100 used for buildings.
        this.setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(5, 20));

        this.pluralName("Docks");

        this.associateWith(Owner.class);

        this.associateWith(Production.class);

        this.associateWith(Territory.class).add(Built.class);

        // As in Causeway, Abandoned and Razed come from the planet event package.
        this.associateWith(Territory.class).add(Abandoned.class).add(Destroyed.class)
                .add(Razed.class);

        this.setAllowedLocationRelationshipClass(Territory.class);
    }
}
