/*
 * Declares the track relationship of rail tracks, naming `TrackData` as its aggregate data and
 * `TrackHandler` for proposals and interpolation.
 */
package org.cymetix.model.world.route.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.view.DataGraph;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.world.route.RailTracks;

/**
 * The Track relationship describes the structure of the rail tracks.
 */
@Relationship.Icon("/org/cymetix/model/world/route/relationship/Track.png")
@Relationship.Individual
@Relationship.Aggregate(
    data = TrackData.class,
    handler = TrackHandler.class,
    interpolator = TrackHandler.class,
    view = DataGraph.class)
@MetaDataAnnotations.Featured
@MetaDataAnnotations.HistoricalMeaning("The structure of the rail tracks.")
public class Track extends Relationship
{
    /**
     * Restricts the link's target to `RailTracks` objects.
     */
    @RelationshipLink.AllowedObjects(RailTracks.class)
    public static class OfTracks extends RelationshipLink {}
}
