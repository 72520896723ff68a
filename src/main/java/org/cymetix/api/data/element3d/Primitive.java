/*
 * Holds a primitive's points as rows of x, y, z and moves, rotates or scales them in the x-y
 * plane, leaving z unchanged. Each transform changes the points, clears the cached brightness and
 * then calls the subclass's sync to recompute the element's position from the points. Rotate and
 * scale also call sync first, so the centre they use when no origin is given matches the current
 * points. getBrightness shades a face from its first three points and a sun angle.
 */
package org.cymetix.api.data.element3d;

/**
 * The set of line, point and area primitives available for construction in the 3d engine.
 * 
 */
public abstract class Primitive extends Element3D {
    /**
     * One row per point: index 0 is x, 1 is y, 2 is z.
     */
    public float[][] elements;

    @Override
    public void move(float dx, float dy) {
        for (int i = 0; i < elements.length; i++) {
            elements[i][0] += dx;
            elements[i][1] += dy;
        }
        clearCaches();
        sync();
    }

    @Override
    public void rotate(double deltaAngle, Element3D origin) {
        sync();
        // With no origin the points turn about this element's own dx, dy; e.g. a point 1 unit
        // along +x from it, rotated by pi/2, ends 1 unit along +y.
        if (origin == null) {
            // rotate about this world element
            for (int i = 0; i < elements.length; i++) {
                float ddx = elements[i][0] - dx;
                float ddy = elements[i][1] - dy;

                elements[i][0] = (float) (ddx * Math.cos(deltaAngle) - ddy * Math.sin(deltaAngle)) + dx;
                elements[i][1] = (float) (ddy * Math.cos(deltaAngle) + ddx * Math.sin(deltaAngle)) + dy;
            }
        } else {
            // rotate about given world element
            for (int i = 0; i < elements.length; i++) {
                float ddx = elements[i][0] - origin.dx;
                float ddy = elements[i][1] - origin.dy;

                elements[i][0] = (float) (ddx * Math.cos(deltaAngle) - ddy * Math.sin(deltaAngle)) + origin.dx;
                elements[i][1] = (float) (ddy * Math.cos(deltaAngle) + ddx * Math.sin(deltaAngle)) + origin.dy;
            }
        }
        clearCaches();
        sync();
    }

    @Override
    public void scaleX(float percentScale, Element3D origin) {
        sync();
        // percentScale multiplies each point's offset from the centre: with centre x 0, a point at
        // x 4 and a factor of 0.5 moves to x 2.
        if (origin == null) {
            for (int i = 0; i < elements.length; i++) {
                elements[i][0] = (elements[i][0] - dx) * percentScale + dx;
            }
        }
        if (origin != null) {
            for (int i = 0; i < elements.length; i++) {
                elements[i][0] = (elements[i][0] - origin.dx) * percentScale + origin.dx;
            }
        }
        clearCaches();
        sync();
    }

    @Override
    public void scaleY(float percentScale, Element3D origin) {
        sync();
        if (origin == null) {
            for (int i = 0; i < elements.length; i++) {
                elements[i][1] = (elements[i][1] - dy) * percentScale + dy;
            }
        }
        if (origin != null) {
            for (int i = 0; i < elements.length; i++) {
                elements[i][1] = (elements[i][1] - origin.dy) * percentScale + origin.dy;
            }
        }
        clearCaches();
        sync();
    }

    /**
     * Needs at least three points, and the first three must not be collinear, or the normal has
     * zero length. The horizontal direction of the face normal is compared with the sun angle, and
     * the cosine of the difference, from -1 to 1, is mapped onto 0.5 to 1.
     */
    public double getBrightness(double sunangle) {
        if (brightness_cached_sunangle == sunangle) {
            return brightness_cached;
        }
        // Make 2 vectors
        float[] d1 = { elements[1][0] - elements[0][0], elements[1][1] - elements[0][1], elements[1][2] - elements[0][2] };
        float[] d2 = { elements[2][0] - elements[1][0], elements[2][1] - elements[1][1], elements[2][2] - elements[1][2] };
        // Make that normal
        float[] n = { d1[1] * d2[2] - d1[2] * d2[1], d1[2] * d2[0] - d1[0] * d2[2], d1[0] * d2[1] - d1[1] * d2[0] };
        float nd = (float) Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
        n[0] /= nd;
        n[1] /= nd;
        n[2] /= nd;

        double angle = sunangle - Math.atan2(n[0], n[1]) - Math.PI / 2;
        double brightness = (Math.cos(angle) + 1) / 2 / 2 + .5;

        brightness_cached = brightness;
        brightness_cached_sunangle = sunangle;
        return brightness;
    }

    /**
     * NaN never equals a sun angle under ==, so after construction or clearCaches the next
     * getBrightness call recomputes.
     */
    private double brightness_cached = Double.NaN;
    private double brightness_cached_sunangle = Double.NaN;

    private void clearCaches() {
        brightness_cached = Double.NaN;
        brightness_cached_sunangle = Double.NaN;
    }

    public abstract void sync();
}
