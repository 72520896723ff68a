package org.cymetix.api.data.element3d;

import jakarta.json.bind.annotation.JsonbProperty;
import jakarta.json.bind.annotation.JsonbTransient;
import jakarta.json.bind.annotation.JsonbTypeSerializer;

import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.List;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateRelativePosition;
import org.cymetix.api.data.Projection;
import org.cymetix.kernal.io.convert.TwoDecimalDoubleArraySerializer;

/**
 * This object uses a two dimensional polygon to create a turtle with sides extruded to the height
 * of the object.
 */
public class Polygon extends Footprint implements UserBuildingBlock {
    
    /**
     * pointsAsPath2D is the working shape. points caches it as an array, so every method that
     * replaces the path also sets points back to null.
     */
    @JsonbTransient
    public Path2D.Double pointsAsPath2D;

    // alternate representation of the above path2D shape, used for json serialization/deserilization
    @JsonbProperty("points")
    @JsonbTypeSerializer(TwoDecimalDoubleArraySerializer.class)
    public double[][] points = null;
    
    public Polygon() {
    }

    public Polygon(Polygon other) {
        setValue(other);
    }
    
    /**
     * Coordinates are converted to meters relative to relativeToCenterpoint. sync is not called
     * here, so dx, dy, sx and sy are not derived from these points.
     */
    public Polygon(List<Coordinate> points, Coordinate relativeToCenterpoint) {
        setValue(points, relativeToCenterpoint);
    }

    /**
     * The array is built from the path on first use and reused until a mutator clears it.
     */
    @Override
    @JsonbProperty("points")
    public double[][] points() {
        if (points != null) {
            return points;
        }
        // @IMPROVE: Hotpath calling this method should maintain cached internal points2D structure and only rebuild when needed.
        points = toPoints(pointsAsPath2D);
        return points;
    }

    /**
     * Moves the entire polygon by the given number of meters.
     * 
     * @param dx
     * @param dy
     */
    @Override
    public void move(float dx, float dy) {
        // rebuild the polygon moved by the given number of meters (would not be necessary with
        // internal set of Point2D objects that could just be updated)
        Path2D.Double points_rebuilt = new Path2D.Double();
        // Only move, line and close segments are copied into the rebuilt path. Any other segment
        // type is left out.
        PathIterator pi = pointsAsPath2D.getPathIterator(new AffineTransform());
        float[] point_in_meters = new float[6];
        while (!pi.isDone()) {
            int type = pi.currentSegment(point_in_meters);

            // A close segment carries no coordinates, so this shift only affects move and line
            // segments.
            point_in_meters[0] += dx;
            point_in_meters[1] += dy;

            switch (type) {
                case PathIterator.SEG_MOVETO -> {
                    points_rebuilt.moveTo(point_in_meters[0], point_in_meters[1]);
                }
                case PathIterator.SEG_LINETO -> {
                    points_rebuilt.lineTo(point_in_meters[0], point_in_meters[1]);
                }
                case PathIterator.SEG_CLOSE -> {
                    points_rebuilt.closePath();
                }
            }
            pi.next();
        }
        pointsAsPath2D = points_rebuilt;
        points = null;
        // The cache is cleared first, then sync recomputes the center and size from the shifted
        // path.
        sync();
    }

    /**
     * add the given point to the specified index position in the polygon. when indexOfPointToAdd is
     * zero, this function simply appends the point to the start of the polygon. correspondingly,
     * when indexOfPointToAdd is the first "free" index, and one over the last updateable index of
     * the polygon, then the function simply finds the last edge of the polygon and adds the new
     * point there.
     * 
     * @param indexOfPointToAdd
     * @param dx
     * @param dy
     */
    public void add(int indexOfPointToAdd, float dx, float dy) {
        // With no path yet, the point becomes a lone moveTo whatever the index, and no close is
        // added.
        if (pointsAsPath2D == null) {
            pointsAsPath2D = new Path2D.Double();
            pointsAsPath2D.moveTo(dx, dy);
            return;
        }
        
        // rebuild the polygon adding the given point to the list of points with origin segment
        // in position "indexOfPointToAdd" (would not be necessary with internal set of Point2D
        // objects that could just be updated)
        Path2D.Double points_rebuilt = new Path2D.Double();
        PathIterator pi = pointsAsPath2D.getPathIterator(new AffineTransform());
        float[] point_in_meters = new float[6];
        // index counts every segment, close included. For the path move A, line B, line C, close,
        // index 0 puts the new point first as the moveTo and A becomes a line. Index 3 puts it
        // just before the close, as the last vertex. An index past the last segment adds nothing.
        int index = 0;
        while (!pi.isDone()) {
            int type = pi.currentSegment(point_in_meters);

            // add the new point
            if (index == indexOfPointToAdd) {
                if (index == 0) {
                    points_rebuilt.moveTo(dx, dy);
                } else {
                    points_rebuilt.lineTo(dx, dy);
                }

                // since this new point is being added prior to the current segment, we can convert
                // the current segment to a line segment connecting to the new point.
                if (type != PathIterator.SEG_CLOSE) {
                    // The old segment that followed now continues from the new point, so the path
                    // keeps a single moveTo at its start.
                    type = PathIterator.SEG_LINETO;
                }
            }

            // add the existing point
            switch (type) {
                case PathIterator.SEG_MOVETO -> {
                    points_rebuilt.moveTo(point_in_meters[0], point_in_meters[1]);
                }
                case PathIterator.SEG_LINETO -> {
                    points_rebuilt.lineTo(point_in_meters[0], point_in_meters[1]);
                }
                case PathIterator.SEG_CLOSE -> {
                    points_rebuilt.closePath();
                }
            }
            index++;
            pi.next();
        }
        pointsAsPath2D = points_rebuilt;
        points = null;
    }

    /**
     * move the point at the given index to the given point. the indexOfPointToMove shares the same
     * structure as the add(...) function points. the boundaries of the indexOfPointToMove are 0 to
     * one less than the number of segments in the polygon.
     * 
     * @param indexOfPointToMove
     * @param dx
     * @param dy
     */
    public void move(int indexOfPointToMove, float dx, float dy) {
        // rebuild the polygon moving the point at position "indexOfPointToMove" to the given dx, dy
        // point (would not be necessary with internal set of Point2D objects that could just be
        // updated)
        Path2D.Double points_rebuilt = new Path2D.Double();
        PathIterator pi = pointsAsPath2D.getPathIterator(new AffineTransform());
        float[] point_in_meters = new float[6];
        int index = 0;
        while (!pi.isDone()) {
            int type = pi.currentSegment(point_in_meters);
            // Indices follow the same segment count as add. An index that lands on the close
            // segment changes nothing, because close ignores coordinates. sync is not called here.
            if (index == indexOfPointToMove) {
                point_in_meters[0] = dx;
                point_in_meters[1] = dy;
            }

            switch (type) {
                case PathIterator.SEG_MOVETO -> {
                    points_rebuilt.moveTo(point_in_meters[0], point_in_meters[1]);
                }
                case PathIterator.SEG_LINETO -> {
                    points_rebuilt.lineTo(point_in_meters[0], point_in_meters[1]);
                }
                case PathIterator.SEG_CLOSE -> {
                    points_rebuilt.closePath();
                }
            }
            index++;
            pi.next();
        }
        pointsAsPath2D = points_rebuilt;
        points = null;
    }

    /**
     * remove the point at the given index (prior to adding a new point). the minimum number of
     * points in a polygon is three. this algorithm does not strictly defend against attempts to
     * delete below minimum number of points, but will leave pointsAsPath2D in an empty state if
     * there are technically less than three points when delete(int) is called.
     * 
     * "remove" does not yet exist as a function because it's unclear if it would be needed or not.
     * 
     * @param indexOfPointToDelete
     */
    public void delete(int indexOfPointToDelete) {
        // rebuild the polygon without the point at indexOfPointToDelete (would not be necessary
        // with internal set of Point2D objects that could just be updated)
        Path2D.Double points_rebuilt = new Path2D.Double();
        PathIterator pi = pointsAsPath2D.getPathIterator(new AffineTransform());
        float[] point_in_meters = new float[6];
        int index = 0;
        while (!pi.isDone()) {
            int type = pi.currentSegment(point_in_meters);
            // The following segment's coordinates take the deleted slot but keep the deleted
            // segment's type. For move A, line B, line C, close, delete(0) gives move B, line C,
            // close. delete(2) turns C's slot into the close, giving move A, line B, close.
            if (index == indexOfPointToDelete) {
                // return to loop to pickup the "next" point, then swap the "next" type for the
                // current type, effectively jumping over the <indexOfPointToDelete> point
                pi.next();
                int type2 = pi.currentSegment(point_in_meters);

                // if the current point type is a move-to, set "next" point to a move-to. otherwise
                // leave it the same.
                if (type == (PathIterator.SEG_MOVETO)) {
                    type = PathIterator.SEG_MOVETO;
                }

                // if the next-next point is a close, set current point type to a close.
                if (type2 == (PathIterator.SEG_CLOSE)) {
                    type = PathIterator.SEG_CLOSE;
                }
            }

            switch (type) {
                case PathIterator.SEG_MOVETO -> {
                    points_rebuilt.moveTo(point_in_meters[0], point_in_meters[1]);
                }
                case PathIterator.SEG_LINETO -> {
                    points_rebuilt.lineTo(point_in_meters[0], point_in_meters[1]);
                }
                case PathIterator.SEG_CLOSE -> {
                    points_rebuilt.closePath();
                }
            }
            index++;
            pi.next();
        }
        pointsAsPath2D = points_rebuilt;
        points = null;
    }

    @Override
    public boolean contains(float xToTest, float yToTest) {
        // adjust the meters passed relative to the meters position of this object
        xToTest += dx;
        yToTest += dy;
        if (pointsAsPath2D == null) {
            return false;
        }
        return pointsAsPath2D.contains(xToTest, yToTest);
    }
    
    /**
     * Sets dx, dy to the mean of all move and line vertices, and sx, sy to the largest absolute x
     * and y. The square (-5,-5) (5,-5) (5,5) (-5,5) gives center 0,0 and size 5,5. A path with no
     * vertices divides by a zero count.
     */
    public final void sync() {
        // find center of all points and recenter on that point
        // @IMPROVE: calculate shape area and scale based off it
        PathIterator pi = pointsAsPath2D.getPathIterator(new AffineTransform());
        // The sums below start from the zeros set by these two calls.
        setRelativePosition(0, 0, 0);
        setSize(0, 0, 0);
        int point_count = 0; // divide final result by this value
        float[] point_in_meters = new float[6];
        while (!pi.isDone()) {
            int type = pi.currentSegment(point_in_meters);

            switch (type) {
                case PathIterator.SEG_MOVETO,
                        PathIterator.SEG_LINETO -> {
                    dx += point_in_meters[0];
                    dy += point_in_meters[1];
                    // record max absolute values as "size" to serve as first heuristic for the
                    // object shape and placement relative to other shapes.
                    // @IMPROVE: replace this with a more sane heuristic for "size" such as the
                    // area of the shape
                    sx = Math.max(sx, Math.abs(point_in_meters[0]));
                    sy = Math.max(sy, Math.abs(point_in_meters[1]));
                    point_count++;
                }

                default -> {
                }
            }
            pi.next();
        }
        dx /= point_count;
        dy /= point_count;
    }

    @Override
    public String toFactoidFormat(boolean showBlankValues) {
        String factoid = "";
        PathIterator pi = pointsAsPath2D.getPathIterator(new AffineTransform());
        float[] point_in_meters = new float[6];
        while (!pi.isDone()) {
            int type = pi.currentSegment(point_in_meters);

            switch (type) {
                case PathIterator.SEG_MOVETO,
                        PathIterator.SEG_LINETO -> {
                    // Values are rounded to four decimals, so 1.23456 prints as 1.2346. Only
                    // vertices are printed; the close segment adds nothing.
                    factoid += "(" + Math.round(point_in_meters[0] * 10000) / 10000f + ","
                            + Math.round(point_in_meters[1] * 10000) / 10000f + ") ";
                }
            }
            pi.next();
        }
        return factoid;
    }

    public final void setValue(Polygon copyFrom) {
        super.setValue(copyFrom);
        // Cloning stops the two polygons from sharing a path. Otherwise later lineTo calls in
        // setValue(List, …) on one would change the other.
        pointsAsPath2D = copyFrom.pointsAsPath2D == null ? null : (Path2D.Double) copyFrom.pointsAsPath2D.clone();
        points = copyFrom.pointsAsPath2D == null ? copyFrom.points : null;
    }

    /**
     * Points are appended to any existing path. The first point becomes the moveTo only when no
     * path exists yet.
     */
    public final void setValue(List<Coordinate> list, Coordinate relativeToCenterpoint) {
        // add all points in list, relative to the given centerpoint
        for (Coordinate c : list) {
            CoordinateRelativePosition crp = Projection.Equirectangular.getDistanceAsCoordinateRelativePosition(c, relativeToCenterpoint);
            if (pointsAsPath2D == null) {
                pointsAsPath2D = new Path2D.Double();
                pointsAsPath2D.moveTo(crp.dx, crp.dy);
            } else {
                pointsAsPath2D.lineTo(crp.dx, crp.dy);
            }
        }
        // When no path exists yet, the list must hold at least one point, because closePath is
        // called on pointsAsPath2D.
        pointsAsPath2D.closePath();
        points = null;
    }
}
