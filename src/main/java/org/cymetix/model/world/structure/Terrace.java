/*
 * Defines the single Terrace type descriptor for area objects. Its renderer is a TerritoryRenderer
 * built with a null argument, with its interior filled by the pavement terrain renderer and a zoom
 * threshold of 0.001. It associates owner and territory, with build, destruction, renovation,
 * excavation and burial events on Territory. Placement is limited to Territory relationships.
 */
package org.cymetix.model.world.structure;

import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.world.location.event.Built;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.structure.event.Buried;
import org.cymetix.model.world.structure.event.Destroyed;
import org.cymetix.model.world.structure.event.Excavated;
import org.cymetix.model.world.structure.event.Renovated;

public class Terrace extends RRObjectType {

    /**
     * The constructor is private and is called only here, making this the single instance.
     */
    public final static Terrace TYPE = new Terrace();
    
    private Terrace() {
        this.description("A built terrace with a retaining wall and a flat area, either paved or for agriculture.");
        this.icon(Source.getIcon("/org/cymetix/model/world/planet/Terrace.png"));
        this.renderer(new TerritoryRenderer(null).fillInterior(Terrain.PAVEMENT.renderer()).zoomThreshold(0.001));
        this.setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(50, 300));
        this.pluralName("Terraces");
        this.associateWith(Owner.class);
        // Territory is associated twice with separate event groups. Built comes from the location
        // event package, while the other events come from the structure event package.
        this.associateWith(Territory.class).add(Built.class).add(Destroyed.class);
        this.associateWith(Territory.class).add(Renovated.class).add(Excavated.class).add(Buried.class);
        this.setAllowedLocationRelationshipClass(Territory.class);
    }
    
}
