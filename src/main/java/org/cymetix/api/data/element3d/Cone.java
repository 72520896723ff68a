package org.cymetix.api.data.element3d;

/**
 * A cone made of triangles joining a circular base to a single peak
 */
public class Cone extends PrimitiveGroup implements UserBuildingBlock {

    public Cone() {
        // Translate circles to points
        float[][] p_base = new float[10][3];
        // The base ring has radius 2 at z 0 with ten points, and the peak is at height 5.
        float[] p_peak = new float[]{0, 0, 5};
        // Cache X/Y coordinates at even steps along the full circle, around the origin
        for(int i=0; i<p_base.length; i++) {
            p_base[i][0] = (float)(2 * Math.sin(2*Math.PI*i/p_base.length));
            p_base[i][1] = (float)(2 * Math.cos(2*Math.PI*i/p_base.length));
            p_base[i][2] = 0;
        }
        
        // Add side triangles
        for(int i=0; i<p_base.length; i++) {
            // Every side uses the order (next, current, peak), giving all faces the same winding.
            // No bottom face is added.
            add(new Triangle(new float[][]{p_base[(i+1)%p_base.length], p_base[i], p_peak}));
        }
    }
}
