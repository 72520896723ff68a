/*
 * Draws routes on a 2D map as up to three stacked strokes: an under-outline, an optional middle
 * line and a main line. The opacity of each stroke depends on zoom, elevation and condition. After
 * the strokes it marks annotated vertices (tower, bridge, gate, canal lock) and, for short road
 * routes, places generated buildings along each segment through a StructureRenderer. The
 * object-level entry points read the route, width, condition and elevation from the object's state
 * at the map date and hand them to the path-level render. Stroke, color and opacity settings are
 * mutable instance state, set through constructors or chaining setters. LineStrokeInMeters strokes
 * are reconfigured in place for the current display before they are used, so one instance carries
 * state from call to call. The class also answers hit tests, visibility checks and the drawing of
 * anonymous streets.
 */
package org.cymetix.model.world.route.relationship;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.Random;

import org.cymetix.api.data.AnonymousObjectData;
import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Color;
import org.cymetix.api.data.Condition;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateAnnotation;
import org.cymetix.api.data.Elevation;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Path;
import org.cymetix.api.data.Projection;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.manager.display.render2d.AnonymousObjectRenderer;
import org.cymetix.manager.display.render2d.DataRenderer;
import org.cymetix.manager.display.render2d.ExclusionList;
import org.cymetix.manager.display.render2d.InferredObjectRenderer;
import org.cymetix.manager.display.render2d.LineStrokeInMeters;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.RenderPolicy;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.model.world.route.Road;
import org.cymetix.model.world.structure.Building;
import org.cymetix.model.world.structure.relationship.StructureRenderer;

/**
 * Every route this renderer draws shares one instance's stroke, color and opacity settings. A
 * stroke held in a field here is mutated when it is configured, so the mutation shows in later
 * calls too.
 */
public class RouteRenderer extends DataRenderer implements AnonymousObjectRenderer, InferredObjectRenderer {
    /**
     * Draws the inferred buildings placed along streets. Its zoom threshold divided by 10 decides
     * when those buildings start to appear.
     */
    private final StructureRenderer buildingRenderer = new StructureRenderer(); //for virtual buildings along streets
    
    /**
     * The three object-level entry points compare map zoom with this value and return before
     * reading any object data. getZoomThreshold also returns it.
     */
    private final double zoomThreshold1 = 0.0010471975511965976; //stop rendering Routes above this zoom level
    
    //render zoom levels (for graphic detail)
    private final double zoomThreshold2 = 0.00020943951023931953; //beyond this zoom level, display inner strokes

    //widths
    private static final int widthDefault = 1;
    
    //pens
    
    //1. default pen colors for roads
    public Stroke overStroke = new BasicStroke(widthDefault); //outer outline
    /**
     * Starts null, so render skips the middle pass until midStroke(...) supplies both a stroke and
     * a color.
     */
    public Stroke midStroke = null;  //middle stroke
    /**
     * Two pixels wider than the default over stroke (3 against 1), so the dark under-outline shows
     * as a one-pixel border on each side of the main line.
     */
    public Stroke underStroke = new BasicStroke(widthDefault + 2); //under-outline
    public java.awt.Color underColor = new java.awt.Color(40, 40, 40);
    public java.awt.Color midColor = null;  //middle color
    /**
     * render compares this field with DefaultRoadColor_Natural by identity (==). When the
     * RenderRoadsNaturally policy is off, that constant is swapped for DefaultRoadColor_StreetMap;
     * a caller's own Color instance with equal components is not swapped.
     */
    public java.awt.Color overColor = DefaultRoadColor_Natural;

    
    //2. forced pen colors for roads (if different from defaults above)
    
    private AlphaComposite opacityOverride = null;  //allows drawing semi-transparent
    /**
     * When true, the over pass uses the same opacity ladder as the under and middle passes instead
     * of its own ladder.
     */
    private boolean overUnderSameOpacity = false;   //for rendering over and under
    
    //3. colors
    
    //used to select appropriate default under, middle, and over colors if no other color scheme is in force
    public static final Color DefaultRoadColor_Natural = new Color(152, 151, 149); 
    public static final Color DefaultRoadColor_Natural_U = new Color(235, 236, 234); 
    /**
     * Replaces the natural default over color when the natural-rendering policy is off and the
     * route is not selected.
     */
    public static final Color DefaultRoadColor_StreetMap = new Color(255, 250, 245);

    /**
     * Keeps every field default: 1 px over stroke, 3 px under stroke, dark under color, natural
     * grey over color and no middle pass.
     */
    public RouteRenderer() {
    }
    
    /**
     * Replaces only the two strokes and leaves the colors at their defaults. A null underStroke
     * turns off the under pass in render.
     */
    public RouteRenderer(Stroke overStroke, Stroke underStroke) {
        this.overStroke = overStroke;
        this.underStroke = underStroke;
    }
    
    /**
     * Only the main line changes; the default under-outline stays.
     */
    public RouteRenderer(Stroke overStroke, java.awt.Color overColor) {
        this.overStroke = overStroke;
        this.overColor = overColor;
    }
    
    /**
     * Sets both outer passes at once; the middle pass stays off.
     */
    public RouteRenderer(Stroke overStroke, java.awt.Color overColor,
                         Stroke underStroke, java.awt.Color underColor) {
        this.overStroke = overStroke;
        this.overColor = overColor;
        this.underStroke = underStroke;
        this.underColor = underColor;
    }
    
    
    /**
     * Reads width, condition and elevation from the object's state at the map date. Width falls
     * back to 10.0 and the other two fall back to the Appearance defaults. It then draws all three
     * passes, the annotation marks and possibly virtual buildings.
     */
    @Override
    public void render(RRObject o, boolean isSelected, MapGraphics map) {
        if (map.dp.getZoom() > zoomThreshold1)
            return;
        
        // A null result means the object has no route on that date, so nothing is drawn.
        RouteData data = o.stateOn(map.getDate()).relationship(RouteData.class);
        
        if (data == null)
            return;

        double width = o.stateOn(map.getDate()).relationshipWhich(Appearance.HasWidthData.class).map(d -> d.width()).orElse(10.0);
        Condition condition = o.stateOn(map.getDate()).relationshipWhich(Appearance.HasConditionData.class).map(d -> d.condition()).orElse(Appearance.HasConditionData.defaultCondition);
        Elevation elevation = o.stateOn(map.getDate()).relationshipWhich(Appearance.HasElevationData.class).map(d -> d.elevation()).orElse(Appearance.HasElevationData.defaultElevation);

        // All three pass flags are true here; each pass still applies its own zoom, condition and
        // null checks.
        this.render(data.route(), width, condition, elevation, isSelected, true, true, true, map);
        
        // Drawn after the strokes so the marks sit on top of them.
        renderAnnotationsAlongStreet(data.route(), width, condition, isSelected, map);
        
        //draw fake buildings, for streets to look streetlike
        if (map.dp.getZoom() < buildingRenderer.getZoomThreshold()/10 &&  //draw buildings only when fairly zoomed in
            RenderPolicy.getPolicyToShowInferredObjectOfType(Building.TYPE).isPolicy() && 
            isUrbanStreet(o, map.getDate(), data) ) {
            
            // A fresh LandUsage is made on each call. Randomness comes from
            // o.name().getRandomizer() instead of a new Random.
            StreetMapData.LandUsage usage = new StreetMapData.LandUsage();
            // Converts 80 m to screen pixels; for example, at 0.5 px/m the spacing is 40 px.
            double buildingspacing = 80 * map.dp.getXDirectionPixelsPerMeter();
            // The exclusion list is null, so no explicit building suppresses a virtual one along
            // this route.
            this.renderVirtualBuildingsAlongStreet(data.route(), usage, buildingspacing, null /*ignore citycenterpoint for now*/, isSelected, o.name().getRandomizer(), null, map);
        }
    }
    
    
    /**
     * Passes Double.NaN as the width and NORMAL condition and elevation. With those values, at
     * close zoom the over pass reaches the full-opacity branch.
     */
    public void render(Path route,
                       boolean isSelected,
                       MapGraphics map) {
        this.render(route, Double.NaN, Condition.NORMAL, Elevation.NORMAL, isSelected, true, true, true, map);
    }
           
    /**
     * Draws the passes in the order under, middle, over, so each one covers the one before. The
     * local path is built lazily by drawRouteStroke and handed back, so the screen-space shape is
     * transformed at most once per call.
     */
    public void render(Path route,
                       double widthInMeters,
                       Condition condition,
                       Elevation elevation,
                       boolean isSelected,
                       boolean renderOverstroke,
                       boolean renderMidstroke,
                       boolean renderUnderstroke,
                       MapGraphics map) {
        
        // An empty route returns before any graphics state is touched.
        if (route.getNumberOfCoordinates() == 0)
            return;
        
        // The style for the condition is applied only to a meter-based over stroke, as an extra
        // outline.
        Stroke extraOutlineStroke = Renderer.RenderedStyle.forCondition(condition).toStroke();
        
        Path2D.Double path = null;
        
        // Antialiasing is set on the shared map.g and is not restored, so it stays on for later
        // drawing on that graphics.
        map.g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        
        //render in order of under, middle, over. 
        
        //1. under line (typically dark)
        if (renderUnderstroke && this.underStroke != null && this.underColor != null && map.dp.getZoom() < zoomThreshold2 && condition == Condition.NORMAL) {
            // The under pass needs close zoom (below zoomThreshold2) and NORMAL condition. A
            // meter-based stroke is sized from widthInMeters first. For opacity, an override wins.
            // Otherwise a non-NORMAL elevation gets alpha15, and then alpha25, alpha40 or alpha70
            // apply as zoom falls below each of two limits. For example, a ground-level road with
            // zoom between the two limits gets alpha40.
            if (this.underStroke instanceof LineStrokeInMeters ls)
                ls.configure(map.dp, widthInMeters);
       
            //handle opacity
            map.g.setComposite((this.opacityOverride != null)
                                    ? opacityOverride
                                    : (elevation != Elevation.NORMAL) ? alpha15       : //bridge
                                       (map.dp.getZoom() > 1.0471975511965977e-05) ? alpha25 :
                                       (map.dp.getZoom() > 2.0943951023931952e-07) ? alpha40 :
                                                                 /*      else                            */ alpha70                                 
                                     );

            //set color
            map.g.setColor(this.underColor);
            
            //draw
            path = drawRouteStroke(route, this.underStroke, map, path);
        }
        
        //2. middle line (can be used for multiple purposes)
        if (renderMidstroke && this.midStroke != null && this.midColor != null && map.dp.getZoom() < zoomThreshold2 && condition == Condition.NORMAL) {
            // Same gates and opacity ladder as the under pass; it draws only when midStroke and
            // midColor are both set.
            if (this.midStroke instanceof LineStrokeInMeters ls)
                ls.configure(map.dp, widthInMeters);
       
            //handle opacity
            map.g.setComposite((this.opacityOverride != null) 
                                    ? opacityOverride
                                    : (elevation != Elevation.NORMAL) ? alpha15      : //bridge
                                        (map.dp.getZoom() > 1.0471975511965977e-05) ? alpha25 :
                                        (map.dp.getZoom() > 2.0943951023931952e-07) ? alpha40 :
                                                                 /*      else                            */ alpha70                                 
                                     );

            //set color
            map.g.setColor(this.midColor);
            
            //draw
            path = drawRouteStroke(route, this.midStroke, map, path);            
        }
        
        //3. main line
        if (renderOverstroke) { 
            // Unlike the other passes, this one ignores zoom and condition. A meter-based stroke
            // gets its width and then the condition outline. Unless overUnderSameOpacity is set,
            // opacity follows its own ladder. An override wins; otherwise non-NORMAL elevation
            // gets alpha20, zoom above zoomThreshold2 gets alpha60, zoom above the lower limit
            // gets alpha80, and anything else gets alpha100 if the condition is NORMAL and alpha60
            // if not. Selection always paints in SELECTEDCOLOR.
            if (this.overStroke instanceof LineStrokeInMeters)
                ((LineStrokeInMeters)this.overStroke).configure(map.dp, widthInMeters)
                                                     .configure(extraOutlineStroke);

            //handle opacity
            if (overUnderSameOpacity)
                map.g.setComposite((this.opacityOverride != null) 
                                        ? opacityOverride
                                        : (elevation != Elevation.NORMAL) ? alpha15      : //bridge
                                            (map.dp.getZoom() > 1.0471975511965977e-05) ? alpha25 :
                                            (map.dp.getZoom() > 2.0943951023931952e-07) ? alpha40 :
                                                                    /*             else               */ alpha70                                 
                                         );                    
            else
                map.g.setComposite((this.opacityOverride != null)
                                        ? opacityOverride
                                        : (elevation != Elevation.NORMAL) ? alpha20   : //bridge
                                            (map.dp.getZoom() > zoomThreshold2) ? alpha60 :
                                            (map.dp.getZoom() > 1.0471975511965977e-05) ? alpha80 :
                                                     (condition == Condition.NORMAL) ? alpha100 : 
                                                              /*    else (medieval, ruined, etc)  */    alpha60                                    
                                         );
            
            //set color
            map.g.setColor(isSelected ? Renderer.SELECTEDCOLOR : 
                           (this.overColor == RouteRenderer.DefaultRoadColor_Natural && !RenderPolicy.RenderRoadsNaturally.isPolicy()) ? RouteRenderer.DefaultRoadColor_StreetMap : 
                                this.overColor);
            
            //draw
            path = drawRouteStroke(route, this.overStroke, map, path);
        }
        
        
    }
    
    /**
     * A meter-based stroke draws itself from the route's coordinates through drawCached and never
     * builds or uses the screen path. Any other stroke draws the screen path. The path is returned
     * so the next pass can reuse it; it stays null if only meter-based strokes were drawn.
     */
    private Path2D.Double drawRouteStroke(Path route, Stroke stroke, MapGraphics map, Path2D.Double path) {
        map.g.setStroke(stroke);
        
        if (stroke instanceof LineStrokeInMeters) { //handled specially
            LineStrokeInMeters lineStroke = ((LineStrokeInMeters)stroke);
            lineStroke.drawCached(map.g, route, map.dp);
        }
        else { //use screen stroke
            if (path == null) { //supply graphical path on demand
                // The route's shape is transformed into screen coordinates with the map transform.
                // Reusing it across passes relies on that transform staying the same within one
                // render call.
                path = new Path2D.Double(route.getPathAsShape(), map.getTransform());  //uses screen coordinates
            }
            map.g.draw(path);
        }
        
        return path;
    }
    
    
    /**
     * Same flow as render(RRObject) but with only the over pass. It still draws annotations and
     * virtual buildings. Calling renderUnderStrokeOnly for a set of routes before this method puts
     * every outline beneath every main line.
     */
    public void renderOverStrokeOnly(RRObject o, boolean isSelected, MapGraphics map) {
        if (map.dp.getZoom() > zoomThreshold1)
            return;
        
        RouteData data = o.stateOn(map.getDate()).relationship(RouteData.class);
        
        if (data == null)
            return;
        
        double width = o.stateOn(map.getDate()).relationshipWhich(Appearance.HasWidthData.class).map(d -> d.width()).orElse(10.0);
        Condition condition = o.stateOn(map.getDate()).relationshipWhich(Appearance.HasConditionData.class).map(d -> d.condition()).orElse(Appearance.HasConditionData.defaultCondition);
        Elevation elevation = o.stateOn(map.getDate()).relationshipWhich(Appearance.HasElevationData.class).map(d -> d.elevation()).orElse(Appearance.HasElevationData.defaultElevation);

        // Only the over flag is true.
        this.render(data.route(), width, condition, elevation, isSelected, true, false, false, map);
        
        renderAnnotationsAlongStreet(data.route(), width, condition, isSelected, map);
        
        //draw fake buildings, for streets to look streetlike
        if (map.dp.getZoom() < buildingRenderer.getZoomThreshold()/10 &&  //draw buildings only when fairly zoomed in
            RenderPolicy.getPolicyToShowInferredObjectOfType(Building.TYPE).isPolicy() &&
            isUrbanStreet(o, map.getDate(), data) ) {
            
            StreetMapData.LandUsage usage = new StreetMapData.LandUsage();
            double buildingspacing = 80 * map.dp.getXDirectionPixelsPerMeter();
            this.renderVirtualBuildingsAlongStreet(data.route(), usage, buildingspacing, null /*ignore citycenterpoint for now*/, isSelected, o.name().getRandomizer(), null, map);
        }
    }
    
    /**
     * Draws only the under pass, with no annotations and no buildings; those come from the
     * over-only call.
     */
    public void renderUnderStrokeOnly(RRObject o, boolean isSelected, MapGraphics map) {
        if (map.dp.getZoom() > zoomThreshold1)
            return;
        
        RouteData data = o.stateOn(map.getDate()).relationship(RouteData.class);
        
        if (data == null)
            return;

        double width = o.stateOn(map.getDate()).relationshipWhich(Appearance.HasWidthData.class).map(d -> d.width()).orElse(10.0);
        Condition condition = o.stateOn(map.getDate()).relationshipWhich(Appearance.HasConditionData.class).map(d -> d.condition()).orElse(Appearance.HasConditionData.defaultCondition);
        Elevation elevation = o.stateOn(map.getDate()).relationshipWhich(Appearance.HasElevationData.class).map(d -> d.elevation()).orElse(Appearance.HasElevationData.defaultElevation);

        // Only the under flag is true; the over pass is off.
        this.render(data.route(), width, condition, elevation, isSelected, false, false, true, map);
    }
    
    
    /**
     * Looks up RouteData through location(...), while the render methods use relationship(...). A
     * missing route, an empty route, or bounds that miss the visible coordinate space all count as
     * not visible.
     */
    @Override
    public boolean isVisible(RRObject o, MapGraphics map) {
        RouteData d_current = o.stateOn(map.getDate()).location(RouteData.class);
        if (d_current == null)
            return false; //no route to render
        
        Path r = d_current.route();
        // Tests the route's bounding box against the map's coordinate-space bounds. A route whose
        // box overlaps the view but whose line does not still counts as visible.
        if (r == null || r.getNumberOfCoordinates() == 0)
            return false; //no route to render
        else if (!map.getCoordinateSpaceBounds().intersects(r.getBounds()))
            return false; //not within bounds
        
        return true;
    }

    
    //more accurately detects if a location is inside the region this object takes up
    @Override
    public boolean isWithin(Coordinate coord, RRObject o, CalendarDate date) {
        // Any null argument throws a NullPointerException straight away, before any lookup.
        if (coord == null || o == null || date == null)
            throw new NullPointerException();
        
        // Uses the same location(...) lookup as isVisible.
        RouteData d_current = o.stateOn(date).location(RouteData.class);
        if (d_current == null)
            return false; //no route to render
        
        Path r = d_current.route();
        if (r == null || r.getNumberOfCoordinates() == 0)
            return false; //no route to render
        
        o.stateOn(date).coordinate();

        //not within class's bounds
        if (!r.getBounds().contains(coord, coord.uncertainty))
            return false;
        
        //check route vertexes for click
        Coordinate c1 = null;
        // The coordinate's uncertainty is the tolerance, in the same degree units as latitude and
        // longitude. A vertex inside the uncertainty square around the click is a hit. For
        // example, with uncertainty 0.001, a vertex 0.0005 away in latitude and 0 in longitude
        // matches.
        for (Coordinate c2 : r.getPathAsCoordinates()) {
            if (Math.abs(c2.latitude - coord.latitude) < coord.uncertainty && 
                Math.abs(c2.longitude - coord.longitude) < coord.uncertainty)
                return true; /*click is clearly within sqare*/
        
            // The segment test starts at the second vertex, with c1 holding the previous vertex.
            if (c1 != null) {
                // Longitude is treated as x and latitude as y on a flat plane, so distances are in
                // degrees, not meters.
                double dx = c2.longitude - c1.longitude;  
                double dy = c2.latitude - c1.latitude;  
                double dpoint = coord.longitude;
                double dpoint_y = coord.latitude;

                //perpendicular distance of the point to the line through c1 and c2
                double dist = Math.abs(dy*dpoint - dx*dpoint_y - c1.longitude*c2.latitude + c2.longitude*c1.latitude) / Math.sqrt(dx*dx + dy*dy);

                //length_of_route_sub_section, distance_of_point_to_end_of_section, distance_of_point_to_other_end_of_section
                double d12 = Math.sqrt(dx*dx + dy*dy); 
                // d10 and d20 are the click's distances to the two segment ends. For example, on a
                // segment from (0,0) to (0,1) with uncertainty 0.001, a click at (0.0005,0.5) has
                // dist 0.0005 and both end distances under 1, so it hits; a click at (0.0005,1.2)
                // has d10 about 1.2, so it misses.
                double d10 = Math.sqrt(Math.pow(coord.longitude - c1.longitude, 2) + Math.pow(coord.latitude - c1.latitude, 2));
                double d20 = Math.sqrt(Math.pow(c2.longitude - coord.longitude, 2) + Math.pow(c2.latitude - coord.latitude, 2));
                // Both end distances must be shorter than the segment, which keeps the nearest
                // point roughly inside the segment. For two equal consecutive vertices, dist is
                // NaN and d12 is 0, so this test fails and only the vertex test above can match.
                if ((dist < coord.uncertainty) && (d20 < d12) && (d10 < d12))
                    return true; /*distance from cursor to route path is less than the uncertainty, and the distance of that perpendicular intersect is on the route path*/
            }
        
            // The current vertex becomes the start of the next segment.
            c1 = c2;
        }
        
        return false;
    }

    
    /**
     * Reports the outer cutoff beyond which routes are not drawn.
     */
    @Override
    public double getZoomThreshold() {
        return zoomThreshold1;
    }
    

    /**
     * aod must be a StreetMapData.AnonymousStreet; any other type fails the cast. Block size (300
     * m) and building spacing (100 m) are converted to pixels; for example, at 0.05 px/m the block
     * is 15 px and the spacing is 5 px.
     */
    @Override
    public void renderAnonymousObject(AnonymousObjectData aod, boolean isSelected, Random r, ExclusionList exclusions, MapGraphics map) {
        StreetMapData.AnonymousStreet street = (StreetMapData.AnonymousStreet)aod;
        
        double blocksizeInM = 300;
        double blocksizeInPx = blocksizeInM * map.dp.getXDirectionPixelsPerMeter();

        double buildingspacingInPx = 100 * map.dp.getXDirectionPixelsPerMeter();
        
        this.renderAnonymousStreet(street, blocksizeInPx, buildingspacingInPx, null /*ignore citycenterpoint*/, isSelected, r, exclusions, map);
    }
    
    /**
     * Draws a two-layer street (under, then over) with no middle layer, then annotations at a
     * fixed 10 m width. Virtual buildings follow when a block is larger than 6 px and the building
     * policy allows them.
     */
    public void renderAnonymousStreet(StreetMapData.AnonymousStreet street, 
                                      double blocksizeInPx, 
                                      double buildingspacingInPx,
                                      Coordinate buidingspacingCenterpoint,
                                      boolean isSelected,
                                      Random r,
                                      ExclusionList exclusions,
                                      MapGraphics map) {
        
        // Configured from the display only, with no width in meters, unlike the path-level render.
        // The configuration stays on the shared stroke objects.
        if (this.underStroke instanceof LineStrokeInMeters) {
            LineStrokeInMeters lsim = ((LineStrokeInMeters) this.underStroke);    
            lsim.configure(map.dp);
        }
        if (this.overStroke instanceof LineStrokeInMeters) {
            LineStrokeInMeters lsim = ((LineStrokeInMeters) this.overStroke);    
            lsim.configure(map.dp);
        }
        
        //create path in screen pixels
        Path2D.Double path = new Path2D.Double(street.path.getPathAsShape(), map.getTransform());
                                
        // Layer 1 uses the under stroke and color, layer 2 the over ones. Selection recolors only
        // the over layer. Opacity drops with block size in pixels: above 8 px it is
        // alpha50/alpha80, above 1 px alpha25/alpha50, otherwise alpha15/alpha40.
        for (int layer = 1; layer <= 2; layer++) { //first under path layer, then top colored layer
          
            //set color
            map.g.setColor(layer == 1 ? this.underColor : this.overColor);
            
            //set stroke
            map.g.setStroke(layer == 1 ? this.underStroke : this.overStroke);
          
            //set selected color
            if (isSelected)
                map.g.setColor(layer == 1 ? this.underColor : Renderer.SELECTEDCOLOR);
            
            //set opacity
            if (blocksizeInPx > 8)
                map.g.setComposite(layer == 1 ? Renderer.alpha50 : Renderer.alpha80);
            else if (blocksizeInPx > 1)
                map.g.setComposite(layer == 1 ? Renderer.alpha25 : Renderer.alpha50);
            else
                map.g.setComposite(layer == 1 ? Renderer.alpha15 : Renderer.alpha40);
            
            // Both layers draw the same screen path, built once before the loop.
            map.g.draw(path);
        }
        
        //draw strokeworks on bridges etc.
        renderAnnotationsAlongStreet(street.path, 10, Condition.NORMAL, isSelected, map);
        
        //draw fake buildings on streets too small to render buildings on
        if (blocksizeInPx > 6 && 
            RenderPolicy.getPolicyToShowInferredObjectOfType(Building.TYPE).isPolicy()) {
            // The caller's exclusions reach the building placement here, so explicit buildings
            // suppress virtual ones.
            StreetMapData.LandUsage usage = new StreetMapData.LandUsage();
            this.renderVirtualBuildingsAlongStreet(street.path, usage, buildingspacingInPx, buidingspacingCenterpoint, isSelected, r, exclusions, map);
        }
    }
    
    
    /**
     * The Location and Point variants both throw an UnsupportedOperationException; only the Path
     * variant below draws.
     */
    @Override
    public void renderInferredObject(RRObjectType ot, RRObjectSubType ost, Location c, double angle, boolean isSelected, Random r, ExclusionList exclusions, MapGraphics map) {
        throw new UnsupportedOperationException("" + this.getClass() + " Not supported yet.");
    }

    @Override
    public void renderInferredObject(RRObjectType ot, RRObjectSubType ost, Point p, double angle, boolean isSelected, Random r, ExclusionList exclusions, MapGraphics map) {
        throw new UnsupportedOperationException("" + this.getClass() + " Not supported yet.");
    }

    /**
     * Ignores the type and subtype and draws the path with the defaults of render(Path, boolean,
     * MapGraphics).
     */
    public void renderInferredObject(RRObjectType ot, RRObjectSubType ost, Path route, boolean isSelected, MapGraphics map) {
        this.render(route, isSelected, map);
    }
    
    
    /**
     * Works segment by segment in screen pixels. A segment whose two end coordinates are both
     * annotated "[Bridge]" is skipped. Each building slot draws one random number from r for the
     * side of the street, and a second one for the subtype only if the slot is not excluded, so
     * exclusions shift the random sequence for later slots.
     */
    private void renderVirtualBuildingsAlongStreet(Path route, 
                                                   StreetMapData.LandUsage usage, 
                                                   double buildingspacing, 
                                                   Coordinate buidingspacingCenterpoint,
                                                   boolean isSelected, Random r, ExclusionList explicitBuildings,
                                                   MapGraphics map) {
        //spacing along route
        for (int i = 0; i + 1 < route.getNumberOfCoordinates(); i++) {
            
            //no virtual buildings on bridge sections
            if ((route.getCoordinate(i) instanceof CoordinateAnnotation) && 
                (route.getCoordinate(i+1) instanceof CoordinateAnnotation) &&
                ((CoordinateAnnotation)route.getCoordinate(i)).getAnnotationDataAsString().equals("[Bridge]") &&
                ((CoordinateAnnotation)route.getCoordinate(i+1)).getAnnotationDataAsString().equals("[Bridge]"))
                continue;

            // Assigned again for every building that is placed.
            RRObjectSubType ost; // defines building rendering style
            
            Point p1 = map.getPointForCoordinate(route.getCoordinate(i));
            Point p2 = map.getPointForCoordinate(route.getCoordinate(i + 1));
            // The int cast truncates the length to whole pixels: a 3-by-4 step gives 5, and a
            // 1-by-1 step gives 1.
            double len = (int)Math.sqrt((p2.x - p1.x) * (p2.x - p1.x) + (p2.y - p1.y) * (p2.y - p1.y));
            // Angle in screen coordinates, where y points down. It orients each building and sets
            // the direction of the sideways offset.
            double angle = Math.atan2(p2.y - p1.y, p2.x - p1.x);
            
            // Without a center point the spacing stays as given. In the shown callers the center
            // point is null, except when an outside caller passes one to renderAnonymousStreet.
            double buildingspacing_adjusted = buildingspacing;
            if (buidingspacingCenterpoint != null) {
                //building spacing larger further away from center, making outskirts look more sparse than city center
                double dist2citycenter = (Projection.Equirectangular.getDistanceInM(route.getCoordinate(i), buidingspacingCenterpoint) + 
                                          Projection.Equirectangular.getDistanceInM(route.getCoordinate(i + 1), buidingspacingCenterpoint))*1000/2;
                // Math.max(1, ...) keeps the spacing at or above the base value. The averaged
                // distance is divided by 2 before year 1500 and by 5 otherwise; for example, a
                // value of 20 in a later year multiplies the spacing by 4.
                buildingspacing_adjusted = buildingspacing * Math.max(1, dist2citycenter / (map.getDate().getYear() < 1500 ? 2 : 5));
            }
            
            //spacing between buildings
            for (double j = buildingspacing_adjusted/2; j < len - buildingspacing_adjusted/2; j += buildingspacing_adjusted) {
                // Slots start half a spacing in from p1 and step by one spacing while more than
                // half a spacing remains before p2. For example, len 100 and spacing 40 give slots
                // at 20 and 60, while a segment shorter than one spacing gets none.
                Point address = new Point((int)(p1.x + (j / len) * (p2.x -p1.x)),
                                          (int)(p1.y + (j / len) * (p2.y - p1.y)));

                // Each slot goes to either side of the street with equal odds.
                int sideOfStreet = r.nextInt(100) < 50 ? -1 : 1;
                // Because sin(π−a)=sin a and cos(π−a)=−cos a, the offset is (sin a, −cos a) times
                // half the spacing, which is perpendicular to the segment. For a=0 the building
                // moves straight up or straight down on screen.
                address.x = (int)(address.x + (buildingspacing_adjusted / 2 * Math.sin(Math.PI - angle)) * sideOfStreet);
                address.y = (int)(address.y + (buildingspacing_adjusted / 2 * Math.cos(Math.PI - angle)) * sideOfStreet);

                //address within an explicit building
                Coordinate address_c = map.getCoordinateForPoint(address.x, address.y);
                // The exclusion test uses the slot's latitude and longitude. A null list excludes
                // nothing.
                if (explicitBuildings != null && explicitBuildings.intersects(address_c.latitude, address_c.longitude)) {
                    continue; //no virtual building here
                }
                
                //render the inferred building. NOTE: if not rendered, the spacing is still consumed.
                
                ost = usage.estimateSubType(r, 10000);
                // The building renderer receives no Random and no exclusions; the subtype was
                // already chosen from usage with r.
                buildingRenderer.renderInferredObject(Building.TYPE, ost, address, angle, isSelected, null, null, map);
            }
        }
    }
    
    
    private final Stroke annotationStroke = new BasicStroke(0.0f);
    /**
     * One rectangle instance is reused for every annotation in every call, so drawing with the
     * same renderer from two threads would overwrite it.
     */
    private final Rectangle2D.Double annotationRect = new Rectangle2D.Double();
    
    /**
     * Draws on a copy of the graphics, in black, with opacity set by zoom and condition. A
     * meter-based underStroke is reconfigured from the display plus the condition outline, and
     * that setting stays on the stroke afterwards. Unknown annotation strings draw nothing.
     */
    private void renderAnnotationsAlongStreet(Path rt, double wallWidthInMeters, Condition condition, boolean isSelected, MapGraphics map) {
        if (rt.getAnnotatedCoordinates() == null || rt.getAnnotatedCoordinates().isEmpty())
            return;
        
        Stroke extraOutlineStroke;
        //scale stroke
        if (this.underStroke != null && this.underStroke instanceof LineStrokeInMeters) {
            LineStrokeInMeters lsim = ((LineStrokeInMeters) this.underStroke);
            extraOutlineStroke = Renderer.RenderedStyle.forCondition(condition).toStroke();
            lsim.configure(map.dp).configure(extraOutlineStroke);
        } else {
            extraOutlineStroke = Renderer.RenderedStyle.forCondition(condition).toStroke();
        }
        
        // The copy keeps the composite and rotations from leaking into map.g; it is disposed at
        // the end.
        Graphics2D g = (Graphics2D)map.g.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Far zoom gives alpha50; otherwise NORMAL condition is drawn solid and other conditions
        // at alpha40.
        g.setComposite((map.dp.getZoom() > zoomThreshold2) ? alpha50 : 
                       (condition == Condition.NORMAL)    ? alpha100 :
                                                            alpha40);
        g.setColor(java.awt.Color.BLACK);
        // Falls back to the over stroke when no under stroke is set.
        g.setStroke(this.underStroke != null ? this.underStroke : this.overStroke);

        for (CoordinateAnnotation c : rt.getAnnotatedCoordinates()) {
            Point p = map.getPointForCoordinate(c);
            
            // Each mark is filled when the condition is NORMAL and only outlined otherwise.
            switch (c.getAnnotationDataAsString()) {
                case "[Tower]":        
                    // The square's side is 1.3 times the wall width. For example, 10 m at 0.5 px/m
                    // gives a 6.5 px square centered on the vertex.
                    double L = wallWidthInMeters * 1.3 * map.dp.getXDirectionPixelsPerMeter();
                    annotationRect.setRect(p.x-L/2, p.y-L/2, L, L);
                    if (condition == Condition.NORMAL)
                        g.fill(annotationRect);
                    else
                        g.draw(annotationRect);
                    break;
                    
                case "[Bridge]":        
                    // A fixed 20 m square, whatever the wall width.
                    L = 20 * map.dp.getXDirectionPixelsPerMeter();
                    annotationRect.setRect(p.x-L/2, p.y-L/2, L, L);
                    if (condition == Condition.NORMAL)
                        g.fill(annotationRect);
                    else
                        g.draw(annotationRect);
                    
                    //render brace - connect stroke to previous stroke, if there is one
                    Coordinate c_prior = rt.getCoordinate(rt.getVertexNumForCoordinate(c)-1);
                    // Links this bridge vertex to the previous vertex with a line only when that
                    // vertex is also a bridge and the two are under 2000 m apart.
                    if ((c_prior instanceof CoordinateAnnotation) && 
                        ((CoordinateAnnotation)c_prior).getAnnotationDataAsString().equals("[Bridge]")) {
                        
                        //don't connect stroke if point far away
                        if (Projection.Equirectangular.getDistanceInM(c, c_prior) < 2000) {
                            Point p_prior = map.getPointForCoordinate(c_prior);

                            g.draw(new Line2D.Double(p, p_prior));
                        }
                    }
                    
                    break;
                    
                case "[Gate]":
                    // The rectangle is 20 m along the route and 1.2 times the wall width across
                    // it, before rotation.
                    double length = 20 * map.dp.getXDirectionPixelsPerMeter();
                    double width = wallWidthInMeters * 1.2 * map.dp.getXDirectionPixelsPerMeter();
                    annotationRect.setRect(p.x-length/2, p.y-width/2, length, width);
                    // Rotating about the vertex lines the rectangle up with the route direction
                    // through that vertex.
                    double angle = getAngleThroughVertex(rt, rt.getVertexNumForCoordinate(c), map);
                    g.rotate(angle, p.x, p.y);
                    if (condition == Condition.NORMAL)
                        g.fill(annotationRect);
                    else
                        g.draw(annotationRect);
                    // Undoes the rotation so later marks in the loop draw unrotated.
                    g.rotate(-angle, p.x, p.y);
                    break;
                
                case "[CanalLock]":        
                    // A fixed 30 m square.
                    L = 30 * map.dp.getXDirectionPixelsPerMeter();
                    annotationRect.setRect(p.x-L/2, p.y-L/2, L, L);
                    if (condition == Condition.NORMAL)
                        g.fill(annotationRect);
                    else
                        g.draw(annotationRect);
                    break;
            }
            
        }
        
        // Releases the graphics copy; map.g itself is unchanged.
        g.dispose();  //clean up resources
    }

    /**
     * Takes the direction from the neighbour before the vertex to the neighbour after it, clamped
     * to the path ends: vertex 0 uses vertices 0 and 1, and an interior vertex i uses i−1 and i+1.
     * A one-coordinate path gives atan2(0,0), which is 0.
     */
    private double getAngleThroughVertex(Path rt, int vertex, MapGraphics map) {
        int firstVertex = Math.max(0, vertex-1);
        int lastVertex = Math.min(rt.getNumberOfCoordinates()-1, vertex+1);
        Point first = map.getPointForCoordinate(rt.getCoordinate(firstVertex));
        Point last = map.getPointForCoordinate(rt.getCoordinate(lastVertex));
        return Math.atan2(last.y - first.y, last.x - first.x);
    }
    
    
    /**
     * True only for Road-typed objects whose route has at most 20 coordinates and at most 15000 m
     * of length, and which have at least one Route relationship on the date.
     */
    private boolean isUrbanStreet(RRObject o, CalendarDate date, RouteData d) {
        //long distance, or not in a town
        if (o.type() != Road.TYPE)
            return false;
        
        if ((d.route().getNumberOfCoordinates() > 20) || (d.route().getLengthInMeters() > 15000))
            return false;
        
        if (o.stateOn(date).relationships().byType(Route.class).isEmpty()) {
            return false;
        }
        
        return true;
    }


    /**
     * Returns this so setters can be chained after construction.
     */
    public RouteRenderer opacitySameForOverAndUnder(boolean overUnderSameOpacity) {
        this.overUnderSameOpacity = overUnderSameOpacity;
        return this;
    }

    public boolean opacitySameForOverAndUnder() {
        return this.overUnderSameOpacity;
    }


    /**
     * The override replaces every opacity choice in the three passes of render. Anonymous streets
     * and annotation marks ignore it.
     */
    public RouteRenderer opacityOverride(AlphaComposite opacityOverride) {
        this.opacityOverride = opacityOverride;
        return this;
    }
    
    public AlphaComposite opacityOverride() {
        return this.opacityOverride;
    }
    

    /**
     * Sets the color and stroke together. Pairs for the middle pass also take effect on the next
     * render.
     */
    public RouteRenderer overStroke(java.awt.Color overColor, Stroke overStroke) {
        this.overStroke = overStroke;
        this.overColor = overColor;
        return this;
    }

    /**
     * A null stroke or color turns the middle pass off again.
     */
    public RouteRenderer midStroke(java.awt.Color midColor, Stroke midStroke) {
        this.midStroke = midStroke;
        this.midColor = midColor;
        return this;
    }

    /**
     * A null underStroke turns off the under pass; annotations then fall back to the over stroke.
     */
    public RouteRenderer underStroke(java.awt.Color underColor, Stroke underStroke) {
        this.underStroke = underStroke;
        this.underColor = underColor;
        return this;
    }

}
