/*
 * Builds a gabled roof as a PrimitiveGroup of two sloping quads and two end triangles over a 10 by
 * 10 base, and sets its material to roof shingles.
 */
package org.cymetix.api.data.element3d;

import org.cymetix.api.data.material.Material;

public class PitchedRoof extends PrimitiveGroup implements UserBuildingBlock {

    public PitchedRoof() {
        
        //base corners at z=3, ridge at z=5
        float[] p_base1 = new float[]{-5f, -5.0f, 3.0f};
        float[] p_base2 = new float[]{-5f, 5.0f, 3.0f};

        float[] p_base3 = new float[]{5f, -5.0f, 3.0f};
        float[] p_base4 = new float[]{5f, 5.0f, 3.0f};

        float[] p_peak1 = new float[]{0.0f, -5.0f, 5.0f};
        float[] p_peak2 = new float[]{0.0f, 5.0f, 5.0f};

        add(new Quad(new float[][]{p_base2, p_base1, p_peak1, p_peak2}));
        add(new Quad(new float[][]{p_base3, p_base4, p_peak2, p_peak1}));

        // These triangles close the gable ends at y=-5 and y=5, each joining two eave corners to
        // the ridge point above them.
        add(new Triangle(new float[][]{p_base1, p_base3, p_peak1}));
        add(new Triangle(new float[][]{p_base4, p_base2, p_peak2}));

        material(Material.RoofShingles);

    }
}
