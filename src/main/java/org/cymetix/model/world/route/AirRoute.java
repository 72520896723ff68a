/*
 * Defines the singleton object type for scheduled air routes, configured entirely in its private
 * constructor: description, icon, route renderer, duration estimator, plural name, Route
 * relationship and the lifecycle events it accepts.
 */
package org.cymetix.model.world.route;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.world.location.event.Abandoned;
import org.cymetix.model.world.location.event.Established;
import org.cymetix.model.world.location.event.Retired;
import org.cymetix.model.world.route.relationship.Route;
import org.cymetix.model.world.route.relationship.RouteRenderer;

/**
 * A regularly scheduled commercial air route.
 */
public class AirRoute extends RRObjectType {
    /**
     * The only instance; the private constructor prevents any other.
     */
    public static final AirRoute TYPE = new AirRoute();
    
    
    private AirRoute() {
        description("A regularly scheduled commercial air route.");
        icon(Source.getIcon("/org/cymetix/model/world/route/AirRoute.png")); 
        
        renderer(new RouteRenderer());
        setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(100, 500));
        
        pluralName("Air routes");
        
        associateWith(Route.class);
        
        // These events are added to the type itself rather than through an associateWith chain;
        // add returns a value that allows further chaining.
        add(Established.class);
        add(Retired.class).add(Abandoned.class);
        
        setAllowedLocationRelationshipClass(Route.class);
    }
}
