/*
 * Acts as a Stroke whose width follows the display zoom, given either as a pixel width or as a
 * width in meters converted through the display's pixels per meter. configure(DisplayPosition)
 * rebuilds an inner BasicStroke only when the zoom has changed, and it must run before drawing.
 * createStrokedShape then hands shapes to that stroke and caches each result per input shape until
 * the next zoom change.
 */
package org.cymetix.manager.display.render2d;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.HashMap;

import org.cymetix.manager.display.DisplayPosition;

public class ScaledStroke implements Stroke
{
	int widthInPixels = 0;
	/**
	 * A positive width in meters takes precedence over widthInPixels when the stroke is built.
	 */
	float widthInMeters = 0;
	int marginInPixels = 0;
	float[] dash = null;
	float dash_phase = 0;
	
	// TRANSIENT
	
	private BasicStroke zoomAdjustedStroke = null;

	/**
	 * Starts at 0, so the first configure with a nonzero zoom builds the stroke.
	 */
	private double zoom;
	
	private double pixelsPerMeter;
		
	public ScaledStroke(int widthInPixels)
	{
		this.widthInPixels = widthInPixels;
	}
	
	public ScaledStroke(int widthInPixels, int marginInPixels)
	{
		this.widthInPixels = widthInPixels;
		this.marginInPixels = marginInPixels;
	}
	
	public ScaledStroke(int widthInPixels, float[] dash, float dash_phase)
	{
		this.widthInPixels = widthInPixels;
		this.dash = dash;
		this.dash_phase = dash_phase;
	}

	
	public ScaledStroke(float widthInMeters)
	{
		this.widthInMeters = widthInMeters;
	}
	
	public ScaledStroke(float widthInMeters, int marginInPixels)
	{
		this.widthInMeters = widthInMeters;
		this.marginInPixels = marginInPixels;
	}
	
	public ScaledStroke(float widthInMeters, float[] dash, float dash_phase)
	{
		this.widthInMeters = widthInMeters;
		this.dash = dash;
		this.dash_phase = dash_phase;
	}
	
	
	/**
	 * Meter width becomes meters × pixelsPerMeter × 1.5 × zoom, with a floor of 2 × zoom, and
	 * margins of 2 to 9 px add margin × zoom. Example: 10 m at 0.5 px/m and zoom 2 gives 15, then
	 * a margin of 3 adds 6 for 21.
	 */
	public ScaledStroke configure(DisplayPosition dp)
	{
		// prohibit recalculations while zoom is still the same
		if( zoom != dp.getZoom() )
		{
			zoom = dp.getZoom();
			pixelsPerMeter = dp.getXDirectionPixelsPerMeter();
			
			// clear cache since a new zoom suggests all prior shapes now wrong
			cachedShapes.clear();
			
			float width = (float) (widthInPixels * zoom);
			
			if( widthInMeters > 0 )
			{
				width = (float) (widthInMeters * pixelsPerMeter * 1.5 * zoom);					

				if( width < zoom * 2)
					width = (float) zoom*2;					
			}
			
			// add in an adjust for a margin around something with zoom constraints
			if( marginInPixels > 1 && marginInPixels < 10 )
				width += (float) (marginInPixels*zoom); 
			
			// A null dash gives a solid line; otherwise the dash pattern is applied with a miter
			// limit of 10.
			if( dash == null )
				zoomAdjustedStroke  = new BasicStroke( width, 
                        BasicStroke.CAP_BUTT, 
                        BasicStroke.JOIN_ROUND);
			else
				zoomAdjustedStroke  = new BasicStroke( width,
	                    BasicStroke.CAP_BUTT, 
	                    BasicStroke.JOIN_ROUND,
	                    10.0f, dash, dash_phase);
		}
				
		return this;		
	}
	
	@Override
	public Shape createStrokedShape(Shape shape)
	{
		// Before any configure call, shapes pass through unstroked.
		if( zoomAdjustedStroke == null )
			return shape;
		
		Shape zoomAdjustedShape = fetchCachedValue(shape);
		
		if( zoomAdjustedShape == null )
		{
			zoomAdjustedShape = zoomAdjustedStroke.createStrokedShape(shape);
			
			storeCachedValue(shape, zoomAdjustedShape);
		}
		
		return zoomAdjustedShape;
	}
	
	// stroked shapes for the current zoom, keyed by the original shape
	private HashMap<Shape, Shape> cachedShapes = new HashMap<>();
	
	private Shape fetchCachedValue(Shape key)
	{
		return cachedShapes.get(key);
	}	
	
	private void storeCachedValue(Shape key, Shape zoomAdjustedShape)
	{
		cachedShapes.put(key, zoomAdjustedShape);
		
		// Past 3000 entries, one key is evicted in the HashMap's iteration order, which does not
		// follow insertion order.
		if( cachedShapes.size() > 3000 )
			cachedShapes.remove(cachedShapes.keySet().iterator().next());
	}
}
