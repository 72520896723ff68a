/*
 * Defines the single object type for queues of people, with its icon, person renderer,
 * associations and Route as its only allowed kind of location. The nested Layout spreads place
 * marks along a route's path for drawing.
 */
package org.cymetix.model.demography;

import java.util.ArrayList;
import java.util.stream.Stream;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Path;
import org.cymetix.api.data.Projection;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.api.relationship.AggregateLayoutEngine;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.demography.culture.event.Dispersed;
import org.cymetix.model.demography.culture.event.Gathered;
import org.cymetix.model.demography.culture.event.Watched;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.technology.knowledge.event.Celebrated;
import org.cymetix.model.world.location.relationship.Arrangement;
import org.cymetix.model.world.route.relationship.Route;
import org.cymetix.model.world.route.relationship.RouteData;

public class Queue extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes
{
    /**
     * The only instance, because the constructor is private.
     */
    public static final Queue TYPE = new Queue();
    
    private Queue ()
    {
        description("A queue of people.");
        
        icon(Source.getIcon("/org/cymetix/model/demography/Queue.png"));
        
        renderer(new PersonRenderer());
        
        // Duration is estimated from name data, with both parameters set to 1.
        setDurationEstimator(new StateTimelineDurationEstimator.NameDataEstimator(1, 1));
        
        pluralName("Queues of people");
        
        associateWith(Owner.class);
        // Gathered, Celebrated, Watched and Dispersed are the events attached to the Route
        // association.
        associateWith(Route.class)
                .add(Gathered.class)
                .add(Celebrated.class)
                .add(Watched.class)
                .add(Dispersed.class);
        associateWith(Arrangement.class);
        setAllowedLocationRelationshipClass(Route.class);
    }
    
    /**
     * The location passed in must be RouteData, or the cast fails.
     */
    public static class Layout implements AggregateLayoutEngine<RouteData>
    {
        @Override
        public Stream<AggregateLayoutEngine.Layout<RouteData>> layout (Location location)
        {
            Path path = ((RouteData)location).route();
            ArrayList<AggregateLayoutEngine.Layout<RouteData>> list = new ArrayList<>();
            
            /**
             *  Create one of these for every 16.8 meters in length of route.
             */
            
            for (int i = 0 ; i < path.getNumberOfCoordinates() - 1 ; ++i)
            {
                Coordinate c0 = path.getCoordinate(i);
                Coordinate c1 = path.getCoordinate(i + 1);
                
                double dist = Projection.Mercator.getDistanceInM(c0, c1);
                
                // A 40 m segment gets marks at 0, 16.8 and 33.6 m. The segment's end point is not
                // marked, since the next segment marks its own start, and a zero-length segment
                // gets none.
                for (double j = 0 ; j < dist ; j += 16.8)
                {
                    // Straight-line blend of latitude and longitude by the fraction j / dist,
                    // while the distance itself comes from the Mercator projection.
                    Coordinate c = new Coordinate
                    (
                        (1 - j / dist) * c0.latitude + (0 + j / dist) * c1.latitude, 
                        (1 - j / dist) * c0.longitude + (0 + j / dist) * c1.longitude
                    );
                    
                    // Each mark has a null first argument and 0 as its last, and only the
                    // coordinate varies.
                    list.add(new AggregateLayoutEngine.Layout<RouteData>(null, c, 0));
                }
            }
            
            return list.stream();
        }
    }
}
