/*
 * Builds a square-based pyramid from six triangles. Two cover the 10 by 10 base at z 0, and four
 * rise from the base edges to a peak 5 units above the base centre.
 */
package org.cymetix.api.data.element3d;

public class Pyramid extends PrimitiveGroup implements UserBuildingBlock {

    public Pyramid() {
        float[] southwest = new float[]{-5,+5,0};
        float[] southeast = new float[]{+5,+5,0};
        float[] northeast = new float[]{+5,-5,0};
        float[] northwest = new float[]{-5,-5,0};
        float[] peak = new float[]{0,0,5};
        
        add(new Triangle(new float[][]{southwest,northeast,southeast}));
        add(new Triangle(new float[][]{southwest,northwest,northeast}));
        add(new Triangle(new float[][]{southeast,southwest,peak}));
        add(new Triangle(new float[][]{northeast,southeast,peak}));
        add(new Triangle(new float[][]{northwest,northeast,peak}));
        add(new Triangle(new float[][]{southwest,northwest,peak}));
    }
    
}
