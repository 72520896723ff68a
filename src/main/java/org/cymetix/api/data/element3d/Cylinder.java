package org.cymetix.api.data.element3d;

/** 
 * A Cylinder is a block with a circular footprint
 */
public class Cylinder extends Block {
    
    @Override
    public Footprint footprint() {
        // A new Circle is built on each call, so its points cache starts empty and is filled from
        // this block.
        Footprint footprint = new Circle();
        footprint.setValue(this);
        return footprint;
    }
}
