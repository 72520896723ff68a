package org.cymetix.api.data.element3d;

/**
 * A dome made of triangles that approximates a half sphere
 */
public class Dome extends PrimitiveGroup implements UserBuildingBlock {

    public Dome() {
        // Translate circles to points
        float[][] p_base = new float[12][3];
        float[][] p_mid = new float[p_base.length/2][3];
        // Base radius is 5. The middle ring has radius 3.5 at height sqrt(25 - 12.25) ≈ 3.57, so
        // it lies on the same radius-5 sphere, and the peak is at 5.
        float[] p_peak = new float[]{0, 0, 5};
        
        // Cache X/Y coordinates at even steps along the full circle, around the origin
        for(int i=0; i<p_base.length; i++) {
            p_base[i][0] = (float)(5 * Math.sin(2*Math.PI*i/p_base.length));
            p_base[i][1] = (float)(5 * Math.cos(2*Math.PI*i/p_base.length));
            p_base[i][2] = 0;
        }
        for(int i=0; i<p_mid.length; i++) {
            p_mid[i][0] = (float)(3.5 * Math.sin(2*Math.PI*i/p_mid.length));
            p_mid[i][1] = (float)(3.5 * Math.cos(2*Math.PI*i/p_mid.length));
            p_mid[i][2] = (float)Math.sqrt(5*5-3.5*3.5);
        }
        
        // Connect base ring to middle ring
        for(int i=0; i<p_base.length; i++) {
            // A triangle whose construction throws is silently left out.
            try{
                add(new Triangle(new float[][]{p_base[(i+1)%p_base.length], p_base[i], p_mid[((i+1)/2)%p_mid.length]}));
            } catch(Exception e) {}
        }

        // Connect middle ring back to base ring
        for(int i=0; i<p_mid.length; i++) {
            try{
                // The base has twice as many points, so base point 2i+1 lies between middle points
                // i and i+1; the highest index used is 11.
                add(new Triangle(new float[][]{p_mid[i], p_mid[(i+1)%p_mid.length], p_base[(i*2)+1]}));
            } catch(Exception e) {}
        }

        // Close with peak
        for(int i=0; i<p_mid.length; i++) {
            // These use the same (next, current, peak) winding as the cone sides.
            add(new Triangle(new float[][]{p_mid[(i+1)%p_mid.length], p_mid[i], p_peak}));
        }
    }
}
