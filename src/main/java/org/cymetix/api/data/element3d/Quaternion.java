package org.cymetix.api.data.element3d;

import javafx.geometry.Point3D;
import javafx.scene.transform.Rotate;

/**
 * A rotation expressed as a unit quaternion (x, y, z, w) where the axis (x,y,z) must be
 * normalized and the angle theta is expressed by the following equation:
 * <pre>
 * x * sin(theta / 2), y * sin(theta / 2), z * sin(theta / 2), cos(theta / 2)
 * </pre>
 *
 */
public class Quaternion {
    final float x;
    final float y;
    final float z;
    final float w;

    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public Point3D getAxis() {
        // For a unit quaternion this is |sin(theta/2)|. Near zero the angle is about 0 and the
        // axis is undefined, so the X axis is returned.
        double s = Math.sqrt(1f - w * w);
        if (s < 1e-6) {
            return Rotate.X_AXIS;
        } else {
            return new Point3D((double) x / s, (double) y / s, (double) z / s);
        }
    }

    public double getAngle() {
        // This is 0 to 2π for w from 1 to -1. A w outside -1..1 gives NaN.
        return 2 * Math.acos(w);
    }
}
