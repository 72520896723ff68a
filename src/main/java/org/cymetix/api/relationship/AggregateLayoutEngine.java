/*
 * Turns a location into a stream of placements, each pairing a data item with a coordinate and an
 * angle. The edge implementation walks every edge of a territory's main region border, including
 * the closing edge back to the first vertex. Along each edge it spaces copies of one structure
 * template at fixed intervals.
 */
package org.cymetix.api.relationship;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.stream.Stream;

import org.cymetix.api.data.Condition;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Projection;
import org.cymetix.api.data.Region;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.model.world.location.relationship.TerritoryData;
import org.cymetix.model.world.structure.relationship.StructureData;

@Deprecated
public interface AggregateLayoutEngine<D extends AggregateRelationship>
extends Serializable {

    Stream<Layout<D>> layout(Location location);

    /**
     * Immutable placement record whose angle is in radians, as produced by Math.atan2.
     */
    public static class Layout<D> implements Serializable {

        public final D data;
        public final Coordinate c;
        public final double angle;

        public Layout(
            final D data,
            final Coordinate c,
            final double angle
        ) {
            this.data = data;
            this.c = c;
            this.angle = angle;
        }
    }

    public static class EdgeLayout implements AggregateLayoutEngine<StructureData> {

        /**
         * The facade is 15 m wide, so with the 3 m gap successive buildings along an edge start 18
         * m apart.
         */
        private final double defaultBuildingFacadeWidth = 2d * 7.5d;
        private final double defaultBuildingGap = 3d;

        /**
         * Every Layout returned carries this same instance, so a change to it shows in all
         * placements. Its block spans (0,-15,0) to (15,30,3).
         */
        private final StructureData template = (
            new StructureData(null)
            .condition(Condition.NORMAL)
            .pattern3D(
                new Pattern3D(String.format(
                    "pattern3d = [Unspecified] block (0,%.2f,0) (%.2f,%.2f,3);",
                    0d - defaultBuildingFacadeWidth,
                    defaultBuildingFacadeWidth,
                    2d * defaultBuildingFacadeWidth
                ))
            )
        );

        @Override
        public Stream<Layout<StructureData>> layout(Location location) {

            // The location must be a TerritoryData or the cast throws ClassCastException, and only
            // the main region's border is laid out.
            final Region r = ((TerritoryData) location).getMainRegion(); // TODO - support multiple?

            // Being true, the loop visits every vertex and the wrap below adds the edge from the
            // last vertex back to vertex 0.
            final boolean closedPolygon = true;

            final ArrayList<Layout<StructureData>> list = new ArrayList<>();

            for (
                int i = 0;
                i < (
                    r.getNumberOfBorderCoordinates()
                    - (closedPolygon ? 0 : 1)
                );
                i++
            ) {

                final Coordinate c0 = r.getBorderCoordinate(i);
                final Coordinate c1 = r.getBorderCoordinate(
                    i + 1 < r.getNumberOfBorderCoordinates()
                    ? i + 1
                    : 0
                );

                final double vlength = Projection.Mercator.getDistanceInM(c0, c1);

                // An edge heading due east gives π, and one heading due north gives π/2.
                final double angle = Math.atan2(
                    -c0.latitude + c1.latitude,
                    c0.longitude - c1.longitude
                );

                // For a 50 m edge, buildings go at j=7.5 and j=25.5, and j=43.5 stops the loop
                // because 58.5 is not below 50. A zero-length edge places none, so the division by
                // vlength below never sees zero.
                for (
                    double j = this.defaultBuildingFacadeWidth / 2d; // we'll leave gaps between buildings
                    (j + this.defaultBuildingFacadeWidth) < vlength; // TODO - adjust so there's an ideal gap (like 3m)
                    j += this.defaultBuildingFacadeWidth + this.defaultBuildingGap
                ) {

                    // Interpolate the position along the edge from c0 towards c1
                    final Coordinate c = new Coordinate(
                          (c0.latitude * (1 - (j / vlength)))
                        + (c1.latitude * ((0 + j) / vlength)),
                          (c0.longitude * (1 - (j / vlength)))
                        + (c1.longitude * ((0 + j) / vlength))
                    );

                    list.add(new Layout<>(this.template, c, angle));
                }
            }

            // A border with no coordinates yields an empty stream.
            return list.stream();
        }
    }
}
