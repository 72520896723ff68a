/*
 * Describes a rectangular footprint centred on dx, dy with size sx by sy, rotated by rx about the
 * origin and raised to height sz. Its outline points are built lazily, hit tests undo the rotation
 * before the parent test runs, and the shadow is a polygon swept from the rotated footprint by the
 * height times the shadow offsets.
 */
package org.cymetix.api.data.element3d;

import jakarta.json.bind.annotation.JsonbProperty;
import jakarta.json.bind.annotation.JsonbTypeSerializer;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import org.cymetix.kernal.io.convert.TwoDecimalDoubleArraySerializer;

public class Square extends Footprint implements UserBuildingBlock {
    @JsonbProperty("points")
    @JsonbTypeSerializer(TwoDecimalDoubleArraySerializer.class)
    public double[][] points = null;

    @Override
    public double[][] points() {
        // Once points is set, whether computed here or read from JSON, it is returned as is, so
        // later changes to dx, dy, sx or sy do not change the outline.
        if (points != null) {
            return points;
        }
        // The corner is the centre minus half the size, so dx 2 and sx 4 give x from 0 to 4.
        points = toPoints(new Rectangle2D.Double(dx - sx / 2, dy - sy / 2, sx, sy));
        return points;
    }

    @Override
    public boolean contains(float xToTest, float yToTest) {
        if (rx != 0) {
            // Both rotated coordinates need the original values, so the originals are copied
            // before either is overwritten.
            float x = xToTest;
            float y = yToTest;
            xToTest = (float) (x * Math.cos(-rx) - y * Math.sin(-rx));
            yToTest = (float) (y * Math.cos(-rx) + x * Math.sin(-rx));
        }
        return super.contains(xToTest, yToTest);
    }

    @Override
    public Area getShadow(double shadowOffsetX, double shadowOffsetY) {
        // Half-extents rotated by -rx, the same sense of rotation that contains uses.
        double ddx = sx / 2 * Math.cos(-rx) - sy / 2 * Math.sin(-rx);
        double ddy = sy / 2 * Math.cos(-rx) + sx / 2 * Math.sin(-rx);
        Path2D.Double polygon = new Path2D.Double();
        polygon.moveTo(dx + ddx, dy - ddy);
        polygon.lineTo(dx + ddx + sz * shadowOffsetX, dy - ddy - sz * shadowOffsetY);
        polygon.lineTo(dx + ddx + sz * shadowOffsetX, dy + ddy - sz * shadowOffsetY);
        polygon.lineTo(dx - ddx + sz * shadowOffsetX, dy + ddy - sz * shadowOffsetY);
        polygon.lineTo(dx - ddx, dy + ddy);
        polygon.closePath();
        return new Area(polygon);
    }
}
