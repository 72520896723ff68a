/*
 * Bundles the per-frame drawing state for a map view: a pixel-space Graphics2D whose origin sits
 * at the window center, a lat/long-space Graphics2D scaled by the display zoom, optional label and
 * animation assistants, and the bounds and transform derived from the DisplayPosition. Each
 * constructor stores dp, then calls setWindowBounds before setOrigin, because the first setOrigin
 * centers the graphics using the window size, and finally builds the coordinate transform. The
 * conversion methods map between coordinates and pixels measured from the window center, with zoom
 * as coordinate units per pixel.
 */
package org.cymetix.manager.display.render2d;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.util.concurrent.CompletableFuture;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.api.data.CoordinateRelativePosition;
import org.cymetix.api.data.Projection;
import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.manager.display.DisplayPosition;

/**
 * A wrapper for the various graphics resources you may use to render the map during each
 * animation frame.
 *
 * This class exposes graphics state on the map system.
 */
public final class MapGraphics {

    final public DisplayPosition dp;
    
    /**
     * Works on a copy of g made by create(), so the hint and translations applied here do not
     * change the caller's graphics object.
     */
    public MapGraphics(DisplayPosition dp, Graphics2D g, Rectangle windowBounds) {
	    this.dp = dp;
	    aa = null;
	    la = null;

	    this.g = (Graphics2D) g.create();
        this.g.setRenderingHint(
	            RenderingHints.KEY_ANTIALIASING,
		        RenderPolicy.detailLevelPolicy == RenderPolicy.DetailLevel.HIGH ?
		            RenderingHints.VALUE_ANTIALIAS_ON :
			        RenderingHints.VALUE_ANTIALIAS_OFF);

	    /* Create a graphics object set in absolute lat/long space. */
	    mg = (Graphics2D) g.create();
	    // mg is created from the caller's g rather than the copy, and starts scaled so one
	    // coordinate unit spans 1/zoom pixels; setOrigin completes its setup.
	    mg.scale(1 / dp.getZoom(), 1 / dp.getZoom());

	    // Must run before setOrigin, since the first origin call reads windowBounds to move to the
	    // window center.
	    setWindowBounds(windowBounds);
	    setOrigin(dp.getLocation());
	    initTransform();
    }
    public MapGraphics(DisplayPosition dp, Graphics2D g, Rectangle windowBounds, AnimationAssistant aa) {
	    this.dp = dp;
	    this.aa = aa;
	    la = null;

	    this.g = (Graphics2D) g.create();
        this.g.setRenderingHint(
	            RenderingHints.KEY_ANTIALIASING,
		        RenderPolicy.detailLevelPolicy == RenderPolicy.DetailLevel.HIGH ?
		            RenderingHints.VALUE_ANTIALIAS_ON :
			        RenderingHints.VALUE_ANTIALIAS_OFF);

	    /* Create a graphics object set in absolute lat/long space. */
	    mg = (Graphics2D) g.create();
	    mg.scale(1 / dp.getZoom(), 1 / dp.getZoom());

	    setWindowBounds(windowBounds);
	    setOrigin(dp.getLocation());
	    initTransform();
    }
    public MapGraphics(DisplayPosition dp, Graphics2D g, Rectangle windowBounds, AnimationAssistant aa, LabelAssistant la) {
	    this.dp = dp;
	    this.aa = aa;
        this.la = la;

        // Unlike the other constructors, this one draws directly on the caller's g, so the hint
        // and the centering translation below are applied to the caller's own object.
        this.g = g;
        this.g.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
         		RenderPolicy.detailLevelPolicy == RenderPolicy.DetailLevel.HIGH ?
         		    RenderingHints.VALUE_ANTIALIAS_ON :
          	        RenderingHints.VALUE_ANTIALIAS_OFF);

        /* Create a graphics object set in absolute lat/long space. */
        mg = (Graphics2D) g.create();
        mg.scale(1 / dp.getZoom(), 1 / dp.getZoom());

        setWindowBounds(windowBounds);
        setOrigin(dp.getLocation());
        initTransform();
    }

    public final DisplayPosition getDisplayPosition() {
        return dp;
    }
    /**
     * The current calendar date for this display position.
     * 
     * @return The current calendar date.
     */
    public final CalendarDate getDate() {
    	return dp.getCalendarDate();
    }

    private final AffineTransform transform = new AffineTransform();

    public final Graphics2D g;
    @Deprecated public final Graphics2D mg;
    public final LabelAssistant la;
    public final AnimationAssistant aa;

    public final AffineTransform getTransform() {
        return transform;
    }
    /**
     * Applied to a point (longitude, latitude), the steps act in reverse order: flip latitude,
     * shift by the display center, then divide by zoom, giving the same centered pixels as
     * getPointForCoordinate; with zoom 0.01 and center (10, 50), the point (11, 49) maps to (100,
     * 100).
     */
    private void initTransform() {
        this.transform.setToIdentity();
        this.transform.scale(1 / dp.getZoom(), 1 / dp.getZoom());
        this.transform.translate(-dp.getLongitude(), dp.getLatitude());
        this.transform.scale(1, -1);
    }

    public final Graphics2D getPixelSpaceGraphics() {
        return g;
    }
    /**
     * You can use this Graphics2D object to draw in map space. This is useful for vector-based
     * renderables which are only 2D.
     *
     * @return The map space graphics object
     * @deprecated Use getPixelSpaceGraphics() instead
     */
    @Deprecated
    public Graphics2D getMapSpaceGraphics() {
        return mg;
    }
    public final LabelAssistant getLabelAssistant() {
        return la;
    }
    public final AnimationAssistant getAnimationAssistant() {
        return aa;
    }


    private Coordinate origin = null;

    /**
     * The location of the center of the window.
     *
     * @param c Coordinate of the center of the window
     */
    public final MapGraphics setOrigin(Coordinate c) {
        if (c == null)
            throw new IllegalArgumentException("MapGraphics can not be drawn at a null location.");
        // Only the very same Coordinate object is skipped; an equal but distinct one goes through
        // the translation below with a zero shift.
        if (c == origin) return this;

        Coordinate priororigin = this.origin;
        this.origin = c;


        /* The offset of the center of the window from where we think
         * the origin should now be. */
        if (priororigin != null) {
            // Later calls shift only g by the origin's change in pixels; with zoom 0.01, moving
            // the origin 1 unit east shifts g by -100 in x.
            g.translate(-(origin.longitude - priororigin.longitude) / dp.getZoom(), (origin.latitude - priororigin.latitude) / dp.getZoom());
        } else {
            // First call: puts pixel (0,0) at the window center, then gives mg the matching offset
            // in its zoom-scaled units, a latitude flip, and a shift so the origin coordinate
            // lands there.
            g.translate(windowBounds.width / 2, windowBounds.height / 2);

            mg.translate(windowBounds.width / 2f * dp.getZoom(), windowBounds.height / 2f * dp.getZoom());
            mg.scale(1, -1);
            mg.translate(-origin.longitude, -origin.latitude);
        }

        return this;
    }

    public final Coordinate getOrigin() {
        return origin;
    }

    private Rectangle windowBounds = null;

    /**
     * @return The bounds of the window in pixels.
     */
    public final Rectangle getWindowBounds() {
	    return windowBounds;
    }
    /**
     * @return The bounds of the window in pixels.
     */
    public final Rectangle windowBounds() {
        return windowBounds;
    }
    public final MapGraphics setWindowBounds(Rectangle windowBounds) {
	    this.windowBounds = windowBounds;

	    // Centered copy of the window: an 800x600 window at (0,0) becomes x -400..400 and y
	    // -300..300, matching the centered pixel space of g.
	    pixelSpaceBounds = new Rectangle(windowBounds);
	    pixelSpaceBounds.translate(-windowBounds.width / 2, -windowBounds.height / 2);

	    // Coordinate extent around the display center; with zoom 0.01 and width 800 the longitude
	    // spans the center ±4, and the larger latitude is passed before the smaller.
	    coordinateSpaceBounds = new CoordinateBounds(
	            dp.getLongitude() - dp.getZoom() * windowBounds.width / 2d,
	            dp.getLongitude() + dp.getZoom() * windowBounds.width / 2d,
	            dp.getLatitude() + dp.getZoom() * windowBounds.height / 2d,
	            dp.getLatitude() - dp.getZoom() * windowBounds.height / 2d);

	    return this;
    }

    private Rectangle pixelSpaceBounds = null;
    public final Rectangle getPixelSpaceBounds() {
	    return pixelSpaceBounds;
    }
    public final Rectangle pixelSpaceBounds() {
        return pixelSpaceBounds;
    }

    private CoordinateBounds coordinateSpaceBounds = null;
    public final CoordinateBounds getCoordinateSpaceBounds() {
    	return coordinateSpaceBounds;
    }
    public final CoordinateBounds coordinateSpaceBounds() {
        return coordinateSpaceBounds;
    }

    public final Coordinate getCoordinateForPoint(int x, int y) {
        // Inverse of getPointForCoordinate for centered pixel points: with zoom 0.01 and center
        // (10, 50), the point (100, -200) gives longitude 11 and latitude 52.
        double lon = x * dp.getZoom() + dp.getLongitude();
        double lat = -(y * dp.getZoom() - dp.getLatitude());
        return new Coordinate(lat, lon);
    }
    public final Coordinate getCoordinateForPoint(Point p) {
    	// A null point yields Coordinate.NOWHERE instead of an exception.
    	if (p == null) return Coordinate.NOWHERE;
        double lon = p.x * dp.getZoom() + dp.getLongitude();
        double lat = -(p.y * dp.getZoom() - dp.getLatitude());
        return new Coordinate(lat, lon);
    }
    public static final Coordinate getCoordinateForPoint(
		    DisplayPosition dp, Point p) {
	    // Same conversion as the instance methods, for callers that hold only a DisplayPosition.
	    if (p == null) return Coordinate.NOWHERE;
	    double lon = p.x * dp.getZoom() + dp.getLongitude();
	    double lat = -(p.y * dp.getZoom() - dp.getLatitude());
	    return new Coordinate(lat, lon);
    }

    public final Point getPointForCoordinate(Coordinate c) {
        // Returns null for null or NOWHERE; the int casts truncate toward zero, so 99.9 pixels
        // becomes 99.
        if (c == null || c == Coordinate.NOWHERE) return null;
        int x = (int) ((c.longitude - dp.getLongitude()) / dp.getZoom());
        int y = (int) ((dp.getLatitude() - c.latitude) / dp.getZoom());
        return new Point(x, y);
    }
    public final Point getPointForCoordinate(double latitude, double longitude) {
        int x = (int) ((longitude - dp.getLongitude()) / dp.getZoom());
        int y = (int) ((dp.getLatitude() - latitude) / dp.getZoom());
        return new Point(x, y);
    }

    public final Point getPointForRelativePosition(Coordinate c, CoordinateRelativePosition crp) {
        if (c == null || c == Coordinate.NOWHERE || crp == null) return null;
        int x = (int) ((c.longitude - dp.getLongitude()) / dp.getZoom());
        int y = (int) ((dp.getLatitude() - c.latitude) / dp.getZoom());

        // Treats crp.dx and crp.dy as meters, converting them to coordinate units with the
        // Equirectangular scale at the display center's latitude rather than at c, then to pixels;
        // the compound assignment truncates the sum to int.
        x += crp.dx / Projection.Equirectangular.getMPerLongitudeAtLatitude(dp.getLatitude()) / dp.getZoom();
        y += crp.dy / Projection.Equirectangular.getMPerLatitude(dp.getLatitude()) / dp.getZoom();

        return new Point(x, y);
    }
    
    /**
     * The lookup is delegated to the display's planet, and its result arrives through the returned
     * future.
     */
    public final CompletableFuture<Terrain> getTerrainAtCoordinate(Coordinate c) {
    	return dp.getPlanet().getTerrain(c);
    }
    public final CompletableFuture<Terrain> getTerrainAtPoint(Point p) {
    	return dp.getPlanet().getTerrain(getCoordinateForPoint(p));
    }

    public final void dispose() {
        g.dispose();
        mg.dispose();
    }

    /**
     * Clears all previously rendered artifacts in the window.
     */
    public final MapGraphics clear() {
        /* Erase all previous rendering. */
        g.setBackground(new Color(0, 0, 0, 0));
        // The rectangle is centered on 0,0 because setOrigin translated g to the window center;
        // with the fully transparent background set above, clearRect leaves the window
        // transparent.
        g.clearRect(
                -windowBounds.width / 2,
                -windowBounds.height / 2,
                windowBounds.width,
                windowBounds.height);

        return this;
    }
}
