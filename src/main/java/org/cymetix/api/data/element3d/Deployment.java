/*
 * Describes a rectangular formation of repeated instances as units across by units deep, either as
 * an exact count or as a width-to-depth ratio scaled to a total. It is built from a preset name or
 * an "AxB" string with an optional suffix, and it prints back in that form through
 * toFactoidFormat. location spreads instance indices over a jittered grid centred on the origin.
 * Moves, rotations, scaling and shadows are passed on to the child elements.
 */
package org.cymetix.api.data.element3d;

import java.awt.geom.Area;
import java.io.Serializable;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateAnnotation;
import org.cymetix.api.data.CoordinateRelativePosition;

/**
 * A Deployment is an aggregate element that acts like a recipe to generate a repeating pattern given a fixed pattern size.
 */
public class Deployment extends AggregateGroup implements Serializable {
    
    public int strength = 0;
    
    /**
     * Number of instances of underlying visuals in each direction
     */
    public int unitsAcross = 0, unitsDeep = 0;
    public boolean isRatioOnly = false; // only the width/depth ratio matters
    public boolean isMeters = false;
    
    public Deployment() {}
    public Deployment(int unitsAcross, int unitsDeep) {this.unitsAcross = unitsAcross; this.unitsDeep = unitsDeep;}
    
    public Deployment(int unitsAcross, int unitsDeep, boolean isRatioOnly) {this.unitsAcross = unitsAcross; this.unitsDeep = unitsDeep; this.isRatioOnly = isRatioOnly;}
    
    public static Deployment fromCoordinate(Coordinate c) {
        // Only a CoordinateAnnotation whose annotation type is "deployment" yields a Deployment;
        // any other coordinate gives null.
        if(c instanceof CoordinateAnnotation ca && ca.getAnnotationType().equals("deployment")) {
            return fromString(ca.getAnnotationDataAsString());
        }
        return null;
    }

    @Override
    public int instances() {
        // The count is the grid product in either mode, so 200 by 50 gives 10000.
        if(isRatioOnly)
            return unitsAcross*unitsDeep;
        else
            return unitsAcross*unitsDeep;
    }
    public Deployment instanceMaxLimit(int limit) {
        return this;
    }
    @Override
    public CoordinateRelativePosition location(int instanceid, CoordinateRelativePosition position) {
        // Cells are 2 m apart and each axis gets random jitter in [-0.25, 0.25) m. Index i goes to
        // column i/unitsDeep and row i%unitsDeep, each offset by half the grid size. With 4
        // across, 3 deep and i=7, dx is about 2*2-4=0 and dy about 1*2-3=-1. unitsDeep of zero
        // throws ArithmeticException from the integer division. The passed position is overwritten
        // and returned.
        double metersPerUnit = 2f, formationDiscipline = 1f*metersPerUnit/4;
        position.dx = (float)(Math.floor(instanceid/unitsDeep)*metersPerUnit + (Math.random()*formationDiscipline-formationDiscipline*0.5) - unitsAcross*metersPerUnit/2);
        position.dy = (float)(instanceid%unitsDeep*metersPerUnit + (Math.random()*formationDiscipline-formationDiscipline*0.5) - unitsDeep*metersPerUnit/2);
        return position;
    }
    public long unitsAcross(long totalUnits) {
        // With ratio r = across/deep, this returns r*sqrt(total/r), truncated. For "rectangle"
        // (r=4) and 10000 units that is 4*sqrt(2500)=200.
        if(isRatioOnly)
            return (long)((float)unitsAcross/unitsDeep*Math.sqrt((totalUnits)/((float)unitsAcross/unitsDeep)));
        else
            return unitsAcross;
    }
    public long unitsDeep(long totalUnits) {
        // Returns sqrt(total/r) truncated, so 10000 units at ratio 4 give 50 rows, and across
        // times deep comes back close to the total.
        if(isRatioOnly)
            return (long)Math.sqrt((totalUnits)/((float)unitsAcross/unitsDeep));
        else
            return unitsDeep;
    }

    public Deployment layout(String s) {
        setLayout(s);
        return this;
    }
    public void setLayout(String s) {
        // A null string throws NullPointerException here. Each named preset switches to ratio mode
        // with fixed proportions.
        switch (s) {
            case "rectangle":
                isRatioOnly = true;
                unitsAcross = 200;
                unitsDeep = 50;
                break;
            case "line":
                isRatioOnly = true;
                unitsAcross = 500;
                unitsDeep = 10;
                break;
            case "square":
                isRatioOnly = true;
                unitsAcross = 100;
                unitsDeep = 100;
                break;
            case "phalanx":
                isRatioOnly = true;
                unitsAcross = 200;
                unitsDeep = 100;
                break;
            default:
                // Parse "<across>x<deep>" with optional "m", "ratio" or "units" suffix
                String[] vals = s.split("x");
                if(vals.length>=2) {
                    try {
                        if(s.endsWith("m")) isMeters = true;
                        if(s.endsWith("ratio")) isRatioOnly = true;
                        unitsAcross = Integer.parseInt(vals[0]);
                        unitsDeep = Integer.parseInt(vals[1].replace("m", "").replace("ratio", "").replace("units", ""));
                    } catch(Exception e){}
                }
                break;
        }
    }
    
    @Deprecated
    public static Deployment fromString(String s) {
        // Besides "rectangle", which uses the setLayout preset, the named layouts are built
        // directly here; "line" gives 1000 by 10.
        if(s.equals("rectangle")) return new Deployment().layout(s);
        if(s.equals("line")) return new Deployment(1000, 10, true);
        if(s.equals("square")) return new Deployment(100, 100, true);
        if(s.equals("phalanx")) return new Deployment(200, 100, true);
        // Parse "<across>x<deep>" with optional "m", "ratio" or "units" suffix
        String[] vals = s.split("x");
        // Returns null when there is no 'x' or a number fails to parse. Unlike setLayout, the
        // suffix flags are set only after both numbers parse.
        if(vals.length<2) return null;
        try {
            Deployment d = new Deployment();
            d.unitsAcross = Integer.parseInt(vals[0]);
            d.unitsDeep = Integer.parseInt(vals[1].replace("m", "").replace("ratio", "").replace("units", ""));
            if(s.endsWith("m")) d.isMeters = true;
            if(s.endsWith("ratio")) d.isRatioOnly = true;
            return d;
        } catch(Exception e){}
        return null;
    }
    
    @Override
    public String toString() {
        return toFactoidFormat(false);
    }
    
    @Override
    public String toFactoidFormat(boolean showBlankValues) {
        // isMeters takes precedence, so a meters deployment prints "m" even when isRatioOnly is
        // also set; otherwise "ratio" or "units".
        return "%s %s".formatted(unitsAcross + "x" + unitsDeep + (isMeters?"m":(isRatioOnly?"ratio":"units")), super.toFactoidFormat(showBlankValues));
    }
    
    @Override
    public Deployment add(Element3D element) {
        // Null elements are skipped, and this is returned so adds can be chained.
        if(element!=null) elements.add(element);
        return this;
    }

    /**
     * Applies given coordinate delta to all subelements
     * @param dx
     * @param dy 
     */
    @Override
    public void move(float dx, float dy) {
        for(Element3D e : elements)
            e.move(dx, dy);
    }
    @Override
    public void rotate(double deltaAngle, Element3D origin) {
        // Without an explicit origin, children rotate about this deployment rather than each about
        // itself.
        if(origin == null) origin = this;
        for(Element3D e : elements)
            e.rotate(deltaAngle, origin);
    }
    @Override
    public void scaleX(float percentScale, Element3D origin) {
        if(origin == null) origin = this;
        for(Element3D e : elements)
            e.scaleX(percentScale, origin);
    }
    @Override
    public void scaleY(float percentScale, Element3D origin) {
        if(origin == null) origin = this;
        for(Element3D e : elements)
            e.scaleY(percentScale, origin);
    }

    /**
     * A shadow for the group is the union of all subelements shadows
     * @param shadowOffsetX
     * @param shadowOffsetY
     * @return The shape resulting from the union of all subelements shadows
     */
    @Override
    public Area getShadow(double shadowOffsetX, double shadowOffsetY) {
        // Build shadow shape from subelements
        Area shadowArea = new Area();
        for(Element3D e:elements) {
            // Only children at least 2 high cast a shadow; if none qualify, the result is an empty
            // Area.
            if(e.sz>=2) shadowArea.add(e.getShadow(shadowOffsetX, shadowOffsetY));
        }
        return shadowArea;
    }
}
