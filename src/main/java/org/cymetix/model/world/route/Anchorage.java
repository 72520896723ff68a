/*
 * Defines the singleton object type for anchorage points, drawn as a location in 2D and as an icon
 * in 3D, and tied to the Location relationship for both association and placement.
 */
package org.cymetix.model.world.route;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render3d.Location3DRenderer;
import org.cymetix.manager.display.render3d.Renderer3D;
import org.cymetix.model.world.location.relationship.Location;
import org.cymetix.model.world.location.relationship.LocationRenderer;

/**
 * A location where boats can anchor
 */
public class Anchorage extends RRObjectType {
    public static final Anchorage TYPE = new Anchorage();
    
    
    private Anchorage() {
        description("A point in a bay or body of water where ships may anchor.");
        icon(Source.getIcon("/org/cymetix/model/world/route/Anchorage.png")); 
        
        renderer(new LocationRenderer(2.617993877991494e-05));    
        renderer3D(new Location3DRenderer()
                .icon(Renderer3D.IconStrategy.NORMAL, 9, -1));
        
        // Unlike the route types in this package, the first estimator argument here, 3000, is
        // larger than the second, 300.
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(3000, 300));
        
        pluralName("Anchorages");
        
        // Only the Location relationship is associated, and no events are added to it.
        associateWith(Location.class);
        setAllowedLocationRelationshipClass(Location.class);
    }
}
