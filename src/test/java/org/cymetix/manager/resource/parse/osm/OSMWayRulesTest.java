package org.cymetix.manager.resource.parse.osm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;

import org.junit.jupiter.api.Test;
import org.cymetix.api.data.Coordinate;

/**
 * The rules that combining the ways of an Overpass result rests on.
 */
class OSMWayRulesTest {

    private static final HashMap<Long, Coordinate> nodes = new HashMap<>();

    /** A oneway way of ten nodes along the latitude given, in degrees, running east or west. */
    private static OSMOverpassResult.Way oneway(long id, double latitude, boolean east) {
        JsonArrayBuilder links = Json.createArrayBuilder();
        for (int i = 0; i < 10; i++) {
            long node = id * 100 + i;
            nodes.put(node, new Coordinate(Math.toRadians(latitude), Math.toRadians(12.0 + 0.0005 * (east ? i : 9 - i))));
            links.add(node);
        }
        OSMOverpassResult.Way way = new OSMOverpassResult.Way(Json.createObjectBuilder().add("id", id).add("nodes", links)
                .add("tags", Json.createObjectBuilder().add("highway", "primary").add("oneway", "yes")).build());
        way.resolveLinks(nodes);
        return way;
    }

    @Test
    void onewayWaysAreParallelLanesOnlyWithinTwentyMetres() {
        OSMOverpassResult.Way eastbound = oneway(1, 41.0, true);
        // about 11 m to the north, and about 1.1 km
        assertTrue(OSMOverpassResult.WayCombiner.areWaysParallelLanes(eastbound, oneway(2, 41.0001, false)));
        assertFalse(OSMOverpassResult.WayCombiner.areWaysParallelLanes(eastbound, oneway(3, 41.01, false)));
    }
}
