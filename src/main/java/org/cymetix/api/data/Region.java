package org.cymetix.api.data;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cymetix.model.world.planet.PlanetMap;
import org.cymetix.model.world.route.relationship.RouteRenderer;

/**
 * Base for a polygon border held as an ordered vertex list, with the closing edge from the last
 * vertex back to the first implied. Shapes use longitude as x and latitude as y. The transient
 * caches and the area are derived from the list and are rebuilt on demand after any change.
 */
public abstract class Region implements Location.ThatCanConvertToAFactoid, Serializable
{
    protected ArrayList<Coordinate> borderAsCoordinates = new ArrayList<>(1);

    protected transient Path2D.Double borderAsShape = null; // This is cleared after every change operation. it must be rebuilt upon demand by calling getBorderAsShape().
    protected transient Path2D.Double borderAsLowResShape = null; // This is cleared after every change operation. it must be rebuilt upon demand by calling getBorderAsLowResolutionShape().
    protected transient Area borderAsArea = null; // This is cleared after every change operation. it is rebuilt upon demand.
    protected transient CoordinateBounds borderBounds_cached = null;

    protected double area = Double.NaN; // NaN means this needs to be calculated upon demand (first GET call.)
    protected java.awt.Color color = java.awt.Color.WHITE;

    public Region()
    {

    }

    /**
     * The index wraps in both directions, so with 8 vertices -1 gives vertex 7 and 9 gives vertex
     * 1. An empty border throws.
     */
    public Coordinate getBorderCoordinate(int vertexNum)
    {
        if(borderAsCoordinates.isEmpty())
        {
            throw new ArrayIndexOutOfBoundsException();
        }
        while(vertexNum < 0)
        {
            vertexNum += this.borderAsCoordinates.size();
        }
        while(vertexNum >= this.borderAsCoordinates.size())
        {
            vertexNum -= this.borderAsCoordinates.size();
        }
        return borderAsCoordinates.get(vertexNum);
    }

    public int getVertexNumForBorderCoordinate(Coordinate c)
    {
        return borderAsCoordinates.indexOf(c);
    }

    public int getNumberOfBorderCoordinates()
    {
        return borderAsCoordinates.size();
    }

    public Iterable<Coordinate> getBorderAsCoordinates()
    {
        return this.borderAsCoordinates;
    }

    /**
     * Built once and reused until an Editable change clears it. Callers share the cached path, so
     * they must not modify it. An empty border throws IllegalStateException.
     */
    public Path2D.Double getBorderAsShape()
    {
        if(this.getNumberOfBorderCoordinates() == 0)
        {
            throw new IllegalStateException("Region has no border.");
        }

        boolean first = true;

        if(this.borderAsShape == null)
        {
            this.borderAsShape = new Path2D.Double();

            for(Coordinate c : borderAsCoordinates)
            {
                if(first)
                {
                    this.borderAsShape.moveTo(c.longitude, c.latitude);
                    first = false;
                }
                else
                {
                    this.borderAsShape.lineTo(c.longitude, c.latitude);
                }
            }

            this.borderAsShape.closePath(); // It will automatically connect straight back to the starting point moveTo() had made.
        }

        return this.borderAsShape;
    }

    /**
     * Thins the border for cheaper drawing. A vertex within 0.001 radians of the vertex before it
     * in the list is dropped, but never more than five in a row, so the sixth close vertex is
     * always drawn. Distance is measured to the previous input vertex, not the last one drawn, and
     * the first vertex is always kept.
     */
    public Path2D.Double getBorderAsLowResolutionShape()
    {
        if(this.getNumberOfBorderCoordinates() == 0)
        {
            throw new IllegalStateException("Region has no border.");
        }

        boolean first = true;

        if(this.borderAsLowResShape == null)
        {
            this.borderAsLowResShape = new Path2D.Double();

            Coordinate prior_c = null;
            int skip = 0;

            for(Coordinate c : borderAsCoordinates)
            {
                //ek, performance .. skip in a big for loop; potentially huge runtime cost?
                if(first)
                {
                    this.borderAsLowResShape.moveTo(c.longitude, c.latitude);
                    first = false;
                }
                else if(prior_c == null || skip >= 5 || Projection.Equirectangular.getDistanceAsRadians(c, prior_c) > 0.001)
                {
                    this.borderAsLowResShape.lineTo(c.longitude, c.latitude);
                    skip = 0;
                }
                else
                {
                    skip++;
                }
                prior_c = c;
            }

            this.borderAsLowResShape.closePath(); // It will automatically connect straight back to the starting point moveTo() had made.
        }

        return this.borderAsLowResShape;
    }

    /**
     * Returns the middle of the bounding box in longitude and latitude, not the centroid. An empty
     * border gives Coordinate.NOWHERE, and one or two vertices give the first vertex.
     */
    @Override
    public Coordinate getCenter() throws IllegalStateException
    {
        if(this.getNumberOfBorderCoordinates() == 0)
        {
            return Coordinate.NOWHERE;
        }
        else if(this.getNumberOfBorderCoordinates() < 3)
        {
            // This is a single point or a line.

            return this.borderAsCoordinates.get(0);
        }
        Rectangle2D bbox = this.getBorderAsShape().getBounds2D();
        // Coordinate takes latitude first, so the y value comes before the x value here.
        return new Coordinate(bbox.getY() + bbox.getHeight()/2d, bbox.getX() + bbox.getWidth()/2d);
    }

    /**
     * An empty border gives null. A single point gets bounds of 20 units of the equatorial
     * circumference turned into radians, since 2π radians span the whole circumference. Only
     * bounds of two or more vertices are cached.
     */
    @Override
    public CoordinateBounds getBounds()
    {
        if(this.getNumberOfBorderCoordinates() == 0)
        {
            return null;
        }
        else if(this.getNumberOfBorderCoordinates() == 1)
        {
            // This is a single point.

            return new CoordinateBounds(this.getBorderCoordinate(0), (20d / PlanetMap.EARTH.getCircumferenceAtEquator()) * 2d *  Math.PI);
        }

        if(this.borderBounds_cached == null)
        {
            this.borderBounds_cached = new CoordinateBounds(this.getBorderAsShape().getBounds2D());
        }

        return this.borderBounds_cached;
    }

    /**
     * Tests the point against the planar longitude/latitude path. An empty border throws
     * IllegalStateException.
     */
    public boolean contains(Coordinate c)
    {
        return this.getBorderAsShape().contains(c.longitude, c.latitude);
    }

    /**
     * Only bounding boxes are compared, so true means the boxes overlap, not that the borders do.
     * Either side with fewer than 3 vertices gives false.
     */
    public boolean intersects(Region other)
    {
        if(other == null)
        {
            return false;
        }
        else if(other.getNumberOfBorderCoordinates() < 3 || this.getNumberOfBorderCoordinates() < 3)
        {
            return false;
        }

        Path2D.Double otherBorder = other.getBorderAsShape();

        if(otherBorder.getBounds2D().intersects(this.getBorderAsShape().getBounds2D()) == false)
        {
            // Definitely didn't intersect, no sense calculating further.
            return false;
        }

        return true;
    }

    /**
     * Sums |x1*y2 - y1*x2| over consecutive vertex pairs, halves it and scales it, then caches the
     * result until the border changes. The closing pair from the last vertex to the first is not
     * summed. For the square (0,0),(1,0),(1,1),(0,1) the terms are 0, 1 and 1, so the result is 1
     * × 2.029482E06.
     */
    public double getArea()
    {
        int METHOD = 1;
        if(Double.isNaN(this.area))
        {
            if(this.borderAsCoordinates.size() > 3)
            {
                double areaAccumulator = 0;

                double kmSq_Per_RadianSq = 2.029482E06;

                for(int i = 0; i < borderAsCoordinates.size() - 1; i++)
                {
                    Coordinate c1 = borderAsCoordinates.get(i);
                    Coordinate c2 = borderAsCoordinates.get(i+1);

                    double determinant = Math.abs((c1.longitude * c2.latitude) - (c1.latitude * c2.longitude));

                    areaAccumulator += determinant;
                }

                this.area = ((areaAccumulator/2) * kmSq_Per_RadianSq);
            }
            else
            {
                // Borders of three or fewer vertices get a fixed 100, which is cached like a
                // computed value.
                this.area = 100; //a guesstimate for non-fallback caching area to avoid hitting this block too much
            }
        }
        return this.area;
    }

    /**
     * Always returns an Editable. The vertex list is copied but shares its Coordinate objects. The
     * full-resolution path is cloned, while the low-resolution shape, Area, bounds and area start
     * empty in the copy and are rebuilt on demand.
     */
    @Override
    public Object clone() // A fast and simple clone(); no area caching etc. is touched for speed.
    {
        Region copy = new Editable();
        copy.color = this.color;
        copy.borderAsCoordinates = (ArrayList<Coordinate>) borderAsCoordinates.clone(); // Shallow copy only.
        if(borderAsShape == null)
        {
            copy.borderAsShape = null;
        }
        else
        {
            copy.borderAsShape = (Path2D.Double)this.borderAsShape.clone();
        }

        return copy;
    }

    public java.awt.Color getColor()
    {
        return this.color;
    }

    public void setColor(java.awt.Color color)
    {
        this.color = color;
    }

    /**
     * This parses a multiple region factoid format (generated by Region.toFactoidFormat(List<Region>))
     * for the return of containing List of Region objects ready for rendering.
     */
    public static List<Editable> fromFactoidFormat(String xml)
    {
        // Regions are split on ';'. In each part every "(...)" group, parentheses included, is
        // parsed as one coordinate. Text outside the groups, such as the "region = " or "regions =
        // " prefix, is ignored, so output of either toFactoidFormat method can be read. Each '('
        // needs a matching ')'.
        String[] xmlByRegion = xml.split(";");
        List<Editable> regions = new ArrayList<>();

        for(String xmlForARegion : xmlByRegion)
        {
            Editable r = new Region.Editable();
            int ci1, ci2 = 0;
            ci1 = xmlForARegion.indexOf('(');
            while(ci1 >= 0)
            {
                ci2 = xmlForARegion.indexOf(')', ci1) + 1;
                Coordinate c = Coordinate.fromFactoidFormat(xmlForARegion.substring(ci1, ci2));
                r.addBorderCoordinate(c);

                ci1 = xmlForARegion.indexOf('(', ci2);
            }

            // This also drops the empty part after the trailing " ; " that toFactoidFormat(List)
            // writes.
            if(r.getNumberOfBorderCoordinates() > 0)
            {
                //Note: Not counting empty region objects here.
                regions.add(r);
            }
        }

        return regions;
    }

    // This is the old Factoid format which DID NOT acknowledge multiple, disjointed regions.
    @Deprecated
    public static List<Editable> fromFactoidOldFormat(String xml)
    {
        // Reads the whole string as one region. Unlike fromFactoidFormat, the result is always a
        // fixed-size list of exactly one region, even when it has no coordinates.
        Editable r = new Region.Editable();
        int ci1, ci2 = 0;
        ci1 = xml.indexOf('(');
        while(ci1 >= 0)
        {
            ci2 = xml.indexOf(')', ci1) + 1;
            Coordinate c = Coordinate.fromFactoidOldFormat(xml.substring(ci1, ci2));
            r.addBorderCoordinate(c);

            ci1 = xml.indexOf('(', ci2);
        }

        return Arrays.asList(r);
    }

    @Override
    public String toString()
    {
        return("region with " + this.getNumberOfBorderCoordinates() + " coordinates in its border, centered on " + getCenter() + ".");
    }

    @Override
    public String toFactoidFormat()
    {
        String xml = "region = ";

        for(Coordinate c : this.getBorderAsCoordinates())
        {
            xml+=c.toFactoidFormat();
        }
        return xml;
    }

    public static String toFactoidFormat(List<Region> regions)
    {
        // A single region uses the "region = " form. Otherwise every region, the last included, is
        // followed by " ; ", and an empty list gives just "regions = ".
        if(regions.size() == 1)
        {
            return regions.get(0).toFactoidFormat();
        }

        String xml = "regions = ";

        for(Region r : regions)
        {
            for(Coordinate c : r.getBorderAsCoordinates())
            {
                xml+=c.toFactoidFormat();
            }
            xml+= " ; ";
        }
        return xml;
    }

    /**
     * Returns this when it is already Fixed. Otherwise the copy gets cloned Coordinate objects and
     * the color, and its caches start empty.
     */
    public Fixed toFixedRegion()
    {
        if(this instanceof Fixed)
        {
            return (Fixed)this;
        }

        Fixed r_f = new Fixed();
        for(Coordinate c : this.borderAsCoordinates)
        {
            r_f.borderAsCoordinates.add((Coordinate)c.clone());
        }
        r_f.color = color;

        return r_f;
    }

    /**
     * Returns this when it is already Editable, so edits to the result change this region.
     */
    public Editable toEditableRegion()
    {
        if(this instanceof Editable)
        {
            return (Editable)this;
        }

        Editable r_e = new Editable();
        for(Coordinate c : this.borderAsCoordinates)
        {
            r_e.borderAsCoordinates.add((Coordinate)c.clone());
        }
        r_e.color = color;

        return r_e;
    }

    /**
     * Declares no border-changing methods. Its clone() shares the vertex list and path with the
     * copy rather than copying them. The constructor is private, so instances come from code
     * inside Region such as toFixedRegion().
     */
    public static final class Fixed extends Region
    {
        private Fixed()
        {
            super();
        }

        @Override
        public Object clone() // A fast and simple clone() that shares the border data with this region.
        {
            Region copy = new Fixed();
            copy.color = color;
            copy.borderAsCoordinates = this.borderAsCoordinates;
            copy.borderAsShape = borderAsShape;

            return copy;
        }
    }

    public static final class Editable extends Region
    {
        public Editable()
        {
            super();
        }

        public Editable(Coordinate c)
        {
            super();
            this.addBorderCoordinate(c, 0);
        }

        /**
         * Each element is inserted at index 0 in turn, so the list ends up reversed: [a, b, c]
         * becomes c, b, a.
         */
        public Editable(List<Coordinate> list)
        {
            super();
            this.addBorderCoordinate(list, 0);
        }
        
        /**
         * Every mutator ends by clearing the caches, since they are derived from the vertex list.
         */
        public void addBorderCoordinate(Coordinate c)
        {
            this.borderAsCoordinates.add(c);
            this.resetBorderAsShape();
        }

        public void addBorderCoordinate(Coordinate c, int vertexNum)
        {
            this.borderAsCoordinates.add(vertexNum, c);
            this.resetBorderAsShape();
        }

        public void addBorderCoordinate(Iterable<Coordinate> cIterable)
        {
            for(Coordinate c : cIterable)
            {
                this.borderAsCoordinates.add(c);
            }
            this.resetBorderAsShape();
        }

        /**
         * Each element goes in at the same index, so a sequence lands in reverse order: inserting
         * [a, b] at 1 into [x, y] gives x, b, a, y. A null iterable does nothing.
         */
        public void addBorderCoordinate(Iterable<Coordinate> cIterable, int vertexNum)
        {
            if(cIterable == null)
            {
                return;
            }
            for(Coordinate c : cIterable)
            {
                this.borderAsCoordinates.add(vertexNum, c);
            }
            this.resetBorderAsShape();
        }

        /**
         * Removes only the first equal vertex. A null argument does nothing.
         */
        public void removeBorderCoordinate(Coordinate c)
        {
            if(c == null)
            {
                return;
            }
            borderAsCoordinates.remove(c);
            this.resetBorderAsShape();
        }

        /**
         * Unlike getBorderCoordinate, this index does not wrap and must be in range.
         */
        public void removeBorderCoordinate(int vertexNum)
        {
            borderAsCoordinates.remove(vertexNum);
            this.resetBorderAsShape();
        }

        public void removeBorderCoordinate(Iterable<Coordinate> cIterable)
        {
            if(cIterable == null)
            {
                return;
            }
            for(Coordinate c : cIterable)
            {
                borderAsCoordinates.remove(c);
            }
            this.resetBorderAsShape();
        }

        /**
         * On an empty border the coordinate is added whatever vertexNum is. Otherwise vertexNum
         * must be in range and the vertex there is replaced.
         */
        public void setBorderCoordinate(Coordinate c, int vertexNum)
        {
            if(borderAsCoordinates.isEmpty())
            {
                borderAsCoordinates.add(c);
            }
            else
            {
                borderAsCoordinates.set(vertexNum, c);
            }
            this.resetBorderAsShape();
        }

        /**
         * The value stays until the next border change, which resets area to NaN.
         */
        public void setArea(double kmSquare)
        {
            this.area = kmSquare;
        }

        public void resetBorder()
        {
            this.borderAsCoordinates.clear();
            this.borderAsShape = null;
            this.borderAsLowResShape = null;
            this.borderAsArea = null;
            this.borderBounds_cached = null;
            this.area = Double.NaN;
        }

        /**
         * Clears every derived value but keeps the vertices; resetBorder also empties the list.
         */
        public void resetBorderAsShape()
        {
                //Need to kill cache items and recalculate later on demand.
            this.borderAsShape = null;
            this.borderAsLowResShape = null;
            this.borderAsArea = null;
            this.borderBounds_cached = null;
            this.area = Double.NaN;
        }

        /**
         * This resets the border to a very simple octagon with the specified radius from the center.
         */
        public Editable resetBorderToOctagon(Coordinate center, double size)
        {
            if(center == null)
            {
                throw new IllegalArgumentException("Must specify a center coordinate for reseting a border to a simple octagon.");
            }
            else if(size < 0.000000001d || size > 0.2d)
            {
                throw new IllegalArgumentException("Size must be between 0.000000001 and 0.2 radians.");
            }
            borderAsCoordinates.clear();
            borderAsShape = null;
            borderAsLowResShape = null;
            borderAsArea = null;
            borderBounds_cached = null;

            // The bound sits just under a full turn so exactly eight vertices are made.
            for(double r = 0; r < 6.2517693806436885; r += Math.PI/4)
            {
                // Vertices start due north and turn clockwise in longitude/latitude space, with no
                // latitude correction. For example, size 0.1 puts the first vertex at latitude
                // +0.1 and the second at +0.0707 in both latitude and longitude.
                double dx = size * Math.sin(r);
                double dy = size * Math.cos(r);
                this.addBorderCoordinate(new Coordinate(center.latitude + dy, center.longitude + dx));
            }
            return this;
        }

        /**
         * Returns a list of Coordinate objects that make up this border that are contained within the other.
         */
        public List<Coordinate> getIntersection(Region other, int startingVertex) // NOTE: Right now, this has you pass the border vertex in this object (retain) which you want to start searching for the intersecting children of that coordinate when found.
        {
        // Returns the first contiguous run of this border's vertices that lie inside other,
        // walking forward with wrap-around. Gives null when either border has fewer than 3
        // vertices, the bounding boxes miss, or no vertex is inside.
        ArrayList<Coordinate> intersectedPoints = new ArrayList<Coordinate>(10);

            //Quick Bounds Intersect Check
            if(other == null)
            {
                return null;
            }
            else if(other.getNumberOfBorderCoordinates() < 3 || this.getNumberOfBorderCoordinates() < 3)
            {
                return null;
            }

            Path2D.Double otherBorder = other.getBorderAsShape();
                
            if(otherBorder.getBounds2D().intersects(this.getBorderAsShape().getBounds2D()) == false)
            {
                //Definitely didn't intersect, no sense calculating further.
                return null;
            }
            else if(startingVertex < 0 || startingVertex > this.getNumberOfBorderCoordinates())
            {
                throw new IllegalArgumentException("Invalid vertex number of the starting coordinate.");
            }

            boolean intersectionWrapsStart = otherBorder.contains(this.borderAsCoordinates.get(startingVertex).longitude, this.borderAsCoordinates.get(startingVertex).latitude);
            // For example, with 6 vertices, a start of 0 and vertices 4, 5, 0 and 1 inside, the
            // backward walk moves the start to 4 and the forward walk returns 4, 5, 0, 1. If every
            // vertex is inside, the start ends just after the given one and all vertices are
            // returned.
            if(intersectionWrapsStart)
            {
                // We're going to assume that if the start coord is intersecting, then there may in fact be a larger-than-single-vertex
                // chunk overlapping the START of the border vertex group, and there may be part of it that wraps all the way back to the end.
            	// Traverse *backwards* around the border until the first missed intersect, then we back up one and use that for the starting
            	// coordinate.  This avoids messing with any overlapping chunks that stretch past the end of the vertex group with a multi-vertex chunk
            	// continuing clear back at the start of the vertex group.
                for(int i = 0; i < borderAsCoordinates.size(); i++)
                {
                    int arrayindex = startingVertex - i;
                    if(arrayindex < 0)
                    {
                        arrayindex += borderAsCoordinates.size();
                    }
                    Coordinate c = borderAsCoordinates.get(arrayindex);
                    if(otherBorder.contains(c.longitude, c.latitude))
                    {
                        startingVertex = arrayindex;
                    }
                    else
                    {
                        break;
                    }
                }
            }
            //Collect the first contiguous run of contained vertices, walking forward from the starting vertex.

            for(int i = 0; i < borderAsCoordinates.size(); i++)
            {
                int arrayindex = i + startingVertex;
                if(arrayindex >= borderAsCoordinates.size())
                {
                    arrayindex -= borderAsCoordinates.size();
                }
                Coordinate c = borderAsCoordinates.get(arrayindex);
                if(otherBorder.contains(c.longitude, c.latitude))
                {
                    intersectedPoints.add(c);
                }
                else if(intersectedPoints.isEmpty() == false)
                {
                    return intersectedPoints;
                }
            }

            if(intersectedPoints.isEmpty())
            {
                return null;
            }

            return intersectedPoints;
        }

        public List<Coordinate> getIntersection(org.cymetix.api.data.Path path, int startingVertex) // NOTE: Right now, this has you pass the border vertex in this object (retain) which you want to start searching for the intersecting children of that coordinate when found.
        {
            // Collects runs of path coordinates that lie inside this border. The path index starts
            // at startingVertex and wraps once. A finished run containing the path point nearest
            // the starting border vertex ends the search. Any other finished run is kept as the
            // fallback, replacing an earlier one. An unfinished last run wins over the fallback,
            // and null comes back when neither exists.
            ArrayList<Coordinate> intersectedPoints = new ArrayList<Coordinate>(10);
            ArrayList<Coordinate> intersectedPoints_backuplist = null;

            //Quick Bounds Intersect Check
            if(path == null)
            {
                return null;
            }
            else if(path.getNumberOfCoordinates() < 3 || this.getNumberOfBorderCoordinates() < 3)
            {
                return null;
            }
            else if(startingVertex < 0 || startingVertex > this.getNumberOfBorderCoordinates())
            {
                throw new IllegalArgumentException("Invalid vertex number of the starting coordinate.");
            }

            Path2D.Double regionborder = this.getBorderAsShape();
            if(regionborder.getBounds2D().intersects(path.getPathAsShape().getBounds2D()) == false)
            {
                //Definitely didn't intersect, no sense calculating further.
                return null;
            }

            //Determine the point in the Path closest to the starting coordinate of the region border
            org.cymetix.api.data.Coordinate closestPointInPath = path.getMinimumDistanceCoordinate(this.getBorderCoordinate(startingVertex));

            for(int i = 0; i < path.getNumberOfCoordinates(); i++)
            {
                int arrayindex = i + startingVertex;
                if(arrayindex >= path.getNumberOfCoordinates())
                {
                    arrayindex -= path.getNumberOfCoordinates();
                }
                Coordinate c = path.getCoordinate(arrayindex);
                if(regionborder.contains(c.longitude, c.latitude))
                {
                    intersectedPoints.add(c);
                }
                else if(intersectedPoints.isEmpty() == false)
                {
                    //If we've found the starting coordinate, then we've gone one full trip around and we're back home, as far as this is concerned.
                    if(intersectedPoints.contains(closestPointInPath) == true)
                    {
                        break;
                    }
                    
                    //Otherwise keep this set aside as the fallback result and start collecting the next disjoint set.
                    else
                    {
                        intersectedPoints_backuplist = intersectedPoints;
                        intersectedPoints = new ArrayList<>(10);
                    }
                }
            }

            if(intersectedPoints.isEmpty())
            {
                return intersectedPoints_backuplist;
            }
            
            return intersectedPoints;
        }

        /**
         * This method alters this object. It removes (as with the Area.subtract method) the region specified from this one
         * to create an alternate border for this object.
         *
         */
        public void subtractIntersection(Region regionToSubtract)
        {
            // Replaces this border with one loop of what is left. This also caches
            // regionToSubtract's Area on that region. If either border has fewer than 3 vertices,
            // this region is left unchanged.
            if(this.getNumberOfBorderCoordinates() < 3)
            {
                return;
            }
            else if(regionToSubtract == null)
            {
                return;
            }
            else if(regionToSubtract.getNumberOfBorderCoordinates() < 3)
            {
                return;
            }

            if(this.borderAsArea == null)
            {
                this.borderAsArea = new Area(this.getBorderAsShape());
            }

            if(regionToSubtract.borderAsArea == null)
            {
                regionToSubtract.borderAsArea = new Area(regionToSubtract.getBorderAsShape());
            }

            this.borderAsArea.subtract(regionToSubtract.borderAsArea);

            // Rebuild a new coordinate list for what is left
            PathIterator newBorder = this.borderAsArea.getPathIterator(null);
            ArrayList<Coordinate> coordinateLoop_biggest = new ArrayList<>();
            ArrayList<Coordinate> coordinateLoop_current = new ArrayList<>();

            int segmentType;
            double[] coords = new double[2]; //[0] is X, [1] is Y.
            // Only SEG_LINETO points are collected. At each SEG_MOVETO, the collected points
            // become the kept loop when they outnumber it. The loop is chosen by vertex count, not
            // by area. Only one list becomes the border, so other loops, holes included, are lost.
            while(newBorder.isDone() == false)
            {
                segmentType = newBorder.currentSegment(coords);

                if(segmentType == PathIterator.SEG_LINETO)
                {
                    Coordinate c = new Coordinate(coords[1], coords[0]);
                    coordinateLoop_current.add(c);
                }
                else if(segmentType == PathIterator.SEG_MOVETO && coordinateLoop_current.size() > coordinateLoop_biggest.size())
                {
                    // This Area contains multiple shapes for whatever reason. We are going to keep the biggest one.
                    // We DO need to start a new list here rather than .clear(), or it becomes self-referential!
                    coordinateLoop_biggest = coordinateLoop_current;
                    coordinateLoop_current = new ArrayList<>();
                }
                newBorder.next();
            }
            if(coordinateLoop_current.size() > coordinateLoop_biggest.size())
            {
                // The last loop is not followed by another PathIterator.SEG_MOVETO, so check it here.
                coordinateLoop_biggest = coordinateLoop_current;
            }

            // resetBorder also clears borderAsArea, so the Area is rebuilt from the new vertices
            // when it is next needed.
            this.resetBorder();
            this.addBorderCoordinate(coordinateLoop_biggest);
        }

        /**
         * A null stroke falls back to RouteRenderer's underStroke. The path is stroked into an
         * outline and that area is cut out. The path needs at least 3 coordinates.
         */
        public void subtractIntersection(Path pathToSubtract, Stroke pathWidth)
        {
            if(this.getNumberOfBorderCoordinates() < 3)
            {
                return;
            }
            else if(pathToSubtract == null)
            {
                return;
            }
            else if(pathToSubtract.getNumberOfCoordinates() < 3)
            {
                return;
            }

            if(this.borderAsArea == null)
            {
                this.borderAsArea = new Area(this.getBorderAsShape());
            }

            if(pathWidth == null)
            {
                pathWidth = new RouteRenderer().underStroke;
            }

            Shape pathBorder = pathWidth.createStrokedShape(pathToSubtract.getPathAsShape());
            Area pathArea = new Area(pathBorder);

            this.borderAsArea.subtract(pathArea);

            // Rebuild a new coordinate list for what is left
            PathIterator newBorder = this.borderAsArea.getPathIterator(null);
            ArrayList<Coordinate> newBorderCoordinate = new ArrayList<>();

            double[] coords = new double[6]; //[0] is X, [1] is Y.
            // Unlike subtractIntersection(Region), every segment adds a point whatever its type,
            // and all loops go into one list.
            while(newBorder.isDone() == false)
            {
                    newBorder.currentSegment(coords);
                    Coordinate c = new Coordinate(coords[1], coords[0]);
                    newBorderCoordinate.add(c);
                newBorder.next();
            }

            this.resetBorder();
            this.addBorderCoordinate(newBorderCoordinate);
        }

        /**
         * Returns the largest loop, by vertex count, of the union of both borders, or an empty
         * list when either border has fewer than 3 vertices. The border coordinates are not
         * changed.
         */
        public List<Coordinate> getUnionEncompassing(Region regionToEncompass)
        {
            if(this.getNumberOfBorderCoordinates() < 3)
            {
                return new ArrayList<>();
            }
            else if(regionToEncompass == null)
            {
                return new ArrayList<>();
            }
            else if(regionToEncompass.getNumberOfBorderCoordinates() < 3)
            {
                return new ArrayList<>();
            }

            if(this.borderAsArea == null)
            {
                this.borderAsArea = new Area(this.getBorderAsShape());
            }

            if(regionToEncompass.borderAsArea == null)
            {
                regionToEncompass.borderAsArea = new Area(regionToEncompass.getBorderAsShape());
            }

            Area union = new Area(this.borderAsArea);
            union.add(regionToEncompass.borderAsArea);

            // Rebuild a new coordinate list for the union
            PathIterator newBorder = union.getPathIterator(null);
            ArrayList<Coordinate> coordinateLoop_biggest = new ArrayList<>();
            ArrayList<Coordinate> coordinateLoop_current = new ArrayList<>();

            int segmentType;
            double[] coords = new double[2]; //[0] is X, [1] is Y.
            while(newBorder.isDone() == false)
            {
                segmentType = newBorder.currentSegment(coords);

                if(segmentType == PathIterator.SEG_LINETO)
                {
                    Coordinate c = new Coordinate(coords[1], coords[0]);
                    coordinateLoop_current.add(c);
                }
                else if(segmentType == PathIterator.SEG_MOVETO && coordinateLoop_current.size() > coordinateLoop_biggest.size())
                {
                    // This Area contains multiple shapes for whatever reason. We are going to keep the biggest one.
                    // We DO need to start a new list here rather than .clear(), or it becomes self-referential!
                    coordinateLoop_biggest = coordinateLoop_current;
                    coordinateLoop_current = new ArrayList<>();
                }
                newBorder.next();
            }
            if(coordinateLoop_current.size() > coordinateLoop_biggest.size())
            {
                // The last loop is not followed by another PathIterator.SEG_MOVETO, so check it here.
                coordinateLoop_biggest = coordinateLoop_current;
            }

            return coordinateLoop_biggest;
        }
    }
}
