/*
 * Holds a single triangle as three vertex rows of x, y, z and keeps the inherited position dx, dy,
 * dz equal to the centroid. Each constructor copies the vertices into a fresh 3x3 array and then
 * calls sync.
 */
package org.cymetix.api.data.element3d;

public class Triangle extends Primitive {

    public Triangle() {
        elements = new float[3][3];
    }

    public Triangle(float[][] elements) {
        this.elements = new float[3][3];
        // Only the number of rows is checked. Each row is copied with the length of row 0, so
        // every row must be at least that long and no longer than 3.
        if (elements.length != 3) {
            throw new IllegalArgumentException("Incorrect number of elements");
        }
        for (int i = 0; i < elements.length; i++) {
            System.arraycopy(elements[i], 0, this.elements[i], 0, elements[0].length);
        }

        // Sets the centroid, which stands in for the triangle's position.
        sync();
    }

    public Triangle(Triangle other) {
        this.elements = new float[3][3];

        for (int i = 0; i < other.elements.length; i++) {
            System.arraycopy(other.elements[i], 0, this.elements[i], 0, other.elements[0].length);
        }

        sync();
    }

    @Override
    public final void sync() {
        // Vertices with x of 0, 3 and 6 give dx = 3.
        dx = (elements[0][0] + elements[1][0] + elements[2][0]) / 3;
        dy = (elements[0][1] + elements[1][1] + elements[2][1]) / 3;
        dz = (elements[0][2] + elements[1][2] + elements[2][2]) / 3;
    }

    @Override
    public String toFactoidFormat(boolean showBlankValues) {
        // Each coordinate is rounded to four decimals, so 1.234567 is printed as 1.2346, in three
        // space-separated bracketed groups.
        return "("
                + Math.round(elements[0][0] * 10000) / 10000f + ","
                + Math.round(elements[0][1] * 10000) / 10000f + ","
                + Math.round(elements[0][2] * 10000) / 10000f
                + ") ("
                + Math.round(elements[1][0] * 10000) / 10000f + ","
                + Math.round(elements[1][1] * 10000) / 10000f + ","
                + Math.round(elements[1][2] * 10000) / 10000f
                + ") ("
                + Math.round(elements[2][0] * 10000) / 10000f + ","
                + Math.round(elements[2][1] * 10000) / 10000f + ","
                + Math.round(elements[2][2] * 10000) / 10000f
                + ") ";
    }
}
