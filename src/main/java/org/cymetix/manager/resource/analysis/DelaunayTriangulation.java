package org.cymetix.manager.resource.analysis;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import org.cymetix.manager.resource.geo.Edge;
import org.cymetix.manager.resource.geo.Triangle;

/**
 * Incremental triangulation: each point replaces the triangles it falls in with a fan around it,
 * inside a temporary super-triangle.
 */
public class DelaunayTriangulation
{
	public static List<Triangle> generateDelaunayTriangulation( List<Point2D> points )
	{
		ArrayList<Triangle> triangles = new ArrayList<>();

		//-- Step 1: Create a super-triangle that encompasses all the points

		Triangle superTriangle = createSuperTriangle( points );
		triangles.add( superTriangle );

		//-- Step 2: Add each point to the triangulation, one at a time

		for( Point2D p : points )
		{
			List<Edge> edges = new ArrayList<>();

			//-- Remove all triangles that contain the current point from the triangulation

			ArrayList<Triangle> trianglesToRemove = new ArrayList<>();

			// Each matching triangle contributes its three edges; an edge shared by two removed
			// triangles is collected twice.
			for( Triangle t : triangles )
			{
				if( t.contains( p ) )
				{
					edges.add( new Edge( t.vertices[ 0 ], t.vertices[ 1 ] ) );
					edges.add( new Edge( t.vertices[ 1 ], t.vertices[ 2 ] ) );
					edges.add( new Edge( t.vertices[ 2 ], t.vertices[ 0 ] ) );
					trianglesToRemove.add( t );
				}
			}

			for( Triangle t : trianglesToRemove )
			{
				triangles.remove( t );
			}

			//-- Find the boundary edges of the polygonal hole that is left after removing the triangles

			ArrayList<Edge> uniqueEdges = new ArrayList<>();

			// An edge with an equal twin under Edge.equals is interior to the hole and is dropped.
			// Only the boundary remains. This check is quadratic in the edge count.
			for( Edge e : edges )
			{
				boolean isDuplicate = false;
				
				for( Edge otherEdge : edges )
				{
					if( e != otherEdge && e.equals( otherEdge ) )
					{
						isDuplicate = true;
						break;
					}
				}

				if( !isDuplicate )
				{
					uniqueEdges.add( e );
				}
			}

			for( Edge e : uniqueEdges )
			{
				// Each boundary edge is joined to the new point, refilling the hole.
				triangles.add( new Triangle( e.vertices[ 0 ], e.vertices[ 1 ], p ) );
			}
		}

		//-- Remove all triangles that include any of the super-triangle's vertices

		ArrayList<Triangle> delaunayTriangles = new ArrayList<>();

		for( Triangle t : triangles )
		{
			// Triangles that touch any super-triangle vertex are scaffolding and are left out of
			// the result.
			if( !t.containsVertex( superTriangle.vertices[ 0 ] ) && !t.containsVertex( superTriangle.vertices[ 1 ] ) && !t.containsVertex( superTriangle.vertices[ 2 ] ) )
			{
				delaunayTriangles.add( t );
			}
		}

		return delaunayTriangles;
	}
	
	private static Triangle createSuperTriangle( List<Point2D> points )
	{
		//-- This function creates a super-triangle that encompasses all the points

		double minX = Double.POSITIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;

		for( Point2D p : points )
		{
			if( p.getX() < minX ) minX = p.getX();
			if( p.getY() < minY ) minY = p.getY();
			if( p.getX() > maxX ) maxX = p.getX();
			if( p.getY() > maxY ) maxY = p.getY();
		}

		// With no points the bounds stay infinite and the vertices become NaN. With one point, or
		// identical points, deltaMax is 0 and all three vertices coincide.
		double dx = maxX - minX;
		double dy = maxY - minY;
		double deltaMax = Math.max( dx, dy );
		double midx = ( minX + maxX ) / 2;
		double midy = ( minY + maxY ) / 2;

		// Example: points spanning x 0..10 and y 0..4 give deltaMax 10 and centre (5, 2), so the
		// vertices are (-195, -8), (5, 202) and (205, -8).
		Point2D p1 = new Point2D.Double( midx - 20 * deltaMax, midy - deltaMax );
		Point2D p2 = new Point2D.Double( midx, midy + 20 * deltaMax );
		Point2D p3 = new Point2D.Double( midx + 20 * deltaMax, midy - deltaMax );

		return new Triangle( p1, p2, p3 );
	}
}
