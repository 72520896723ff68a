package org.cymetix.api.data.element3d;

import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;

/**
 * A Circle is a simple elliptic footprint, used for instance by cylinders
 */
public class Circle extends Footprint implements UserBuildingBlock {

    /**
     * Once filled, the cache is kept; later changes to dx, dy, sx or sy are not reflected unless
     * points is set back to null.
     */
    public double[][] points = null;
    
    @Override
    public double[][] points() {
        // Return cached points if available
        if(points!=null) return points;
        
        // Update cache
        points = toPoints(new Ellipse2D.Double(this.dx-this.sx/2f, this.dy-this.sy/2f, this.sx, this.sy));
        return points;
    }
    
    @Override
    public Area getShadow(double shadowOffsetX, double shadowOffsetY) {
        // Covers the footprint and its copy shifted by sz times the offset. The y offset is
        // subtracted, as for squares.
        double shiftX = this.sz*shadowOffsetX;
        double shiftY = -this.sz*shadowOffsetY;
        Ellipse2D.Double circle = new Ellipse2D.Double(this.dx-this.sx/2.0+Math.min(0, shiftX), this.dy-this.sy/2.0+Math.min(0, shiftY), this.sx+Math.abs(shiftX), this.sy+Math.abs(shiftY));
        return new Area(circle);
    }
    
    @Override
    public boolean contains(float xToTest, float yToTest) {
        // The test is in local coordinates centred on the origin, so dx and dy are ignored.
        Ellipse2D.Double circle = new Ellipse2D.Double(-this.sx/2.0, -this.sy/2.0, this.sx, this.sy);
        return circle.contains(xToTest, yToTest);
    }
}
