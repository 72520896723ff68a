/*
 * A triangle in the plane that reports its centroid, tests whether a point lies inside it and
 * converts itself to a closed Path2D for drawing. Equality and hashing compare the three vertices
 * in order.
 */
package org.cymetix.manager.resource.geo;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.Arrays;

public class Triangle {

    public Point2D[] vertices;

    public Triangle(Point2D p1, Point2D p2, Point2D p3) {
        this.vertices = new Point2D[3];
        this.vertices[0] = p1;
        this.vertices[1] = p2;
        this.vertices[2] = p3;
    }

    /**
     * The centroid is the mean of the vertices; for example (0,0), (3,0), (0,3) gives (1,1).
     */
    public Point2D center() {
        return new Point2D.Double(
                (this.vertices[0].getX() + this.vertices[1].getX() + this.vertices[2].getX()) / 3.0,
                (this.vertices[0].getY() + this.vertices[1].getY() + this.vertices[2].getY()) / 3.0
        );
    }

    /**
     * Each sign tells which side of an edge the point lies on. The point is inside when no two
     * signs disagree, so points on an edge or a vertex count as inside and either winding works.
     * For (0,0), (1,0), (0,1), the point (0.2,0.2) gives -1, -1, -1 and is inside, while (1,1)
     * gives -1, 1, -1 and is outside.
     */
    public boolean contains(Point2D p) {
        double sign1 = Math.signum((p.getX() - vertices[0].getX()) * (vertices[1].getY() - vertices[0].getY()) - (p.getY() - vertices[0].getY()) * (vertices[1].getX() - vertices[0].getX()));
        double sign2 = Math.signum((p.getX() - vertices[1].getX()) * (vertices[2].getY() - vertices[1].getY()) - (p.getY() - vertices[1].getY()) * (vertices[2].getX() - vertices[1].getX()));
        double sign3 = Math.signum((p.getX() - vertices[2].getX()) * (vertices[0].getY() - vertices[2].getY()) - (p.getY() - vertices[2].getY()) * (vertices[0].getX() - vertices[2].getX()));

        boolean hasNegative = (sign1 < 0) || (sign2 < 0) || (sign3 < 0);
        boolean hasPositive = (sign1 > 0) || (sign2 > 0) || (sign3 > 0);

        return !(hasNegative && hasPositive);
    }

    /**
     * Uses exact double comparison, so a vertex off by rounding does not match.
     */
    public boolean containsVertex(Point2D check) {
        for (Point2D p : this.vertices) {
            if (p.getX() == check.getX() && p.getY() == check.getY()) {
                return true;
            }
        }
        return false;
    }

    public Path2D.Double toShape() {
        Path2D.Double shape = new Path2D.Double();
        shape.moveTo(this.vertices[0].getX(), this.vertices[0].getY());
        shape.lineTo(this.vertices[1].getX(), this.vertices[1].getY());
        shape.lineTo(this.vertices[2].getX(), this.vertices[2].getY());
        shape.closePath();
        return shape;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 79 * hash + Arrays.deepHashCode(this.vertices);
        return hash;
    }

    /**
     * Vertex order matters: the same points in another order are not equal, and hashCode follows
     * the same ordered comparison.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Triangle other = (Triangle) obj;
        return Arrays.deepEquals(this.vertices, other.vertices);
    }
}
