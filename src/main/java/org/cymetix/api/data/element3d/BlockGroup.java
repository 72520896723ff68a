package org.cymetix.api.data.element3d;

import jakarta.json.bind.annotation.JsonbTransient;

import java.awt.geom.Area;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Optional;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateRelativePosition;
import org.cymetix.api.data.Projection;
import org.cymetix.api.data.Region;
import org.cymetix.model.world.location.relationship.TerritoryData;

/**
 * This is an Element with no composition, but with a custom getShadow method 
 * that provides an appropriate Area shape for the block group given the available 
 * properties dx, dy, rx, sx, sy.
 */
public class BlockGroup extends AggregateGroup implements Serializable {
    
    /**
     * Each building takes facade width plus gap along an edge, so facades start every 12 m, and
     * the footprint is 10 m wide and 20 m deep.
     */
    private static final float defaultBuildingFacadeWidth = 10; // Width of a building along a road segment
    private static final float defaultBuildingGap = 2; // Distance between neighbouring buildings
    private static final float defaultBuildingDepthRatio = 2; // Buildings are this many times deep as their width
    private static final float defaultBuildingSidewalk = 2; // Distance between building and block's edge
    @JsonbTransient
    private final TerritoryData linkedTerritoryData;
    
    public ArrayList<Element3D> virtualbuildings = new ArrayList<>();
    @JsonbTransient public ArrayList<Coordinate> virtualbuildinglocations = new ArrayList<>();
    
    public BlockGroup() {
        linkedTerritoryData = null;
    }
    
    public BlockGroup(CalendarDate date, TerritoryData td) {
        
        // Link the block group to its territory data
        linkedTerritoryData = td;

        // Without a territory or a main region the group stays empty and instances() returns 0.
        if(linkedTerritoryData==null || linkedTerritoryData.getMainRegion()==null) return;
        Region r = linkedTerritoryData.getMainRegion();
        Coordinate c_centroid = r.getCenter();
        CoordinateRelativePosition c_temp = new CoordinateRelativePosition();
        
        // Place buildings along each border segment of the block
        boolean closedPolygon = true;
        // With closedPolygon true the loop also covers the edge from the last border point back to
        // the first, because the next index wraps to 0.
        for(int i=0; i<r.getNumberOfBorderCoordinates()-(closedPolygon?0:1); i++) {
            Coordinate c0 = r.getBorderCoordinate(i);
            Coordinate c1 = r.getBorderCoordinate(i+1<r.getNumberOfBorderCoordinates()?i+1:0);
            double dist = Projection.Mercator.getDistanceInM(c0, c1);
            // The angle comes from raw latitude/longitude differences, not from projected meters;
            // the corner offsets and the building rotation below both use it.
            double angle = Math.atan2(-c0.latitude+c1.latitude, c0.longitude-c1.longitude);
            // Facades start 5 m from c0 and are only placed if they end before c1. For example, a
            // 40 m edge gets facades at j = 5, 17 and 29, and an edge of 15 m or less gets none.
            for(float j=5; j+defaultBuildingFacadeWidth<dist; j+=defaultBuildingFacadeWidth+defaultBuildingGap) {
                // Draw a facade
                Coordinate c_facade = new Coordinate(c0.latitude*(1-j/dist) + c1.latitude*(0+j/dist), c0.longitude*(1-j/dist) + c1.longitude*(0+j/dist));
                // The back corners are the facade point moved by (22 sin, -18 cos) of the angle,
                // then half a facade width either way along the edge.
                c_temp.setRelativePosition((float)(22.0*Math.sin(angle)) - (float)(defaultBuildingFacadeWidth*0.5*Math.cos(angle)),
                        (float)(-18.0*Math.cos(angle)) + (float)(defaultBuildingFacadeWidth*0.5*Math.sin(angle)), 0);
                Coordinate c_back1 = new Coordinate(c_facade).add(c_temp);
                c_temp.setRelativePosition((float)(22.0*Math.sin(angle)) + (float)(defaultBuildingFacadeWidth*0.5*Math.cos(angle)),
                        (float)(-18.0*Math.cos(angle)) - (float)(defaultBuildingFacadeWidth*0.5*Math.sin(angle)), 0);
                Coordinate c_back2 = new Coordinate(c_facade).add(c_temp);

                // Verify both back corners of the building lie inside the block
                if(r.contains(c_back1) && r.contains(c_back2)){
                    // Position the building relative to the block's center
                    CoordinateRelativePosition position2 = Projection.Mercator.getDistanceAsCoordinateRelativePosition(c_facade, c_centroid);
                    // The building centre is shifted 12 m (facade plus gap) along (sin, -cos) of
                    // the edge angle.
                    position2.dx += (defaultBuildingFacadeWidth+defaultBuildingGap)*Math.sin(angle);
                    position2.dy -= (defaultBuildingFacadeWidth+defaultBuildingGap)*Math.cos(angle);
                    Element3D building = new Square().add(position2).setSize(defaultBuildingFacadeWidth, defaultBuildingDepthRatio*defaultBuildingFacadeWidth, 0)
                            .setRotation((float)angle, 0, 0);

                    // Skip adding building if it collides with previously added building.
                    boolean overlapsWithPriorBuilding = false;
                    // Compare with the most recently added buildings, and with the first buildings of the block
                    int howManychecks = 4;
                    // Overlap tests only start once more than 4 buildings exist. The casts require
                    // every stored building to be a Square. Near the start of an edge (first third
                    // or first 50 m), the new building is compared with the last 4 added, which at
                    // a corner are the end of the previous edge.
                    if((j<dist*0.33 || j<50) && virtualbuildings.size()>howManychecks) {
                        for(int i_goback=1;i_goback<=howManychecks;i_goback++) {
                            if(intersectsXY((Square)virtualbuildings.get(virtualbuildings.size()-i_goback), (Square)building)) {
                                overlapsWithPriorBuilding = true;
                            }
                        }
                    }
                    // The first 4 buildings of the block are checked when j is past 80% of the
                    // edge or more than 50 m remain before its end.
                    if((j>dist*0.8 || dist-j>50) && virtualbuildings.size()>howManychecks) {
                        for(int i_gotostart=0;i_gotostart<howManychecks;i_gotostart++) {
                            if(intersectsXY((Square)virtualbuildings.get(i_gotostart), (Square)building)) {
                                overlapsWithPriorBuilding = true;
                            }
                        }
                    }
                    
                    // Add the next building
                    if(!overlapsWithPriorBuilding) {
                        // Both lists are appended together, so index i in each refers to the same
                        // building.
                        virtualbuildings.add(building);
                        virtualbuildinglocations.add(c_facade);
                    }
                }
            }
         }
    }
    
    public TerritoryData territory() {
        return linkedTerritoryData;
    }

    @Override
    public int instances() {
        return virtualbuildings.size();
    }
    
    @Override
    public CoordinateRelativePosition location(int instanceid, CoordinateRelativePosition position) {
        // The position is returned unchanged; each building Square already carries its own offset
        // from the block centre.
        return position;
    }
    
    public ArrayList<Element3D> getVirtualBuildings() {
        return virtualbuildings;
    }
    
    /**
     * This replaces contents in place and leaves virtualbuildinglocations untouched. Passing this
     * group's own list clears it first and leaves it empty.
     */
    public void setVirtualBuildings(ArrayList<Element3D> virtualbuildings) {
        this.virtualbuildings.clear();
        this.virtualbuildings.addAll(virtualbuildings);
    }
    
    @Override
    public Optional<Element3D> element(int instanceid) {
        // The result is never empty; an index outside 0..instances()-1 throws
        // IndexOutOfBoundsException.
        return Optional.of(virtualbuildings.get(instanceid));
    }

    @Override
    public String toString() {
        return "";
    }
    
    @Override
    public String toFactoidFormat(boolean showBlankValues) {
        // toString() is empty, so the factoid text starts with a space.
        return "%s %s".formatted(toString(), super.toFactoidFormat(showBlankValues));
    }
    
    @Override
    public BlockGroup add(Element3D element) {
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
        // Transforms act on elements only; virtualbuildings are not moved, rotated or scaled.
        for(Element3D e : elements)
            e.move(dx, dy);
    }
    @Override
    public void rotate(double deltaAngle, Element3D origin) {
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
            // Elements lower than 2 cast no shadow, and a group with none of them returns an empty
            // Area.
            if(e.sz>=2) shadowArea.add(e.getShadow(shadowOffsetX, shadowOffsetY));
        }
        return shadowArea;
    }
    
    /**
     * Returns whether two rotated rectangles intersect each other,
     * using a separating axis test.
     * @param a First rectangle.
     * @param b Second rectangle.
     * @return Whether there is an intersection.
     */
    private static boolean intersectsXY(Square a, Square b) {

        // --- Half extents ---
        double ahx = a.sx * 0.5;
        double ahy = a.sy * 0.5;
        double bhx = b.sx * 0.5;
        double bhy = b.sy * 0.5;

        // --- Rotation vectors for rectangle A ---
        double aUxX = Math.cos(a.rx);
        double aUxY = Math.sin(a.rx);
        double aUyX = -Math.sin(a.rx);
        double aUyY = Math.cos(a.rx);

        // --- Rotation vectors for rectangle B ---
        double bUxX = Math.cos(b.rx);
        double bUxY = Math.sin(b.rx);
        double bUyX = -Math.sin(b.rx);
        double bUyY = Math.cos(b.rx);

        // --- Center distance vector d = B - A ---
        double dx = b.dx - a.dx;
        double dy = b.dy - a.dy;

        // Test the 4 potential separating axes

        // 1) Axis Ux of rectangle A
        if (isSeparated(dx, dy,
                aUxX, aUxY, /* axis L = Ux */
                ahx, ahy, /* half extents of A */
                aUxX, aUxY, aUyX, aUyY, /* orientation of A */
                bhx, bhy, /* half extents of B */
                bUxX, bUxY, bUyX, bUyY /* orientation of B */
        )) {
            return false;
        }

        // 2) Axis Uy of rectangle A
        if (isSeparated(dx, dy,
                aUyX, aUyY, /* axis L = Uy */
                ahx, ahy,
                aUxX, aUxY, aUyX, aUyY,
                bhx, bhy,
                bUxX, bUxY, bUyX, bUyY
        )) {
            return false;
        }

        // 3) Axis Ux of rectangle B
        if (isSeparated(dx, dy,
                bUxX, bUxY, /* axis L = Bx */
                ahx, ahy,
                aUxX, aUxY, aUyX, aUyY,
                bhx, bhy,
                bUxX, bUxY, bUyX, bUyY
        )) {
            return false;
        }

        // 4) Axis Uy of rectangle B
        if (isSeparated(dx, dy,
                bUyX, bUyY, /* axis L = By */
                ahx, ahy,
                aUxX, aUxY, aUyX, aUyY,
                bhx, bhy,
                bUxX, bUxY, bUyX, bUyY
        )) {
            return false;
        }
        // If no separating axis was found, we have an intersection
        return true;
    }

    /**
     * Test a potential separating axis L and check if segments do not overlap.
     */
    private static boolean isSeparated(double dx, double dy,
            double Lx, double Ly,
            double ahx, double ahy,
            double aUxX, double aUxY, double aUyX, double aUyY,
            double bhx, double bhy,
            double bUxX, double bUxY, double bUyX, double bUyY
    ) {

        // Distance between centers on L: dist = |dot(d, L)|
        double dist = Math.abs(dx * Lx + dy * Ly);

        // Projected radius of A on L
        double rA
                = ahx * Math.abs(aUxX * Lx + aUxY * Ly)
                + ahy * Math.abs(aUyX * Lx + aUyY * Ly);

        // Projected radius of B on L
        double rB
                = bhx * Math.abs(bUxX * Lx + bUxY * Ly)
                + bhy * Math.abs(bUyX * Lx + bUyY * Ly);

        // Separation if projected center distance > sum of projected radii
        return dist > (rA + rB);
    }
}
