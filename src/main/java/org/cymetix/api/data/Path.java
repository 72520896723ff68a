/*
 * Keeps an ordered list of Coordinate vertices and lazily derives cached views from it: a
 * full-resolution Path2D shape, a thinned low-resolution shape, the annotated vertices and the
 * bounds. Each add, remove and set call goes through resetPathAsShape, which drops every cache so
 * the next getter rebuilds it. Shapes put longitude on x and latitude on y, and distances come
 * from Projection.Equirectangular. The static fromFactoidFormat and toFactoidFormat methods turn a
 * list of paths into ';'-separated text of parenthesized coordinates and back.
 */
package org.cymetix.api.data;

import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 *
 * A Path object is an array of Coordinates.
 *
 */
public class Path implements Location.ThatCanConvertToAFactoid, Serializable {
    
    private ArrayList<Coordinate> pathAsCoordinates = new ArrayList(1);

    /**
     * Caches are null when they need rebuilding; being transient, they are also null after
     * deserialization and are rebuilt on first use.
     */
    private transient Path2D.Double pathAsShape = null;
    private transient Path2D.Double pathAsLowResShape = null;

    /**
     * Stays null until getAnnotatedCoordinates runs on a non-empty path.
     */
    private transient ArrayList<CoordinateAnnotation> pathAnnotatedCoordinates = null;
    private transient CoordinateBounds pathBounds_cached = null;

    /**
     * Copied by clone but not written by toFactoidFormat, so it does not survive a text round
     * trip.
     */
    private java.awt.Color color = java.awt.Color.WHITE;

    
    
    
    public Path(){
    }
    public Path(Coordinate c){
        addCoordinate(c);
    }
    public Path(Iterable<Coordinate> cIterable){
        addCoordinate(cIterable);
    }
    
    
    
    public Stream<Coordinate> coordinates(){
        return pathAsCoordinates.stream();
    }
    
    public final void addCoordinate(Coordinate c){
        pathAsCoordinates.add(c);
        resetPathAsShape();
    }
    public final void addCoordinate(Coordinate c, int vertexNum){
        pathAsCoordinates.add(vertexNum, c);
        resetPathAsShape();
    }
    
    public final void addCoordinate(Iterable<Coordinate> cIterable){
        for(Coordinate c : cIterable){
            pathAsCoordinates.add(c);
        }
        resetPathAsShape();
    }
    /**
     * Every element is inserted at the same index, so the group lands in reverse order: inserting
     * [A,B,C] at 1 into [X,Y] gives [X,C,B,A,Y].
     */
    public final void addCoordinate(Iterable<Coordinate> cIterable, int vertexNum){
        for(Coordinate c : cIterable){
            pathAsCoordinates.add(vertexNum, c);
        }
        resetPathAsShape();
    }
    
    /**
     * Removes only the first element equal to c; if none matches, the list is unchanged but the
     * caches are still dropped.
     */
    public final void removeCoordinate(Coordinate c){
        pathAsCoordinates.remove(c);
        resetPathAsShape();
    }
    
    public final void removeCoordinate(int vertexNum){
        pathAsCoordinates.remove(vertexNum);
        resetPathAsShape();
    }
    public final void removeCoordinate(Iterable<Coordinate> cIterable){
        for(Coordinate c : cIterable){
            pathAsCoordinates.remove(c);
        }
        resetPathAsShape();
    }
    
    /**
     * Wraps the index around the path: with 4 vertices, -1 becomes 3 and 5 becomes 1; each loop
     * steps by one full length.
     */
    public final Coordinate getCoordinate(int vertexNum){
        if(pathAsCoordinates.isEmpty()) throw new ArrayIndexOutOfBoundsException();
        while(vertexNum<0) vertexNum += pathAsCoordinates.size();
        while(vertexNum >= pathAsCoordinates.size()) vertexNum -= pathAsCoordinates.size();
        return pathAsCoordinates.get(vertexNum);
    }
    /**
     * On an empty path vertexNum is ignored and c becomes the only vertex; otherwise the index is
     * not wrapped as in getCoordinate, so out-of-range values throw.
     */
    public final void setCoordinate(Coordinate c, int vertexNum){
        if(pathAsCoordinates.isEmpty()) pathAsCoordinates.add(c);
        else pathAsCoordinates.set(vertexNum, c);
        resetPathAsShape();
    }
    
    public final int getVertexNumForCoordinate(Coordinate c){
        return pathAsCoordinates.indexOf(c);
    }
    
    public final int getNumberOfCoordinates(){
        return pathAsCoordinates.size();
    }
    
    /**
     * Returns the backing list itself, and changes made through it do not reset the cached shapes
     * or bounds.
     */
    public Iterable<Coordinate> getPathAsCoordinates(){
        return pathAsCoordinates;
    }
    public Coordinate getFirstCoordinate(){
        if(getNumberOfCoordinates()==0) throw new IllegalStateException("Path has no coordinates.");
        return pathAsCoordinates.get(0);
    }
    public Coordinate getLastCoordinate(){
        if(getNumberOfCoordinates()==0) throw new IllegalStateException("Path has no coordinates.");
        return pathAsCoordinates.get(pathAsCoordinates.size()-1);
    }
    
    /**
     * Built once as moveTo the first vertex and lineTo each later one, with no closePath; callers
     * get the cached object itself.
     */
    public Path2D.Double getPathAsShape(){
        if(getNumberOfCoordinates()==0) throw new IllegalStateException("Path has no coordinates.");
        
        boolean first = true;
        
        if(pathAsShape==null){

            pathAsShape = new Path2D.Double();

            for(Coordinate c : pathAsCoordinates){
                if(first){
                    pathAsShape.moveTo(c.longitude, c.latitude);
                    first = false;
                }else pathAsShape.lineTo(c.longitude, c.latitude);
            }
        }
        return pathAsShape;
    }
    
    /**
     * After the first vertex, a vertex is drawn only if it lies more than minSkipDist from the
     * vertex just before it, or once five in a row have been skipped. For closely spaced vertices
     * v1..v7, v2 to v6 are skipped and v7 is drawn, so the final vertex may be left out.
     */
    public Path2D.Double getPathAsLowResolutionShape(){
        if(getNumberOfCoordinates()==0) throw new IllegalStateException("Path has no coordinates.");
        
        boolean first = true;
        
        if(pathAsLowResShape==null){
            
            pathAsLowResShape = new Path2D.Double();

            Coordinate prior_c = null;
            
            final int minSkipCount = 5;
            final double minSkipDist = 0.001;
            int skip = 0;
            
            for(Coordinate c : pathAsCoordinates){
                if(first){
                    pathAsLowResShape.moveTo(c.longitude, c.latitude);
                    first = false;
                }else if( prior_c==null || skip>=minSkipCount || Projection.Equirectangular.getDistanceAsRadians(c, prior_c)>minSkipDist ){
                    pathAsLowResShape.lineTo(c.longitude, c.latitude);
                    skip = 0;
                }else{
                    skip++;
                }
                prior_c = c;
            }
        }
        return pathAsLowResShape;
    }
    
    /**
     * Get all of the CoordinateAnnotations in this path.
     * @return 
     */
    public List<CoordinateAnnotation> getAnnotatedCoordinates(){
        // An empty path yields null rather than an empty list, and the result stays cached until
        // the next reset.
        if(pathAnnotatedCoordinates==null && !pathAsCoordinates.isEmpty()){
            pathAnnotatedCoordinates = new ArrayList(4);
            for(Coordinate c : pathAsCoordinates){
                if(c instanceof CoordinateAnnotation) pathAnnotatedCoordinates.add((CoordinateAnnotation)c);
            }
        }
        return pathAnnotatedCoordinates;
    }
    
    /**
     * Gets the approximate center of this path.
     * It uses Path2D.Double.getBounds2D to get a rectangle based on this path that fully contains all edges of the path, and then averages the bounding box's points. 
     * @return 
     */
    @Override
    public Coordinate getCenter() throws IllegalStateException{
        // Zero vertices give NOWHERE, and one or two vertices give the first vertex rather than a
        // midpoint.
        if(getNumberOfCoordinates()==0){
            return Coordinate.NOWHERE;
        }else if(getNumberOfCoordinates()<3){
            return pathAsCoordinates.get(0);
        }
        // Bounds x spans longitude and y spans latitude, so x from 10 to 14 and y from 2 to 6 give
        // latitude 4 and longitude 12.
        Rectangle2D bbox = getPathAsShape().getBounds2D();
        return new Coordinate(bbox.getY() + bbox.getHeight()/2, bbox.getX() + bbox.getWidth()/2);
    }

    
    /**
     * Get the minimum distance from the path to the given coordinate.
     * @param c2test
     * @return the distance in radians
     */
    public double getMinimumDistanceInRadians(Coordinate c2test){
        // Only vertices are checked, not points along segments; an empty path returns
        // Double.MAX_VALUE.
        if(c2test==null) throw new IllegalArgumentException("test coordinate can not be null.");

        double minDistance = Double.MAX_VALUE;
        
        for(Coordinate c : pathAsCoordinates){
            double dist2test = Projection.Equirectangular.getDistanceAsRadians(c, c2test);
            if(dist2test < minDistance) minDistance = dist2test;
        }
        
        return minDistance;
    }
    
    /**
     * Get the coordinate that is closest to the given coordinate.
     * @param c2test
     * @return 
     */
    public Coordinate getMinimumDistanceCoordinate(Coordinate c2test){
        // Ties keep the earliest vertex because the comparison is strict; an empty path returns
        // null.
        if(c2test==null) throw new IllegalArgumentException("test coordinate can not be null.");

        double minDistance = Double.MAX_VALUE;
        
        Coordinate minDistance_c = null;
        
        for(Coordinate c : pathAsCoordinates){
            double dist2test = Projection.Equirectangular.getDistanceAsRadians(c, c2test);
            if(dist2test < minDistance){
                minDistance = dist2test;
                minDistance_c = c;
            }
        }
        
        return minDistance_c;
    }
    
    /**
     * Get the angle of the path from the point at the given index toward the next point.
     * For the last point, the angle of the final segment is used.
     * @param i the index value of the point along the path.
     * @return the tangent angle in radians
     */
    public double getPathAngleAt(int i){
        // The angle is atan2 of the latitude change over the longitude change, counterclockwise
        // from +longitude: a step of +1 in both gives PI/4. A lone vertex returns PI/2 whatever
        // index is given.
        if(getNumberOfCoordinates()==0){
            throw new IllegalStateException("Path has no coordinates.");
        }else if(getNumberOfCoordinates()==1){
            return Math.PI/2d;
        }else if(i<0 || i>=pathAsCoordinates.size()){
            throw new IllegalArgumentException("Path does not have a coordiante at index " + i);
        }
        if(i==pathAsCoordinates.size()-1) i--;
        return Math.atan2(pathAsCoordinates.get(i+1).latitude - pathAsCoordinates.get(i).latitude, pathAsCoordinates.get(i+1).longitude - pathAsCoordinates.get(i).longitude);
    }
    
    @Override
    public CoordinateBounds getBounds(){
        // Cached until reset; an empty path throws from getPathAsShape.
        if(pathBounds_cached==null){
            pathBounds_cached = new CoordinateBounds(getPathAsShape().getBounds2D());
        }
        return pathBounds_cached;
    }
    
    /**
     * Path2D.contains treats the open outline as implicitly closed and uses the default non-zero
     * winding rule.
     */
    public final boolean contains(Coordinate c){
        Path2D.Double border = getPathAsShape();
        return border.contains(c.longitude, c.latitude);
    }
    
    /**
     * Get the length of this path in meters.
     * @return path length in meters.
     */
    public double getLengthInMeters(){
        // Sums each segment's meters from getDistanceInM, which scales by the segment's average
        // latitude.
        if(pathAsCoordinates.size()<2) return 0d;
        
        double length = 0d;
        for(int i=1; i<pathAsCoordinates.size(); i++){
            length += Projection.Equirectangular.getDistanceInM(pathAsCoordinates.get(i), pathAsCoordinates.get(i-1));
        }
        return length;
    }
    
    /**
     * The length of the path in radians.
     * @return path length in radians
     */
    public double getLengthAsRadians(){
        // Sums the plain Euclidean length of each segment in latitude/longitude units, with no
        // scaling per metre.
        if(pathAsCoordinates.size()<2) return 0d;
        
        double length = 0d;
        for(int i=1; i<pathAsCoordinates.size(); i++){
            length += Projection.Equirectangular.getDistanceAsRadians(pathAsCoordinates.get(i), pathAsCoordinates.get(i-1));
        }
        return length;
    }
    
    
    /**
     * Keeps the color; only the vertices and caches are cleared.
     */
    public final void resetPath(){
        pathAsCoordinates.clear();
        pathAsShape = null;
        pathAsLowResShape = null;
        pathAnnotatedCoordinates = null;
        pathBounds_cached = null;
    }
    
    /**
     * Despite the name, also drops the annotated-vertex list and the bounds, since both are
     * derived from the vertices.
     */
    public final void resetPathAsShape(){
        pathAsShape = null;
        pathAsLowResShape = null;
        pathAnnotatedCoordinates = null;
        pathBounds_cached = null;
    }
    
    @Override
    public Object clone(){
        // The list copy is shallow, so both paths share the same Coordinate objects; only the full
        // shape cache is copied, and the others rebuild lazily.
        Path d = new Path();
        d.color = this.color;
        d.pathAsCoordinates = (ArrayList)pathAsCoordinates.clone();
        if(pathAsShape==null){
            d.pathAsShape = null;
        }else{
            d.pathAsShape = (Path2D.Double)pathAsShape.clone();
        }
        return d;
    }

    
    public java.awt.Color getColor(){
        return color;
    }
    public void setColor(java.awt.Color color){
        this.color = color;
    }
    
    
    /**
     * Paths are split on ';'. Within each path, every "(...)" span is parsed as a coordinate, and
     * text outside parentheses is ignored. A path section with no '(' still yields an empty Path,
     * except a blank final section left by a trailing ';'.
     */
    public static List<Path> fromFactoidFormat(String xml){
        String[] xmlByRegion = xml.split(";");
        // String.split already drops trailing empty strings, so this catches a whitespace-only
        // tail: "a; " gives ["a"," "] and the blank is removed. The length guard keeps "" as one
        // empty Path.
        if(xmlByRegion.length>1 && xmlByRegion[xmlByRegion.length-1].trim().isEmpty()){
            xmlByRegion = Arrays.copyOf(xmlByRegion, xmlByRegion.length-1);
        }
        
        List<Path> paths = new ArrayList();
        for(String xmlForARegion : xmlByRegion){
            Path p = new Path();

            int ci1 = xmlForARegion.indexOf('(');
            int ci2 = 0;
            while(ci1 >= 0){
                // ci2 points one past the ')' that closes the span starting at ci1, so "(a)x(b)"
                // yields "(a)" and then "(b)", and the "x" is skipped.
                ci2 = xmlForARegion.indexOf(')',ci1)+1;

                Coordinate c = Coordinate.fromFactoidFormat(xmlForARegion.substring(ci1,ci2));
                p.addCoordinate(c);

                ci1 = xmlForARegion.indexOf('(', ci2);
            }
            paths.add(p);
        }
        return paths;
    }

    @Override
    public String toString(){
        // Calls getCenter, so the text depends on the vertex count as described there.
        return "path with " + getNumberOfCoordinates() + " coordinates, centered on " + getCenter() + ".";
    }


    @Override
    public String toFactoidFormat() {
        // Coordinate texts are joined with no separator between them.
        String xml = "path = ";
        for(Coordinate c : getPathAsCoordinates()) xml += c.toFactoidFormat();
        return xml;
    }

    public static String toFactoidFormat(List<Path> paths){
        // A single path uses the "path = " form; otherwise each path, the last one included, ends
        // with " ; ", which fromFactoidFormat drops as a blank tail. The "paths = " prefix sits
        // outside parentheses and is ignored on parsing.
        if(paths.size()==1){
            return paths.get(0).toFactoidFormat();
        }
        String xml = "paths = ";
        for(Path r : paths){
            for(Coordinate c : r.getPathAsCoordinates()){
                xml += c.toFactoidFormat();
            }
            xml += " ; ";
        }
        return xml;
    }
}
