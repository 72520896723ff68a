package org.cymetix.manager.display.render2d;

import org.cymetix.api.data.AnonymousObjectData;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Projection;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.manager.display.DisplayPosition;

/**
 * An implementation using small icons to illustrate a location.
 * They are only rendered when the display position is only zoomed
 * in so many levels.
 */
public class IconRenderer extends Renderer
{
	private double zoomThreshold = Double.POSITIVE_INFINITY;
	private double zoomHalfSizeThreshold = Double.POSITIVE_INFINITY;

    public IconRenderer() {}
	public IconRenderer(double zoomThreshold) {
		this.zoomThreshold = zoomThreshold;
	}
	public IconRenderer(double zoomThreshold, double zoomHalfSizeThreshold) {
		this.zoomThreshold = zoomThreshold;
		this.zoomHalfSizeThreshold = zoomHalfSizeThreshold;
	}
	/** Draws the icon at full, reduced or half size depending on the zoom, then the object's events. */
	@Override
	public void render(RRObject o, boolean isSelected, MapGraphics map) {
		// Above the threshold nothing is drawn, events included.
		if (map.dp.getZoom() > zoomThreshold)
			return; // discontinued

		// For example, with thresholds 10 and 4, zoom above 7 draws at half size, 4 to 7 at 0.8,
		// and 4 or below at full size. An infinite half-size threshold always gives full size.
		if (map.dp.getZoom() > (zoomHalfSizeThreshold + zoomThreshold) / 2) 
		{
			renderSimpleIcon(o, isSelected, 0.5f, alpha60, map);
		} else if (map.dp.getZoom() > zoomHalfSizeThreshold) 
		{
			renderSimpleIcon(o, isSelected, 0.8f, alpha75, map);				
		} else 
		{
			renderSimpleIcon(o, isSelected, map);
		}

		renderEvents(o, map, null);
	}
	@Override
	public boolean isVisible(RRObject o, MapGraphics map) {
		// Visibility depends only on the object's coordinate on the map date.
		return map.getCoordinateSpaceBounds().contains(o.stateOn(map.getDate()).coordinate());
	}
	
	/** @return true when c is near the object at any state of its timeline. */
	@Override
	public boolean isWithin(Coordinate c, RRObject o) {
		if (c == null || o == null)
			throw new NullPointerException();

		if (!o.timeline().hasLocationData()) return false;
		// The first state within range returns true; the rest are not checked.
		for (State s : o.timeline().navigator()) {
			if (isWithin(c, o, s.date())) return true;
		}
		return false;
	}
	
	@Override
	public boolean isWithin(Coordinate c, RRObject o, CalendarDate date) {		
		if (c == null || o == null || date == null)
			throw new NullPointerException();
		
		Coordinate location_center = o.stateOn(date).coordinate();
        // NOWHERE is compared by identity, so such objects never match a click.
        if (location_center == Coordinate.NOWHERE) return false;

		// The click's uncertainty is the hit radius in radians; an uncertainty of 0 needs an exact
		// match.
		return Projection.Equirectangular.getDistanceAsRadians(c, location_center) <= c.uncertainty;
	} 

	/** 
	 * {@inheritDoc} 
	 * @return intentionally does not specify what {@link Model} we should use.
     */
	@Override
	public AnonymousObjectData isWithinAnonymousObject(Coordinate click, RRObject o, DisplayPosition dp) {
	    return null;
	}

    /** @return no zoom limit. */
    @Override
    public double getZoomThreshold()
    {
        // This ignores the zoomThreshold given to the constructor.
        return Double.POSITIVE_INFINITY;
    }
}
