package org.cymetix.manager.display.render2d;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Path;
import org.cymetix.manager.display.DisplayPosition;

/**
 * A stroke whose line thickness is given in meters and converted to pixels
 * according to the current display zoom.
 */
public class LineStrokeInMeters implements Stroke {
	
	float widthInMeters = 0;
	int marginInPixels = 0;
	float[] dash = null;
	float dash_phase = 0;
	
	public LineStrokeInMeters(float widthInMeters) {
		this.widthInMeters = widthInMeters;
	}
	public LineStrokeInMeters(float widthInMeters, int marginInPixels) {
		this.widthInMeters = widthInMeters;
		this.marginInPixels = marginInPixels;
	}
	public LineStrokeInMeters(float widthInMeters, float[] dash, float dash_phase) {
		this.widthInMeters = widthInMeters;
		this.dash = dash;
		this.dash_phase = dash_phase;
	}
	public LineStrokeInMeters(float widthInMeters, int marginInPixels, float[] dash, float dash_phase) {
		this.widthInMeters = widthInMeters;
		this.marginInPixels = marginInPixels;
		this.dash = dash;
		this.dash_phase = dash_phase;
	}
	
	
	private BasicStroke zoomAdjustedStroke = null;
	
	private Stroke extraOutlineStroke = null;
	
	private double zoom;
	private double configuredWidthInMeters = Double.NaN;
	private double pixelsPerMeter;
	private double zoom_onlyVisibleBelow = 1E100;
	private float minWidthInPixels = 1.0f;
	
	/**
	 * Specify a secondary stroke to be applied to the result of this
	 * stroke. The extra stroke will not be dash-configured or zoom-level dependant.
	 */
	public LineStrokeInMeters configure(Stroke outlineStroke) {
		this.extraOutlineStroke = outlineStroke;
		return this;
	}
	
	private static final int MAX_CACHED_STROKED_PATHS = 16;
	/**
	 * A record uses its components' equals. Path2D does not override equals, so a key matches only
	 * the same path object.
	 */
	private record StrokedPathKey(Path2D.Double source, double zoom, float width, int cap, int join, Stroke outlineStroke) {}
	/**
	 * With access order true this map is an LRU cache holding at most 16 stroked paths.
	 */
	private final Map<StrokedPathKey, Shape> strokedPaths = new LinkedHashMap<StrokedPathKey, Shape>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<StrokedPathKey, Shape> eldest) {
			return size() > MAX_CACHED_STROKED_PATHS;
		}
	};
	
	
	
	    private static final transient BasicStroke[] strokes = {
				new BasicStroke(0), 
				new BasicStroke(1),
				new BasicStroke(2),
				new BasicStroke(3),
				new BasicStroke(4),
				new BasicStroke(5),
				new BasicStroke(6),
				new BasicStroke(7),
				new BasicStroke(8),
				new BasicStroke(9),
				new BasicStroke(10),
				new BasicStroke(11),
				new BasicStroke(12)
				};
    private final transient BasicStroke[] s_adjusted = {
				null, 
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null
				};
    
    // Shared instance returned whenever the stroke is not visible
    private final transient Shape emptyShape = new Path2D.Double();

    
    public LineStrokeInMeters configure(DisplayPosition dp) {
    	return configure(dp, widthInMeters);
    }
	public LineStrokeInMeters configure(DisplayPosition dp, double tempWidthInMeters) {
		// Every configure(dp) drops the outline stroke, so configure(Stroke) must be called after
		// it.
		extraOutlineStroke = null;
    	
		// Strokes are rebuilt only when the zoom or the requested width changes. Otherwise the
		// previous stroke is kept.
		if (zoom != dp.getZoom() || tempWidthInMeters != configuredWidthInMeters) {
			zoom = dp.getZoom();
			configuredWidthInMeters = tempWidthInMeters;
			pixelsPerMeter = dp.getXDirectionPixelsPerMeter();
			
	    	double widthInMetersToUse = 
	    			(tempWidthInMeters > 0 && tempWidthInMeters != Double.NaN) ? 
	    			tempWidthInMeters : 
	    			widthInMeters;
			
			/* Figure out line width in pixels; strokes up to 12 pixels wide are reused. */
			float widthInPixels = (float)(widthInMetersToUse * pixelsPerMeter);
			// Example: 30 m at 0.2 pixels per meter gives 6 px, plus a margin of 2 gives 8, which
			// reuses strokes[8]. Margins outside -11..12 are ignored.
			if (marginInPixels > -12 && marginInPixels <= 12)
				widthInPixels += marginInPixels;
			
			if (widthInPixels < minWidthInPixels)
				widthInPixels = minWidthInPixels;
			
			// The else below belongs to the dash test. Undashed widths up to 12 share the static
			// strokes; dashed ones are cached lazily per instance in s_adjusted. The cast
			// truncates, so 6.7 px uses width 6.
			if (dash == null)
			if (widthInPixels <= 12)
				zoomAdjustedStroke = strokes[(int)widthInPixels];
			else
				zoomAdjustedStroke = new BasicStroke(
						(int)widthInPixels,
						BasicStroke.CAP_BUTT,
						BasicStroke.JOIN_ROUND);
			else {
				if (widthInPixels <= 12) {
					if (s_adjusted[(int)widthInPixels] == null)
						s_adjusted[(int)widthInPixels] = new BasicStroke(
								(int)widthInPixels,
								BasicStroke.CAP_BUTT,
								BasicStroke.JOIN_ROUND,
								0,
								dash, dash_phase);
					zoomAdjustedStroke = s_adjusted[(int)widthInPixels];
				} else
					zoomAdjustedStroke = new BasicStroke(
							(int)widthInPixels,
							BasicStroke.CAP_BUTT,
							BasicStroke.JOIN_ROUND,
							0,
							dash, dash_phase);
			}
				
		}
    	
		return this;
    }
	
	
	/**
	 * A stroke that applies one stroke and then a second stroke to the result.
	 */
	public class CompositeStroke implements Stroke {
		private Stroke stroke1, stroke2;
		
		public CompositeStroke(Stroke stroke1, Stroke stroke2) {
			this.stroke1 = stroke1;
			this.stroke2 = stroke2;
		}

		@Override
		public Shape createStrokedShape(Shape shape) {
			// stroke2 outlines the shape that stroke1 produced.
			return stroke2.createStrokedShape(stroke1.createStrokedShape(shape));
		}
	}
	
	
	@Override
	public Shape createStrokedShape(Shape shape) {
		// Until configure(dp) has run, shapes pass through unstroked.
		if (zoomAdjustedStroke == null) return shape;
		
		// A larger zoom value means zoomed further out. The default of 1E100 keeps the stroke
		// always visible.
		if (zoom > zoom_onlyVisibleBelow) return emptyShape;		

		if (extraOutlineStroke != null) {
			return extraOutlineStroke.createStrokedShape(zoomAdjustedStroke.createStrokedShape(shape));
		} else {
			return zoomAdjustedStroke.createStrokedShape(shape);
		}
	}


	public void drawCached(Graphics2D g, Path route, DisplayPosition dp) {
		if (zoomAdjustedStroke == null || zoom > zoom_onlyVisibleBelow) return;
	
		Path2D.Double source = route.getPathAsShape();
		Coordinate anchor = route.getCoordinate(0);
		StrokedPathKey key = new StrokedPathKey(
				source,
				dp.getZoom(),
				zoomAdjustedStroke.getLineWidth(),
				zoomAdjustedStroke.getEndCap(),
				zoomAdjustedStroke.getLineJoin(),
				extraOutlineStroke);
		Shape stroked;
		synchronized (strokedPaths) {
			stroked = strokedPaths.get(key);
			// The path is stroked in pixels relative to its first coordinate, so panning only
			// changes the translation below and cached shapes stay valid. A zoom change makes a
			// new key.
			if (stroked == null) {
				// Stroke in pixels relative to the first coordinate of the route
				AffineTransform localTransform = new AffineTransform();
				localTransform.scale(1 / dp.getZoom(), -1 / dp.getZoom());
				localTransform.translate(-anchor.longitude, -anchor.latitude);
				stroked = createStrokedShape(new Path2D.Double(source, localTransform));
				strokedPaths.put(key, stroked);
			}
		}

		Graphics2D translated = (Graphics2D) g.create();
		try {
			// Example: an anchor 0.01 east of the display center at a zoom of 0.001 is translated
			// 10 pixels right.
			translated.translate(
					(anchor.longitude - dp.getLongitude()) / dp.getZoom(),
					(dp.getLatitude() - anchor.latitude) / dp.getZoom());
			translated.fill(stroked);
		} finally {
			translated.dispose();
		}
	}
	
	
	public LineStrokeInMeters dashed(float[] dash, float dash_phase) {
		this.dash = dash;
		this.dash_phase = dash_phase;
		// Strokes built with the old dash are discarded and rebuilt on the next configure.
		Arrays.fill(s_adjusted, null);
		configuredWidthInMeters = Double.NaN;
		// Cached shapes were stroked with the old dash, so they are discarded.
		synchronized (strokedPaths) {
			strokedPaths.clear();
		}
		return this;
	}
	public float[] dashed() {
		return dash;
	}
	
	/**
	 * Sets a guide for when this stroke is no longer visible due to zoom.
	 * 
	 * @param zoomInRadiansPerPixel The zoom above which this renderable will not be visible.
	 * @return This LineStrokeInMeters object (for chaining)
	 */
	public LineStrokeInMeters onlyVisibleBelow(double zoomInRadiansPerPixel) {
		zoom_onlyVisibleBelow = zoomInRadiansPerPixel;
		return this;
	}
	
	public double onlyVisibleBelow() {
		return zoom_onlyVisibleBelow;
	}
	
	/**
	 * Minimum line thickness in pixels. If the calculated pixel width
	 * falls below this number, it will be replaced by it.
	 * 
	 * The default is 1.0f; to abolish the minimum, set it to 0.0f.
	 */
	public LineStrokeInMeters minWidthInPixels(float minWidthInPixels) {
		this.minWidthInPixels = minWidthInPixels;
		return this;
	}
	public float minWidthInPixels() {
		return minWidthInPixels;
	}

}
