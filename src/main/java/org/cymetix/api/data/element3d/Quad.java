/*
 * A four-point primitive whose position is the average of its corners. Every constructor allocates
 * a new 4 by 3 array, so the quad holds its own point rows rather than the caller's.
 */
package org.cymetix.api.data.element3d;

public class Quad extends Primitive {

    public Quad() {
        elements = new float[4][3];
    }

    /**
     * Only the row count is checked. Each row is copied for the length of the first row, so that
     * length must be at most three and no row may be shorter than the first.
     */
    public Quad(float[][] elements) {
        this.elements = new float[4][3];
        if (elements.length != 4) {
            throw new IllegalArgumentException("Incorrect number of elements");
        }
        for (int i = 0; i < elements.length; i++) {
            System.arraycopy(elements[i], 0, this.elements[i], 0, elements[0].length);
        }
        sync();
    }

    public Quad(Quad other) {
        elements = new float[4][3];
        for (int i = 0; i < other.elements.length; i++) {
            System.arraycopy(other.elements[i], 0, elements[i], 0, other.elements[0].length);
        }
        sync();
    }

    /**
     * E.g. corners (0,0), (2,0), (2,2), (0,2), all at z 0, give dx 1, dy 1, dz 0.
     */
    @Override
    public final void sync() {
        dx = (elements[0][0] + elements[1][0] + elements[2][0] + elements[3][0]) / 4f;
        dy = (elements[0][1] + elements[1][1] + elements[2][1] + elements[3][1]) / 4f;
        dz = (elements[0][2] + elements[1][2] + elements[2][2] + elements[3][2]) / 4f;
    }

    @Override
    public String toFactoidFormat(boolean showBlankValues) {
        // Each value is rounded to four decimals: 1.23456 becomes 1.2346.
        return "(" + Math.round(elements[0][0] * 10000) / 10000f + "," + Math.round(elements[0][1] * 10000) / 10000f + "," + Math.round(elements[0][2] * 10000) / 10000f + ") ("
                + Math.round(elements[1][0] * 10000) / 10000f + "," + Math.round(elements[1][1] * 10000) / 10000f + "," + Math.round(elements[1][2] * 10000) / 10000f + ") ("
                + Math.round(elements[2][0] * 10000) / 10000f + "," + Math.round(elements[2][1] * 10000) / 10000f + "," + Math.round(elements[2][2] * 10000) / 10000f + ") ("
                + Math.round(elements[3][0] * 10000) / 10000f + "," + Math.round(elements[3][1] * 10000) / 10000f + "," + Math.round(elements[3][2] * 10000) / 10000f + ") ";
    }
}
