/*
 * Declares the surface relationship of roads, registering `SurfaceData` as its aggregate data and
 * `SurfaceHandler` for both proposals and interpolation.
 */
package org.cymetix.model.world.route.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.view.DataGraph;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.world.route.Road;

/**
 * The Surface relationship describes the surface of a road.
 */
@Relationship.Icon("/org/cymetix/model/world/route/relationship/Surface.png")
@Relationship.Individual
@Relationship.Aggregate(
    data = SurfaceData.class,
    handler = SurfaceHandler.class,
    interpolator = SurfaceHandler.class,
    view = DataGraph.class)
@MetaDataAnnotations.Featured
@MetaDataAnnotations.HistoricalMeaning("The surface of a road.")
public abstract class Surface extends Relationship
{
    /**
     * Restricts the link's target to `Road` objects.
     */
    @RelationshipLink.AllowedObjects(Road.class)
    public static class OfRoad extends RelationshipLink {}
}
