/*
 * Defines the singleton object type for paved parking lots, drawn as a territory filled with
 * pavement terrain. The constructor links it to Owner and to Territory, adding two groups of
 * lifecycle events to Territory, and restricts its placement to Territory.
 */
package org.cymetix.model.world.route;

import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.world.location.event.Abandoned;
import org.cymetix.model.world.location.event.Built;
import org.cymetix.model.world.location.event.Retired;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.planet.event.Commissioned;
import org.cymetix.model.world.planet.event.Decommissioned;
import org.cymetix.model.world.planet.event.Disestablished;
import org.cymetix.model.world.planet.event.Established;
import org.cymetix.model.world.structure.event.Destroyed;

/**
 * A paved lot for storing vehicles.
 */
public class ParkingLot extends RRObjectType {
    public static final ParkingLot TYPE = new ParkingLot();
    
    
    private ParkingLot() {
        description("A paved parking lot for vehicles.");
        icon(Source.getIcon("/org/cymetix/model/world/planet/ParkingLot.png")); 
        
        // The renderer gets null as its argument, fills the interior with the pavement terrain
        // renderer and sets a zoom threshold of 0.001.
        renderer(new TerritoryRenderer(null)
                .fillInterior(Terrain.PAVEMENT.renderer())
                .zoomThreshold(0.001));
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(50, 300));
        
        pluralName("Parking Lots");
        
        // Owner is associated with no events.
        associateWith(Owner.class);
        // Established here is the planet event type, not the location one used by AirRoute and
        // MetroLine.
        associateWith(Territory.class)
                .add(Built.class).add(Commissioned.class)
                .add(Established.class);
        associateWith(Territory.class)
                .add(Retired.class).add(Destroyed.class).add(Abandoned.class)
                .add(Decommissioned.class).add(Disestablished.class);
        
        setAllowedLocationRelationshipClass(Territory.class);
    }
}
