/*
 * Finds the enclosed open area around a starting coordinate on a given date, treating roads,
 * rivers, streams, bays and lakes as barriers. The public determineCityBlockRegion checks its
 * input and builds a flat metric projection centred on the start, so the start sits at (0,0). It
 * also builds a square search window of ±1200 m and a matching latitude/longitude box, then
 * collects each feature's barrier geometry clipped to that window. The private overload subtracts
 * the union of the barriers from the window. It keeps the largest hole-free piece that covers the
 * origin, stays clear of the window edge and fits within 1000 m per side, then converts that piece
 * back into a Region.
 */
package org.cymetix.kernal.engine.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.operation.union.UnaryUnionOp;
import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.api.data.Path;
import org.cymetix.api.data.Projection;
import org.cymetix.api.data.Region;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.kernal.Directory;
import org.cymetix.model.world.location.relationship.TerritoryData;
import org.cymetix.model.world.planet.Bay;
import org.cymetix.model.world.planet.Lake;
import org.cymetix.model.world.route.River;
import org.cymetix.model.world.route.Road;
import org.cymetix.model.world.route.Stream;
import org.cymetix.model.world.route.relationship.RouteData;

public class StructureAssistant {
    public static final double MAXIMUM_CITY_BLOCK_SIZE_IN_METERS = 1000.0;

    private static final double ROAD_DEFAULT_WIDTH_IN_METERS = 8.0;
    private static final double RIVER_DEFAULT_WIDTH_IN_METERS = 150.0;
    private static final double STREAM_DEFAULT_WIDTH_IN_METERS = 10.0;
    private static final double SEARCH_MARGIN_IN_METERS = 200.0;
    private static final double WINDOW_CONTACT_TOLERANCE_IN_METERS = 0.01;

    /**
     * Flat approximation in meters around one origin: x is the eastward offset and y the northward
     * offset, each scaled by equirectangular meters per degree at the origin's latitude, so it is
     * only reasonable over the short distances of the search window.
     */
    private static class LocalMetricProjection {
        private final Coordinate origin;
        private final double metersPerLatitude;
        private final double metersPerLongitude;

        LocalMetricProjection(Coordinate origin) {
            this.origin = origin;
            metersPerLatitude = Projection.Equirectangular.getMPerLatitude(origin.latitude);
            metersPerLongitude = Projection.Equirectangular.getMPerLongitudeAtLatitude(origin.latitude);

            // Near a pole meters per longitude approaches zero, and dividing by it in
            // toCymeTixCoordinate and createSearchBounds would give huge or infinite values, so
            // construction fails instead.
            if (!Double.isFinite(metersPerLongitude) || Math.abs(metersPerLongitude) < 1) {
                throw new IllegalArgumentException("Can not determine a city block this close to a pole.");
            }
        }

        org.locationtech.jts.geom.Coordinate toMetricCoordinate(Coordinate coordinate) {
            return new org.locationtech.jts.geom.Coordinate(
                    (coordinate.longitude - origin.longitude) * metersPerLongitude,
                    (coordinate.latitude - origin.latitude) * metersPerLatitude);
        }

        /**
         * Exact inverse of toMetricCoordinate, so the metric point (0,0) maps back to the origin.
         */
        Coordinate toCymeTixCoordinate(org.locationtech.jts.geom.Coordinate coordinate) {
            return new Coordinate(origin.latitude + coordinate.y / metersPerLatitude,
                    origin.longitude + coordinate.x / metersPerLongitude);
        }
    }

    /**
     * Throws IllegalArgumentException for a null, NOWHERE or non-finite coordinate, a null date,
     * or a start too close to a pole; returns empty when no barrier reaches the search area or no
     * enclosed area qualifies.
     */
    public static Optional<Region.Editable> determineCityBlockRegion(Coordinate startingCoordinate, CalendarDate date) {
        if (startingCoordinate == null || startingCoordinate == Coordinate.NOWHERE
                || !Double.isFinite(startingCoordinate.latitude)
                || !Double.isFinite(startingCoordinate.longitude)) {
            throw new IllegalArgumentException("A valid starting coordinate is required.");
        }

        if (date == null) {
            throw new IllegalArgumentException("A date is required.");
        }

        LocalMetricProjection projection = new LocalMetricProjection(startingCoordinate);
        GeometryFactory geometryFactory = new GeometryFactory();
        Polygon searchWindow = createSearchWindow(geometryFactory);
        CoordinateBounds searchBounds = createSearchBounds(startingCoordinate, projection);
        List<Geometry> barriers = new ArrayList<>();

        // Only features that exist on the date are considered; addBarrierGeometry appends its
        // results to the shared barriers list.
        Directory.getCurrentWorld().objects()
                .filter(object -> isEnclosingFeature(object) && object.existsOn(date))
                .forEach(object -> addBarrierGeometry(object, date, searchBounds, projection, searchWindow,
                        geometryFactory, barriers));

        // With no barriers the whole window would be open and touch its own edge, so it could
        // never qualify; returning early also skips the union.
        if (barriers.isEmpty()) {
            return Optional.empty();
        }

        return determineCityBlockRegion(projection, geometryFactory, searchWindow, barriers);
    }

    private static Optional<Region.Editable> determineCityBlockRegion(LocalMetricProjection projection,
            GeometryFactory geometryFactory, Polygon searchWindow,
            List<Geometry> barriers) {
        // The union merges overlapping corridors and water bodies so that the difference splits
        // the window into separate open pieces, possibly as a MultiPolygon.
        Geometry combinedBarriers = UnaryUnionOp.union(barriers);
        Geometry openArea = searchWindow.difference(combinedBarriers);
        // The starting coordinate is the projection origin, so in metric space it is always (0,0).
        Point startingPoint = geometryFactory.createPoint(new org.locationtech.jts.geom.Coordinate(0, 0));
        Geometry windowBoundary = searchWindow.getBoundary();
        Polygon bestCandidate = null;

        for (int i = 0; i < openArea.getNumGeometries(); i++) {
            Geometry part = openArea.getGeometryN(i);

            if (!(part instanceof Polygon candidate)) {
                continue;
            }

            // covers also accepts a start lying exactly on a piece's edge; pieces with holes are
            // skipped, for example one that surrounds a lake touching no road.
            if (!candidate.covers(startingPoint) || candidate.getNumInteriorRing() > 0) {
                continue;
            }

            // If a traversable area touches the search window, it extends beyond the max city block size.
            if (candidate.getBoundary().distance(windowBoundary) <= WINDOW_CONTACT_TOLERANCE_IN_METERS) {
                continue;
            }

            Envelope envelope = candidate.getEnvelopeInternal();

            // A piece clear of the 2400 m wide window could still be far wider than a block, so
            // each side is capped: an envelope of 1200 m by 300 m is rejected, while one of 800 m
            // by 600 m passes.
            if (envelope.getWidth() > MAXIMUM_CITY_BLOCK_SIZE_IN_METERS
                    || envelope.getHeight() > MAXIMUM_CITY_BLOCK_SIZE_IN_METERS) {
                continue;
            }

            // When several pieces qualify the largest area wins, and on a tie the first piece
            // found is kept.
            if (bestCandidate == null || candidate.getArea() > bestCandidate.getArea()) {
                bestCandidate = candidate;
            }
        }

        return bestCandidate == null
                ? Optional.empty()
                : Optional.of(toRegion(bestCandidate, projection));
    }

    private static boolean isEnclosingFeature(RRObject object) {
        return object.type() == Road.TYPE
                || object.type() == River.TYPE
                || object.type() == Stream.TYPE
                || object.type() == Bay.TYPE
                || object.type() == Lake.TYPE;
    }

    /**
     * Routes become corridors by buffering the center line by half the width, while bays and lakes
     * use their territory region polygons. Both kinds are clipped to the window and only non-empty
     * results are added. Features with missing location data, or with bounds outside the search
     * box, are skipped silently.
     */
    private static void addBarrierGeometry(RRObject object, CalendarDate date, CoordinateBounds searchBounds,
            LocalMetricProjection projection, Polygon searchWindow, GeometryFactory geometryFactory,
            List<Geometry> barriers) {
        State state = object.stateOn(date);

        if (object.type() == Road.TYPE || object.type() == River.TYPE || object.type() == Stream.TYPE) {
            RouteData routeData = state.location(RouteData.class);

            if (routeData == null
                    || routeData.route() == null
                    || routeData.route().getNumberOfCoordinates() < 2
                    || routeData.getBounds() == null
                    || !routeData.getBounds().intersects(searchBounds)) {
                return;
            }

            LineString centerLine = toLineString(routeData.route(), projection, geometryFactory);
            // A finite, positive width from HasWidthData is used; otherwise the per-type default
            // applies, so a road without width data is buffered 4 m to each side.
            double width = state.relationshipWhich(Appearance.HasWidthData.class)
                    .map(Appearance.HasWidthData::width)
                    .filter(value -> Double.isFinite(value) && value > 0)
                    .orElseGet(() -> defaultWidthFor(object));
            Geometry barrier = centerLine.buffer(width / 2.0).intersection(searchWindow);

            if (!barrier.isEmpty()) {
                barriers.add(barrier);
            }

            return;
        }

        TerritoryData territoryData = state.location(TerritoryData.class);

        if (territoryData == null
                || territoryData.getBounds() == null
                || !territoryData.getBounds().intersects(searchBounds)) {
            return;
        }

        for (Region region : territoryData.regions()) {
            if (region == null
                    || region.getNumberOfBorderCoordinates() < 3
                    || region.getBounds() == null
                    || !region.getBounds().intersects(searchBounds)) {
                continue;
            }

            Geometry barrier = toPolygon(region, projection, geometryFactory);

            // buffer(0) is the usual JTS repair for self-intersecting polygons, letting the later
            // intersection and union run on valid geometry.
            if (!barrier.isValid()) {
                barrier = barrier.buffer(0.0);
            }

            barrier = barrier.intersection(searchWindow);

            if (!barrier.isEmpty()) {
                barriers.add(barrier);
            }
        }
    }

    /**
     * Any type that is neither a river nor a stream, which here means a road, gets the road width.
     */
    private static double defaultWidthFor(RRObject object) {
        if (object.type() == River.TYPE) {
            return RIVER_DEFAULT_WIDTH_IN_METERS;
        }

        if (object.type() == Stream.TYPE) {
            return STREAM_DEFAULT_WIDTH_IN_METERS;
        }

        return ROAD_DEFAULT_WIDTH_IN_METERS;
    }

    private static CoordinateBounds createSearchBounds(Coordinate startingCoordinate,
            LocalMetricProjection projection) {
        // The radius is 1000 m plus a 200 m margin, i.e. 1200 m, converted to degrees with the
        // same per-degree scales as the projection so that the box matches the metric window.
        double radius = MAXIMUM_CITY_BLOCK_SIZE_IN_METERS + SEARCH_MARGIN_IN_METERS;
        return new CoordinateBounds(
                startingCoordinate.longitude - radius / projection.metersPerLongitude,
                startingCoordinate.longitude + radius / projection.metersPerLongitude,
                startingCoordinate.latitude + radius / projection.metersPerLatitude,
                startingCoordinate.latitude - radius / projection.metersPerLatitude);
    }

    /**
     * Square from -1200 m to 1200 m on both axes around the origin; the ring repeats its first
     * coordinate at the end because JTS polygons need closed rings.
     */
    private static Polygon createSearchWindow(GeometryFactory geometryFactory) {
        double radius = MAXIMUM_CITY_BLOCK_SIZE_IN_METERS + SEARCH_MARGIN_IN_METERS;
        org.locationtech.jts.geom.Coordinate[] coordinates = {
                new org.locationtech.jts.geom.Coordinate(-radius, -radius),
                new org.locationtech.jts.geom.Coordinate(radius, -radius),
                new org.locationtech.jts.geom.Coordinate(radius, radius),
                new org.locationtech.jts.geom.Coordinate(-radius, radius),
                new org.locationtech.jts.geom.Coordinate(-radius, -radius)
        };
        return geometryFactory.createPolygon(coordinates);
    }

    private static LineString toLineString(Path path, LocalMetricProjection projection,
            GeometryFactory geometryFactory) {
        // Sized by getNumberOfCoordinates, so getPathAsCoordinates must yield exactly that many
        // coordinates.
        org.locationtech.jts.geom.Coordinate[] coordinates =
                new org.locationtech.jts.geom.Coordinate[path.getNumberOfCoordinates()];
        int i = 0;

        for (Coordinate coordinate : path.getPathAsCoordinates()) {
            coordinates[i++] = projection.toMetricCoordinate(coordinate);
        }

        return geometryFactory.createLineString(coordinates);
    }

    private static Polygon toPolygon(Region region, LocalMetricProjection projection,
            GeometryFactory geometryFactory) {
        // One extra slot holds the closing coordinate; a JTS ring needs at least four points,
        // which is why regions with fewer than three border coordinates are filtered out
        // beforehand.
        org.locationtech.jts.geom.Coordinate[] coordinates =
                new org.locationtech.jts.geom.Coordinate[region.getNumberOfBorderCoordinates() + 1];
        int i = 0;

        for (Coordinate coordinate : region.getBorderAsCoordinates()) {
            coordinates[i++] = projection.toMetricCoordinate(coordinate);
        }

        // A copy is used so the closing point is a separate object from the first.
        coordinates[i] = coordinates[0].copy();
        return geometryFactory.createPolygon(coordinates);
    }

    private static Region.Editable toRegion(Polygon polygon, LocalMetricProjection projection) {
        LinearRing ring = polygon.getExteriorRing();
        Region.Editable region = new Region.Editable();

        // Stops one short because the last ring point repeats the first, so the region holds an
        // open border, mirroring what toPolygon expects.
        for (int i = 0; i < ring.getNumPoints() - 1; i++) {
            region.addBorderCoordinate(projection.toCymeTixCoordinate(ring.getCoordinateN(i)));
        }

        return region;
    }
}
