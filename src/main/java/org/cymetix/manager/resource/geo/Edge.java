/*
 * An undirected edge between two points. The points are kept in a two-element array, and both
 * equals and hashCode ignore their order.
 */
package org.cymetix.manager.resource.geo;

import java.awt.geom.Point2D;

/**
 * An edge between two points, with no direction: (a,b) equals (b,a).
 */
public class Edge {

    /**
     * Public and mutable; replacing a vertex changes the hash, so it must not happen while the
     * edge sits in a hash-based set or map.
     */
    public Point2D[] vertices;

    public Edge(Point2D p1, Point2D p2) {
        this.vertices = new Point2D[2];
        this.vertices[0] = p1;
        this.vertices[1] = p2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Edge other)) return false;
        // Matches in either direction, so (a,b) equals (b,a).
        return (vertices[0].equals(other.vertices[0]) && vertices[1].equals(other.vertices[1]))
            || (vertices[0].equals(other.vertices[1]) && vertices[1].equals(other.vertices[0]));
    }

    @Override
    public int hashCode() {
        // Symmetric, so both directions of an edge hash alike.
        return vertices[0].hashCode() ^ vertices[1].hashCode();
    }
}
