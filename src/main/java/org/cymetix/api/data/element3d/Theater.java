/*
 * Builds a fan-shaped seating bowl out of triangles, sweeping an angle around the origin in equal
 * segments. Each segment adds a floor wedge, an outer wall and a sloped seating surface that runs
 * from a small central radius up to the top of the wall. A sweep of less than a full turn gets two
 * end walls to close the open sides.
 */
package org.cymetix.api.data.element3d;

public class Theater extends PrimitiveGroup implements UserBuildingBlock {

    private static final float OUTER_RADIUS = 5f;
    private static final float OUTER_HEIGHT = 5f;
    private static final float CENTRAL_RADIUS = 0.5f;

    public Theater() {
        // Default is a half circle in 16 segments.
        this(Math.PI, 16);
    }

    protected Theater(double sweepAngle, int segments) {
        // Centring the sweep on angle zero makes the bowl symmetric about the +y axis, since point
        // puts angle zero on y.
        double startAngle = -sweepAngle / 2.0;
        float[] center = new float[]{0f, 0f, 0f};
        for (int i = 0; i < segments; i++) {
            // With PI and 16, segment 0 spans -PI/2 to -PI/2 + PI/16, and the last segment ends at
            // +PI/2.
            double angle = startAngle + sweepAngle * i / segments;
            double nextAngle = startAngle + sweepAngle * (i + 1) / segments;
            float[] outerBottom = point(OUTER_RADIUS, angle, 0f);
            float[] outerBottomNext = point(OUTER_RADIUS, nextAngle, 0f);
            float[] outerTop = point(OUTER_RADIUS, angle, OUTER_HEIGHT);
            float[] outerTopNext = point(OUTER_RADIUS, nextAngle, OUTER_HEIGHT);
            float[] centralEdge = point(CENTRAL_RADIUS, angle, 0f);
            float[] centralEdgeNext = point(CENTRAL_RADIUS, nextAngle, 0f);

            // Floor wedge from the outer rim to the centre, then two triangles for the outer wall
            // quad.
            add(new Triangle(new float[][]{outerBottom, outerBottomNext, center}));
            add(new Triangle(new float[][]{outerBottomNext, outerBottom, outerTop}));
            add(new Triangle(new float[][]{outerBottomNext, outerTop, outerTopNext}));
            // The seating surface runs from the inner edge at floor height up to the top of the
            // wall.
            add(new Triangle(new float[][]{centralEdgeNext, centralEdge, outerTop}));
            add(new Triangle(new float[][]{centralEdgeNext, outerTop, outerTopNext}));
        }
        // A full turn has no open ends, so the closing triangles are added only for shorter
        // sweeps.
        if (sweepAngle < Math.PI * 2) {
            float[] firstBottom = point(OUTER_RADIUS, startAngle, 0f);
            float[] firstTop = point(OUTER_RADIUS, startAngle, OUTER_HEIGHT);
            float[] lastBottom = point(OUTER_RADIUS, startAngle + sweepAngle, 0f);
            float[] lastTop = point(OUTER_RADIUS, startAngle + sweepAngle, OUTER_HEIGHT);
            add(new Triangle(new float[][]{center, firstBottom, firstTop}));
            add(new Triangle(new float[][]{center, lastTop, lastBottom}));
        }
    }

    private static float[] point(float radius, double angle, float height) {
        // The angle is measured from +y towards +x, so sin gives x and cos gives y.
        return new float[]{(float) (radius * Math.sin(angle)), (float) (radius * Math.cos(angle)), height};
    }
}
