/*
 * Builds a wedge from eight triangles. Two form the 10 by 10 base at z 0 and two form the slope
 * rising from the +y edge to the -y edge at height 5. Two close the vertical -y wall, and one
 * closes each x side.
 */
package org.cymetix.api.data.element3d;

public class Ramp extends PrimitiveGroup implements UserBuildingBlock {

    private static final long serialVersionUID = 1L;

    public Ramp() {
        float[] sw = new float[]{-5,+5,0};
        float[] se = new float[]{+5,+5,0};
        float[] ne = new float[]{+5,-5,0};
        float[] nw = new float[]{-5,-5,0};
        float[] highNE = new float[]{+5,-5,5};
        float[] highNW = new float[]{-5,-5,5};
        
        add(new Triangle(new float[][]{sw,ne,se}));
        add(new Triangle(new float[][]{sw,nw,ne}));
        add(new Triangle(new float[][]{se,sw,highNW}));
        add(new Triangle(new float[][]{se,highNW,highNE}));
        add(new Triangle(new float[][]{ne,se,highNE}));
        add(new Triangle(new float[][]{sw,nw,highNW}));
        add(new Triangle(new float[][]{nw,ne,highNE}));
        add(new Triangle(new float[][]{nw,highNE,highNW}));
    }
}
