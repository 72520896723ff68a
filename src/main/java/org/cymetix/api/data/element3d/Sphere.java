package org.cymetix.api.data.element3d;

/**
 * The sphere approximates a sphere using triangles in a movement-to-triangulate technique.
 * 
 * @IMPROVE: optimize this to create base element of 12 points, 2-size nested loop to create an
 * array of 10 points from each triangle side midpoint (including what will become the peak),
 * create a flattened array from this array to create triangles, then add the final triangle facing
 * each side.
 */
public class Sphere extends PrimitiveGroup implements UserBuildingBlock {

    /**
     * Builds the upper half only, z from 0 to 5. It has 12 base points at radius 5 and z 0, and 6
     * mid points at radius 3.5. Since sqrt(25 - 3.5²) = sqrt(12.75), about 3.57, each mid point
     * lies on the radius 5 sphere. The cap closes at the peak.
     */
    public Sphere() {
        int order = 12;
        float r = 5;
        float r_mid = (float) Math.sqrt(12.75);

        float[][] p_base = new float[order][3];
        float[][] p_mid = new float[p_base.length / 2][3];
        float[] p_peak = new float[]{0, 0, r};

        for (int i = 0; i < p_base.length; i++) {
            p_base[i][0] = (float) (r * Math.sin(Math.PI * 2 * i / p_base.length));
            p_base[i][1] = (float) (r * Math.cos(Math.PI * 2 * i / p_base.length));
            p_base[i][2] = (float) 0;
        }
        for (int i = 0; i < p_mid.length; i++) {
            p_mid[i][0] = (float) (r * .7f * Math.sin(Math.PI * 2 * i / p_mid.length));
            p_mid[i][1] = (float) (r * .7f * Math.cos(Math.PI * 2 * i / p_mid.length));
            p_mid[i][2] = r_mid;
        }

        // A triangle whose construction throws is silently left out of the group.
        for (int i = 0; i < p_base.length; i++) {
            try {
                add(new Triangle(new float[][]{
                            p_base[(i + 1) % p_base.length],
                            p_base[i],
                            p_mid[((i + 1) / 2) % p_mid.length],}));
            } catch (Exception e) {
            }
        }
        // Mid point i sits at 60i degrees, and base point 2i+1 at 60i+30, so each base point lies
        // between the two mid points it joins.
        for (int i = 0; i < p_mid.length; i++) {
            try {
                add(new Triangle(new float[][]{
                            p_mid[i],
                            p_mid[(i + 1) % p_mid.length],
                            p_base[i * 2 + 1],}));
            } catch (Exception e) {
            }
        }
        // A fan of six triangles closes the top. There is no catch here, so a failure propagates.
        for (int i = 0; i < p_mid.length; i++) {
            add(new Triangle(new float[][]{
                        p_mid[(i + 1) % p_mid.length],
                        p_mid[i],
                        p_peak,}));
        }
    }
}
