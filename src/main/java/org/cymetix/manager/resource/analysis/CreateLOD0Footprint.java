package org.cymetix.manager.resource.analysis;

import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.ObservableFloatArray;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.shape.Mesh;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

import org.locationtech.jts.algorithm.ConvexHull;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * Utility for extracting a ground footprint from a javafx.scene.shape.MeshView
 * using JTS.
 *
 * Usage:
 *   Path2D.Double fp = CreateLOD0Footprint.footprintXZ(meshView, 0.01, 0.001);
 *   // fp is a Path2D polygon in (x, z) with CCW orientation
 *
 * Notes:
 *  - "Ground" = vertices that lie within (minY + baseTolerance).
 *  - Duplicate vertices are de-duplicated using hashing of scaled coordinates.
 *  - The footprint is the convex hull of the ground vertices.
 *  - If fewer than 3 unique points, returns null.
 */
public class CreateLOD0Footprint
{
    private static final GeometryFactory GEOM_FACTORY = new GeometryFactory();

    private CreateLOD0Footprint() {}
    
    /**
     * Uses only the first MeshView found depth-first under the node; returns null when there is
     * none.
     */
    public static Path2D.Double footprintXZ( Node n, double baseTolerance, double dedupEps )
    {
    	final MeshView meshview = findMesh( n );
    	
    	if( meshview != null )
    	{
    		return footprintXZ( meshview, baseTolerance, dedupEps );
    	}
    	
    	return null;
    }

    /**
     * Extracts the footprint from the given MeshView and returns it as a
     * Path2D.Double in XZ projection. The polygon is CCW.
     *
     * @param meshView        JavaFX MeshView with a TriangleMesh inside
     * @param baseTolerance   Height band above minY used to collect "ground" points
     * @param dedupEps        Spatial grid step for de-duplicating near-equal points
     * @return Path2D.Double polygon of the exterior hull, or null if < 3 unique pts
     */
    public static Path2D.Double footprintXZ( final MeshView meshView, final double baseTolerance, final double dedupEps )
    {
        final Mesh mesh = meshView.getMesh();
        if( !( mesh instanceof TriangleMesh tri ) )
        {
            throw new IllegalArgumentException( "MeshView must contain a TriangleMesh" );
        }

        final ObservableFloatArray pts = tri.getPoints();
        // Points are packed as x, y, z floats per vertex; a trailing incomplete triple is dropped
        // by the integer division.
        final int vcount = pts.size() / 3;
        if( vcount == 0 ) return null;

        // 1) find global min Y
        double minY = Double.POSITIVE_INFINITY;
        for( int i = 0; i < vcount; i++ )
        {
            double y = pts.get( i * 3 + 1 );
            if( y < minY ) minY = y;
        }

        // 2) collect XZ for "ground" vertices
        List<Point2D> baseXZ = new ArrayList<>();
        for( int i = 0; i < vcount; i++ )
        {
            double x = pts.get( i * 3 );
            double y = pts.get( i * 3 + 1 );
            double z = pts.get( i * 3 + 2 );

            // Ground band example: minY 2.0 and baseTolerance 0.01 keep every vertex with y up to
            // 2.01.
            if( y <= minY + baseTolerance )
            {
                // Point2D holds (x, z) here, so getY() later returns the z coordinate.
                baseXZ.add( new Point2D( x, z ) );
            }
        }
        if( baseXZ.isEmpty() ) return null;

        // 3) dedupe on an XZ grid
        List<Point2D> unique = dedupPoints( baseXZ, dedupEps );
        // Two or more points continue to the hull; two points give a line, which later yields null
        // too.
        if( unique.size() == 1 )
        {
            //  Single point -> no area footprint
            Point2D p = unique.get( 0 );

            return null;
        }

        // Build JTS coordinates
        Coordinate[] coords = new Coordinate[ unique.size() ];
        for( int i = 0; i < unique.size(); i++ )
        {
            Point2D p = unique.get( i );
            coords[ i ] = new Coordinate( p.getX(), p.getY() );
        }

        // 4) compute convex hull using JTS
        Geometry hull = new ConvexHull( coords, GEOM_FACTORY ).getConvexHull();

        // 5) ensure CCW orientation
        if( hull instanceof Polygon polygon )
        {
            // Only the exterior ring matters; a convex hull has no holes.
            LinearRing ring = polygon.getExteriorRing();
            Coordinate[] ringCoords = ring.getCoordinates();			//-- JTS returns a CLOSED ring

            if( ringCoords.length < 4 )									//-- < 4 coords means it's degenerate (collinear)
            {
                //  Degenerate ring (no area), yields null.
                return toShape( hull );
            }

            Coordinate[] open = Arrays.copyOf( ringCoords, ringCoords.length - 1 );	//-- drop duplicate closing coordinate for Orientation check
            if( !Orientation.isCCW( open ) )
            {
                reverseInPlace( open );
            }

            //  Convert OPEN ring to Path2D
            return toShape( open );
        }
        else
        {
            //  Degenerate hull (line/point). Return as Path2D attempt or null
            return toShape( hull );
        }
    }
    
///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Round-to-grid 2D dedupe to avoid near-duplicate vertices.
     * Uses a HashMap keyed by packed (ix, iz) grid indices.
     */
    private static List<Point2D> dedupPoints( List<Point2D> pts, double eps )
    {
        // Returns the same list instance for zero or one point.
        if( pts.size() <= 1 ) return pts;

        // eps must be positive. Example with eps 0.001: x 1.2344 goes to cell 1234, but x 1.2346
        // goes to 1235, so points only 0.0002 apart can fall into different cells.
        final double inv = 1.0 / eps;
        final Map<Long, Point2D> map = new HashMap<>( pts.size() * 2 );

        for( Point2D p : pts )
        {
            long kx = Math.round( p.getX() * inv );
            long kz = Math.round( p.getY() * inv );
            // kx occupies the upper 32 bits and kz the lower 32; indices outside the int range
            // lose high bits and can share a key.
            long key = ( kx << 32 ) ^ ( kz & 0xFFFFFFFFL );
            // The first point seen in a cell is kept. The output order follows HashMap iteration,
            // not input order.
            map.putIfAbsent( key, p );
        }
        return new ArrayList<>( map.values() );
    }

    private static void reverseInPlace( Coordinate[] arr )
    {
        int j = arr.length - 1;
        // Swaps ends toward the middle; an odd-length array leaves its centre element in place.
        for( int i = 0; i < j; i++, j-- )
        {
            Coordinate tmp = arr[ i ];
            arr[ i ] = arr[ j ];
            arr[ j ] = tmp;
        }
    }

    // ---------------- JTS -> Path2D helpers ----------------

    /**
     * Returns endpoints for a LineString (as a simple segment) or a single point.
     * Not used by footprintXZ.
     */
    private static List<double[]> linestringOrPointAsList( Geometry g )
    {
        switch (g) {
            case LineString lineString -> {
                Coordinate[] cc = lineString.getCoordinates();
                if (cc.length >= 2)
                    return List.of(new double[]{cc[0].x, cc[0].y}, new double[]{cc[cc.length - 1].x, cc[cc.length - 1].y});
                if (cc.length == 1) return List.of(new double[]{cc[0].x, cc[0].y});
            }
            case Point point -> {
                Coordinate c = point.getCoordinate();
                return List.of(new double[]{c.x, c.y});
            }
            default -> {
            }
        }
        return Collections.emptyList();
    }

    /**
     * Converts a JTS Geometry to a Path2D.Double.
     * Only a LineString is converted; any other geometry yields null.
     */
    private static Path2D.Double toShape( Geometry g )
    {
        // Only a LineString is drawn; a Polygon, including the degenerate one passed from above,
        // falls to the default and yields null.
        switch (g) {
            case LineString lineString -> {
                return toShape(lineString.getCoordinates());
            }
            case Point point -> {
                Coordinate c = point.getCoordinate();
                return null;
            }
            default -> {
            }
        }
        return null;
    }

    /** Converts a JTS coordinate sequence into a closed Path2D; null for fewer than 3 coordinates. */
    private static Path2D.Double toShape( Coordinate[] cc )
    {
    	// Fewer than three coordinates enclose no area, so null is returned.
    	if( cc.length <=2 )
    	{
    		return null;
    	}
    	
        Path2D.Double polygon = new Path2D.Double();
        polygon.moveTo( cc[ 0 ].x, cc[ 0 ].y );
        
        for( int i = 1; i < cc.length; i++ )
        {
            polygon.lineTo( cc[ i ].x, cc[ i ].y );
        }
        
        polygon.closePath();
        return polygon;
    }
    
    /**
     * Depth-first search in child order; the first MeshView found wins.
     */
    private static MeshView findMesh( Node n )
    {
    	if( n instanceof MeshView n_meshview )
    	{
    		return n_meshview;
    	}
    	else if( n instanceof Parent p )
    	{
    		if( p.getChildrenUnmodifiable() != null )
    		{
    			for( final Node e : p.getChildrenUnmodifiable() )
    			{
    				final MeshView e_meshview = findMesh( e );
    				
    				if( e_meshview != null )
    				{
    					return e_meshview;
    				}
    			}
    		}
    	}
    	
    	return null;
    }
}
