/*
 * Draws territories on the 2D map. Each region's border is projected to pixels, then optionally
 * filled with a procedural pattern, a white placeholder for a 3D pattern, or a faint tint scaled
 * to its share of the screen, and then outlined. Name labels and events are added when the object
 * is selected or labels are enabled. Objects with fewer than three border coordinates are drawn as
 * their type icon instead, and hit-testing for them falls back to distance from their coordinate.
 * Fluent setters configure overrides before rendering; the main render may swap the procedural
 * fill field for a selected nation's density map and restore it after drawing, so the instance
 * holds mutable state across calls.
 */
package org.cymetix.model.world.location.relationship;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.Random;

import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Projection;
import org.cymetix.api.data.Region;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render2d.DataRenderer;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.Pattern3DRenderer;
import org.cymetix.manager.display.render2d.ProceduralRenderer;
import org.cymetix.manager.display.render2d.RenderPolicy;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.manager.display.render2d.ThresholdParameter;
import org.cymetix.manager.display.render3d.Renderer3D;
import org.cymetix.model.demography.Population;
import org.cymetix.model.demography.PopulationData;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.world.location.Neighborhood;
import org.cymetix.model.world.location.Site;
import org.cymetix.model.world.structure.relationship.StructureArrangementData;
import org.cymetix.model.world.structure.relationship.StructureRenderResolver;

public class TerritoryRenderer extends DataRenderer {

	/**
	 * Default 1-pixel outline; the 4-pixel stroke below replaces every other stroke while an
	 * object is selected.
	 */
	private static final BasicStroke BORDER_STROKE = new BasicStroke(1);
	private static final BasicStroke BORDER_SELECTEDSTROKE = new BasicStroke(4);
	/**
	 * Outline opacity used when neither selection nor an opacity override applies.
	 */
	private static final AlphaComposite BORDER_ALPHA = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f);
	private static final AlphaComposite FILL_ALPHA1 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.16f);
	private static final AlphaComposite FILL_ALPHA2 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.08f);
	
	/**
	 * The alpha falls from 0.06 to 0.01 as the listed fractions
	 * of screen width rise from 0.4 to 1, so large territories only faintly tint the map.
	 */
	private static final ThresholdParameter<AlphaComposite> FILL_ALPHA = new ThresholdParameter<AlphaComposite>()
	.max(1.5)
	.above(1).valueIS(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.01f))
	.above(0.7).valueIS(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.02f))
	.below(0.7).valueIS(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.04f))
	.below(0.4).valueIS(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.06f));
	
	/**
	 * Fixed at construction; when null, unselected borders are outlined only if a stroke override
	 * is set.
	 */
	private final Stroke border_stroke;
	private final AlphaComposite border_alpha;
	
	
	
	/**
	 * Upper zoom bound handed to the name-label policy; infinite by default and replaced through
	 * setZoomThreshold.
	 */
	private double ZOOM_THRESHOLD_1 = Double.POSITIVE_INFINITY;
	/**
	 * Below this zoom value, regions use their full-resolution border and the 3D pattern fill is
	 * rendered; at or above it, the low-resolution border is used.
	 */
	private double ZOOM_THRESHOLD_2 = Math.PI/10000;
	
	private AlphaComposite opacityOverride = null;
	private Stroke strokeOverride = null;
	private Color colorOverride = null;
	private Renderer3D.BorderType borderType = null;
	private boolean showNameLabel = false;
	private boolean fillInterior = true;
	
	/**
	 * Default label zoom limit, one hundredth of ZOOM_THRESHOLD_2 (about 3.14e-6); it relies on
	 * ZOOM_THRESHOLD_2 being initialised above it.
	 */
	private double zoomMaximumForNameLabel = ZOOM_THRESHOLD_2 * 0.010;
	
	/**
	 * Takes precedence over every other interior fill in drawBorder; the main render temporarily
	 * replaces it for a selected nation.
	 */
	private ProceduralRenderer proceduralRendererToFillInterior = null;
	private Pattern3DRenderer inferredObjectRendererToFillInterior = null;
	
	public TerritoryRenderer() {
		this.border_stroke = BORDER_STROKE;
		this.border_alpha = BORDER_ALPHA;
		this.proceduralRendererToFillInterior = null;
	}
	
	public TerritoryRenderer(Stroke borderLineStroke) {
		this.border_stroke = borderLineStroke;
		this.border_alpha = BORDER_ALPHA;
		this.proceduralRendererToFillInterior = null;
	}
	
	public TerritoryRenderer(Stroke borderLineStroke, AlphaComposite alpha) {
		this.border_stroke = borderLineStroke;
		this.border_alpha = alpha;
		this.proceduralRendererToFillInterior = null;
	}
	
	@Override
	public void render(final RRObject o, final boolean isSelected,
			final MapGraphics map) {
		// Territory data is read from the object's state on the map's current date, so the drawn
		// borders follow the timeline.
		final TerritoryData td = o.stateOn(map.getDate()).relationship(TerritoryData.class);
		
		// Sets the default paint for fills and outlines; drawBorder switches to the selection
		// colour when selected.
		map.g.setPaint(colorOverride == null ? o.color() : colorOverride);
		
		if (td.getNumberOfBorderCoordinates() >= 3) {
			// Remembered so the density-map swap below can be undone after this object is drawn.
			final ProceduralRenderer configuredFill = this.proceduralRendererToFillInterior;

			if (isSelected && o.type() == Nation.TYPE) {
				
				if (getUserSelectedCoRelationshipToRender() == Population.class) {
					try {
						
						final PopulationData pd = o.stateOn(map.getDate()).relationship(PopulationData.class);
						
						// Only the Population co-relationship triggers the swap; if the density
						// data is missing, the configured fill stays and the gap is annotated on
						// the map instead.
						this.proceduralRendererToFillInterior = pd.densityMap().getRenderer(SELECTEDCOLOR);
						
					} catch (DataException.UnavailableDataException ex ) { 
						map.aa.addUnavailableDataAnnotation( ex );
					}
				}
			}
			
			for (final Region r : td.regions()) {
				if (r.getNumberOfBorderCoordinates() >= 3) {
					
					final Path2D.Double border;
					
					if ( map.dp.getZoom() < ZOOM_THRESHOLD_2 ) {
						border = r.getBorderAsShape();
					} else {
						border = r.getBorderAsLowResolutionShape();
					}
						
					// The object's name supplies the Random handed to any procedural fill.
					drawBorder(border , isSelected, o.name().getRandomizer(), map );
				}
			}

			// The 3D pattern is drawn once at the territory centre, on top of the white
			// placeholder fill that drawBorder gave each region.
			if ( inferredObjectRendererToFillInterior != null && map.dp.getZoom() < ZOOM_THRESHOLD_2 ) {
				
				map.g.setPaint( Color.WHITE );
				
				try {
					map.g.setComposite( alpha100 );
			
					final State state = o.stateOn(map.getDate());
					final Appearance a = state.appearance();
				
					// Arrangement appearances get a layout built on demand, plain pattern
					// appearances supply their own, and any other appearance leaves the layout
					// null.
					final Pattern3D layout = a instanceof Appearance.HasArrangementData
						? ArrangementRenderResolver.ensureLayout( state, (Appearance.HasArrangementData) a )
						: a instanceof Appearance.HasPattern3DData
							? ((Appearance.HasPattern3DData) a).pattern3D()
							: null;
			
					final ExternalConditions c = new ExternalConditions()
						.date( map.getDate() )
						.type( o.type().shortName() )
						.subtype( o.subtype() == null ? null : o.subtype().shortName() );
			
					// Structure arrangements resolve their architecture against the object's
					// earliest timeline date before it is applied to the conditions.
					if ( a instanceof StructureArrangementData ) {
						StructureRenderResolver.applyArchitecture(
							c,
							StructureRenderResolver.resolveArrangementArchitecture(
								((StructureArrangementData) a).architecture(),
								c,
								o.timeline().getEarliestDate()
							)
						);
					}
			
					if ( a instanceof Appearance.HasArrangementData ) {
						// Arrangement appearances go through the static renderer at the centre's
						// pixel point, with their templates and a seed drawn from the name's
						// Random; others use the configured renderer at the centre coordinate.
						Pattern3DRenderer.render(
							map.getPointForCoordinate( td.getCenter() ),
							layout,
							isSelected,
							Renderer.RenderedStyle.NORMAL,
							c,
							map,
							((Appearance.HasArrangementData) a).templates(),
							o.name().getRandomizer().nextLong()
						);
					} else {
						inferredObjectRendererToFillInterior.render(
							td.getCenter(),
							layout,
							isSelected,
							Renderer.RenderedStyle.NORMAL,
							c,
							map
						);
					}
				} catch ( Exception e ) {
					// Any failure while rendering the pattern falls back to a plain fill of the
					// main region with the outline's opacity.
					final Path2D.Double border = td.getMainRegion().getBorderAsShape();
			
					map.g.setComposite( isSelected ? alpha80 : opacityOverride != null ? opacityOverride : border_alpha );
					map.g.fill( border );
				}
			}
			
			// Restored so the density fill does not carry over into later objects.
			if (isSelected) {
				if (o.type() == Nation.TYPE) {
					this.proceduralRendererToFillInterior = configuredFill;
				}
			}
		} else {
			// Territories with fewer than three border points are shown as the type icon; nothing
			// is drawn when no centre point can be found.
			final Point p = getObjectCenter(o, map);
			if (p == null) return;

			final BufferedImage icon = o.type().icon();
			// The icon sits a quarter of its width left of the point and ends 2 pixels below it; a
			// 32x32 icon at (100,100) is drawn from (92,70).
			map.g.drawImage(icon, p.x-(icon.getWidth()/4), p.y-icon.getHeight()+2, null);
		}

		// Events are also rendered only inside this branch, so unselected objects without labels
		// never show them.
		if (showNameLabel || isSelected) {
			if ( RenderPolicy.isNameShownByPolicy(map.dp.getZoom(), ZOOM_THRESHOLD_1, zoomMaximumForNameLabel, isSelected) && map.la != null) {

				final Point p = getObjectCenter(o, map);

				final boolean isBig = o.type() == Nation.TYPE;
				final boolean isSmall = o.type() == Neighborhood.TYPE || o.type() == Site.TYPE;

				// Nations get the big font and the highest label priority (100000); neighbourhoods
				// and sites get the small font, the fixed name colour and priority 10; all others
				// use the normal font, a darker object colour and priority 10000.
				map.la.add(o.name(), p.x, p.y, isBig ? NAMEFONTBIG : isSmall ? NAMEFONTSMALL : NAMEFONT, isSmall ? NAMECOLOR : o.color().darker(), isSmall, isBig ? 100000 : isSmall ? 10 : 10000);
			}
			if (existRelevantEvents(o, map.getDate(), 1.1)) {
				renderEvents(o, map, null);
			}
		}
	}
	
	/**
	 * Draws every region's full-resolution border with the current paint; the fresh Random seeded
	 * with 1000 gives a procedural fill the same sequence on every call.
	 */
	public void render(final TerritoryData td, final boolean isSelected,
			final MapGraphics map) {
		for (final Region r : td.regions()) 
			drawBorder(r.getBorderAsShape(), isSelected, new Random(1000), map);
	}
	
	
	public void render(final Region r, final boolean isSelected, final MapGraphics map){
		drawBorder(r.getBorderAsShape(), isSelected, new Random(1000), map);
	}
	
	/**
	 * Fits the territory into the clip rectangle with a 10-pixel margin on each side and draws
	 * only the outlines, never a fill.
	 */
	public void render(final TerritoryData td, final Rectangle clip, final Graphics2D g, final boolean isSelected) {
		
		final CoordinateBounds bounds = td.getBounds();
		final Coordinate center = td.getCenter();
		
		// Uses the smaller of the two axis scales so the whole territory fits; a 220x120 clip and
		// 10x5 bounds give min(200/10, 100/5) = 20 pixels per unit.
		final double zoom = Math.min((clip.width-20) / bounds.getWidth(), (clip.height-20) / bounds.getHeight());

		
		final DisplayPosition dp = new DisplayPosition();
		dp.setZoom(Math.max(Math.min( 1d / zoom, 0.007853981633974483), 1e-09) );
				
		// Reset first because the transform field is shared across calls. Applied to a point, the
		// steps run bottom-up: flip latitude, shift by the centre, scale, then move to the clip
		// centre, so north is up. With centre (5,2), zoom 20 and a 220x120 clip, point (6,3)
		// becomes (6,-3), (1,-1), (20,-20), then (130,40).
		transform.setToIdentity();
		transform.translate(clip.width / 2, clip.height / 2);
		transform.scale(zoom,  zoom);
		transform.translate(-center.longitude, center.latitude);
		transform.scale(1, -1);
		
		if (isSelected) g.setPaint(SELECTEDCOLOR);
		// Ignores the constructor's border stroke and uses the override or the 1-pixel default.
		g.setStroke(strokeOverride != null ? strokeOverride : BORDER_STROKE);
		
		g.setComposite(opacityOverride != null ? opacityOverride : alpha100);
		
		for (final Region r : td.regions()) {
			// Clone the shape so transforming it leaves the region's own border untouched
			final Path2D.Double border = (Path2D.Double) r.getBorderAsShape().clone();
			border.transform(transform);
			g.draw(border);
		}
	}
	
	private final AffineTransform transform = new AffineTransform();
	
	/**
	 * Joins consecutive coordinates into an open line; fewer than two coordinates draw nothing.
	 * Unselected snippets use whatever paint and stroke the graphics already hold.
	 */
	public void render(final Iterable<Coordinate> snippet, final boolean isSelected,
			final MapGraphics map) {
		if (isSelected) {
			map.g.setPaint(SELECTEDCOLOR);
			map.g.setStroke(BORDER_SELECTEDSTROKE);
		}
		Point p_last = null;
		Point p;
		for (final Coordinate c : snippet) {
			p = map.getPointForCoordinate(c);
			if (p_last != null) {
				map.g.drawLine(p_last.x, p_last.y, p.x, p.y);
			}
			p_last = p;
		}
	}
	
	
	private void drawBorder(Path2D.Double border, final boolean isSelected, final Random r,
			final MapGraphics map ) {
		// Projects the border into pixel coordinates as a new path, so the region's own shape is
		// never modified.
		border = new Path2D.Double( border, map.getTransform() );
		
		if (isSelected) map.g.setPaint(SELECTEDCOLOR);
		// Stroke precedence is: selection stroke, then stroke override, then the constructor's
		// stroke, then the 1-pixel default.
		map.g.setStroke(isSelected ? BORDER_SELECTEDSTROKE : strokeOverride != null ? strokeOverride : (border_stroke == null ? BORDER_STROKE : border_stroke));
		
		if (proceduralRendererToFillInterior != null) {
			map.g.setComposite( alpha100 );
			
			// The procedural fill gets the pixel-space border, the Random and the current colour;
			// the paint is reset afterwards because the renderer may change it.
			this.proceduralRendererToFillInterior.render(border, r, map, map.g.getColor());
			
			if (isSelected) map.g.setPaint(Renderer.SELECTEDCOLOR);
		} else if ( inferredObjectRendererToFillInterior != null ) {
			map.g.setPaint( Color.WHITE );
			
			// A faint white placeholder that the 3D pattern drawn later in render sits on.
			map.g.setComposite( alpha15 );
			
			map.g.fill( border );
			
			if (isSelected) map.g.setPaint(Renderer.SELECTEDCOLOR);
		} else if (fillInterior && RenderPolicy.FillTerritories.isPolicy() && RenderPolicy.detailLevelPolicy != RenderPolicy.DetailLevel.LOW) {
			final double fraction = getFractionOfScreen(border, map);
			
			// An opacity override is divided by 15 for fills; an override of 0.6 gives a 0.04
			// fill.
			map.g.setComposite(opacityOverride != null ? opacityOverride.derive(opacityOverride.getAlpha()/15f) : FILL_ALPHA.get(fraction));
			
			if (fraction < FILL_ALPHA.max()) map.g.fill(border);
		}
				
		// The outline is drawn only when some stroke applies, or the object is selected.
		if (border_stroke != null || strokeOverride != null || isSelected) {
			map.g.setComposite(isSelected ? alpha80 : opacityOverride != null ? opacityOverride : border_alpha);
			map.g.draw(border);
		}
		
		// Resets to full opacity so later drawing on the shared graphics is not faded.
		map.g.setComposite(alpha100);
	}
	
	@Override
	public boolean isVisible(RRObject o, MapGraphics map) {
		try {
			// Any exception, missing data, fewer than three border points or bounds outside the
			// visible coordinate space all count as not visible, which includes objects the main
			// render would draw as an icon.
			final TerritoryData d_current = o.stateOn(map.getDate()).location(TerritoryData.class);
			if (d_current == null || d_current.getNumberOfBorderCoordinates() < 3) return false;
			if (map.getCoordinateSpaceBounds().intersects(d_current.getBounds())) return true;
			else return false;	
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public boolean isWithin(Coordinate click, RRObject o, CalendarDate date) {
		// Any null argument throws NullPointerException.
		if (click == null || o == null || date == null) throw new NullPointerException();
		
		final TerritoryData td = (TerritoryData) getRelationshipData(o ,date);
		if (td == null) return false;
		
		if (td.getNumberOfBorderCoordinates() >= 3) {
			// Polygon territories use containment; point-like ones fall through to a distance test
			// from the state's coordinate.
			return td.contains(click);
		}
		
		final Coordinate location_center = o.stateOn(date).coordinate();
			
		// A non-negative click uncertainty is the inclusive radius in radians; a negative one
		// requires a distance strictly below 0.0001 radians.
		if (click.uncertainty >= 0) return Projection.Equirectangular.getDistanceAsRadians(location_center, click) <= click.uncertainty;
		else return Projection.Equirectangular.getDistanceAsRadians(location_center, click) < 0.0001;
	}
	
	@Override
	public double getZoomThreshold() {
		return ZOOM_THRESHOLD_1;
	}
	
	public void setZoomThreshold(final double newValue) {
		// Values below 1e-11 are rejected.
		if (newValue < 1e-11) throw new IllegalArgumentException("Zoom threshold must be positive.");
		ZOOM_THRESHOLD_1 = newValue;
	}
	
	public TerritoryRenderer zoomThreshold(final double newValue) {
		setZoomThreshold(newValue);
		return this;
	}
	
	public void setZoomThresholdForNameLabel(final double newValue) {
		if (newValue < 1e-11) throw new IllegalArgumentException("Zoom threshold must be positive.");
		zoomMaximumForNameLabel = newValue;
	}
	
	/**
	 * Fluent form of setZoomThresholdForNameLabel with the same lower bound.
	 */
	public TerritoryRenderer showNameLabelToZoom(final double newValue) {
		if (newValue < 1e-11) throw new IllegalArgumentException("Zoom threshold must be positive.");
		zoomMaximumForNameLabel = newValue;
		return this;
	}
	
	public TerritoryRenderer showNameLabel() {
		showNameLabel = true;
		return this;
	}
	
	public TerritoryRenderer showNameLabel(final boolean b) {
		showNameLabel = b;
		return this;
	}
	
	public TerritoryRenderer colorOverride(final Color colorOverride) {
		this.colorOverride = colorOverride;
		return this;
	}
	
	/**
	 * Stored only so getBorderType can return it; no drawing here reads it.
	 */
	public TerritoryRenderer border(final Renderer3D.BorderType lineType) {
		borderType = lineType;
		return this;
	}

	/**
	 * Turns the default translucent tint on or off; procedural and pattern fills take precedence
	 * over it regardless of this flag.
	 */
	public TerritoryRenderer fillInterior(final boolean fillInterior) {
		this.fillInterior = fillInterior;
		return this;
	}
	
	public TerritoryRenderer fillInterior(final Pattern3DRenderer inferredObjectRendererToFillInterior) {
		this.inferredObjectRendererToFillInterior = inferredObjectRendererToFillInterior;
		return this;
	}
	
	public TerritoryRenderer fillInterior(final ProceduralRenderer proceduralRendererToFillInterior) {
		this.proceduralRendererToFillInterior = proceduralRendererToFillInterior;
		return this;
	}
	
	public TerritoryRenderer opacityOverride(final AlphaComposite opacityOverride) {
		this.opacityOverride = opacityOverride;
		return this;
	}
	
	public TerritoryRenderer strokeOverride(final Stroke strokeOverride) {
		this.strokeOverride = strokeOverride;
		return this;
	}
	
	
	private float getFractionOfScreen(Path2D border_in_pixel_coords, MapGraphics map) {
		// Uses width only; a border 300 pixels wide in a 1000-pixel window gives 0.3.
		final float roughFraction = (float) (border_in_pixel_coords.getBounds2D().getWidth() / map.getWindowBounds().getWidth());
		
		return roughFraction;
	}
	
	public ProceduralRenderer getProceduralRenderer() {
		return this.proceduralRendererToFillInterior;
	}
	
	public Stroke getBorderStroke() {
		return this.border_stroke;
	}
	
	public Renderer3D.BorderType getBorderType() { return this.borderType; }
}
