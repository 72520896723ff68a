package org.cymetix.api.data.element3d;

import java.awt.geom.Area;

import org.cymetix.api.data.material.Material;

/**
 * A block volume with a material<br>
 * Its shadow and containment are taken from its square footprint
 */
public class Block extends Element3D implements Volume, UserBuildingBlock {
    
    private Material material = Material.Unspecified;
    
    @Override
    public Material material() {
        return material;
    }
    
    @Override
    public void material(final Material material) {
        this.material = material;
    }
    
    /**
     * Get the footprint of this block
     * @return A square with this block's values
     */
    public Footprint footprint(){
        // A new Square is built on every call, so changing the footprint never changes the block.
        Footprint footprint = new Square();
        footprint.setValue(this);
        return footprint;
    }
    
    /**
     * Get shadow from this block
     * @return The shadow of the footprint
     */
    @Override
    public Area getShadow(double x, double y){
        return footprint().getShadow(x, y);
    }
    
    @Override
    public boolean contains(float x, float y){
        return footprint().contains(x, y);
    }
    
    @Override
    public void move(float x, float y){
        // Offsets are relative, added to the current position.
        this.dx += x;
        this.dy += y;
    }
    
    @Override
    public void rotate(double angle, Element3D origin){
        Footprint projection = footprint();
        projection.rotate(angle, origin);
        
        // Rotation is done on the square footprint and its values are copied back onto this block.
        setValue(projection);
    }
    
    @Override
    public void scaleX(float scale, Element3D origin){
        this.sx *= scale;
        
        if(origin != null){
            // Position scales about the origin. With origin.dx 10, dx 14 and scale 2, the new dx
            // is 18. A null origin scales size only.
            this.dx = origin.dx + (this.dx - origin.dx) * scale;
        }
    }
    
    @Override
    public void scaleY(float scale, Element3D origin){
        this.sy *= scale;
        
        if(origin != null){
            this.dy = origin.dy + (this.dy - origin.dy) * scale;
        }
    }
}
