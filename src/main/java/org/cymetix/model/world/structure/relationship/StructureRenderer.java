/*
 * Draws buildings and other structures on the 2D map and answers visibility and hit tests for
 * them. render reads the object's state on the map date, draws the building through
 * renderBuilding, then may add its events and a name label. renderInferredObject draws objects
 * that have no recorded state. Both choose detail by zoom: above zoomThreshold_Visible nothing is
 * drawn, above zoomThreshold_Details only a single pixel, and otherwise a plan-view pattern, a
 * catalog default or a square. isVisible and isWithin hand route and territory locations to shared
 * static renderers and otherwise test around the location centre.
 */
package org.cymetix.model.world.structure.relationship;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Random;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Condition;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Projection;
import org.cymetix.api.data.element3d.AssetCatalog;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.State;
import org.cymetix.manager.display.render2d.DataRenderer;
import org.cymetix.manager.display.render2d.ExclusionList;
import org.cymetix.manager.display.render2d.InferredObjectRenderer;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.Pattern3DRenderer;
import org.cymetix.manager.display.render2d.RenderPolicy;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.model.world.location.relationship.LocationRenderer;
import org.cymetix.model.world.location.relationship.TerritoryData;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.route.relationship.RouteData;
import org.cymetix.model.world.route.relationship.RouteRenderer;

public class StructureRenderer extends DataRenderer implements InferredObjectRenderer {

	/**
	 * Larger zoom values mean a coarser view: above this value a structure is drawn as a single
	 * pixel, and at or below it the full symbol is drawn.
	 */
	public static final double zoomThreshold_Details	= 3.1415926535897933e-06;
	/**
	 * Above this zoom value nothing is drawn at all; getZoomThreshold reports it, and render fades
	 * labels once zoom passes a hundredth of it.
	 */
	public static final double zoomThreshold_Visible= 6.283185307179587e-06;

	/**
	 * Edge length in pixels of the fallback square; the smaller inferred square uses half of it, 3
	 * pixels.
	 */
	private final int symbolSize			= 6;
	private final Stroke perimeterStroke	= new BasicStroke(1f);
	/**
	 * Colour for structures drawn from recorded state; virtualColor below is used for inferred
	 * ones.
	 */
	private final Color explicitColor		= new Color(240,240,240);
	private final Color virtualColor		= new Color(180,170,150);

	@Override
	public void render(RRObject obj, boolean inSelectedAgent, MapGraphics map) {

		// Returns before looking up any state when the view is too coarse for structures.
		if(map.dp.getZoom()>zoomThreshold_Visible) return;

		State state=obj.stateOn(map.getDate());

		Location locationdata=(Location)state.location();
		StructureData appearancedata=state.appearance(StructureData.class);
		Random r=obj.name().getRandomizer();
		map.g.setStroke(perimeterStroke);
		map.g.setComposite(alpha100);

		renderBuilding(obj.type(), obj.subtype(), appearancedata, locationdata, 0d, inSelectedAgent, r, map);

		// Events are drawn only at a closer zoom than the building itself needs, and only when
		// existRelevantEvents finds some near the map date.
		if(existRelevantEvents(obj, map.getDate(), 1.1)
			&& map.dp.getZoom()<1.2566370614359172e-07) {
			renderEvents(obj, map, null);
		}

		// Labels need the name policy to allow them at this zoom and a label collector on the map;
		// with map.la null no label is added.
		if(RenderPolicy.isNameShownByPolicy(map.dp.getZoom(), 1.2566370614359172e-07, 3.141592653589793e-09, inSelectedAgent) && map.la!=null){
			Point p = getObjectCenter(obj, map);
			boolean hasStructureData = (StructureRenderResolver.resolvePlanViewGeometry(appearancedata)!=null);
			boolean hasSubTypeData = obj.subtype()!=null && obj.subtype().hasStyles();
			if(obj.name().isAnonymousForDisplay() == false){
				// A missing appearance counts as normal condition, so it never lowers the label
				// priority.
				Condition c = appearancedata!=null?appearancedata.condition():Condition.NORMAL;
				// Named buildings get more priority in label conflicts; an unusual condition lowers it.

				boolean isFaded = map.dp.getZoom() > this.getZoomThreshold() / 100.0;

				int fidelityPriority = obj.timeline().countOfHighFidelityStates();
				// Example: two high-fidelity states, a resolved plan view, a styled subtype and
				// normal condition give 1+2+3+1-0 = 7; the same building in another condition gets
				// 2. Labels fade once zoom exceeds a hundredth of the visibility threshold.
				int renderPriority = 1+fidelityPriority + (hasStructureData?3:0) + (hasSubTypeData?1:0) - (c==Condition.NORMAL?0:5);
				map.la.add(obj.name(), p.x, p.y, NAMEFONT, NAMECOLOR, isFaded, renderPriority);
			} else {
				// anonymous names: still rendered, with much lower priority than named objects
				if(hasSubTypeData) {
					// Anonymous objects show only their subtype short name, always faded and at
					// priority 0, and get no label at all when the subtype has no styles.
					map.la.add(obj.subtype().shortName(), p.x, p.y, NAMEFONT, NAMECOLOR, true, 0);
				}
			}
		}
		return;
	}

	@Override
	public void renderInferredObject(RRObjectType type, RRObjectSubType subType, Location l, double rotation,
										boolean inSelectedAgent, Random r, ExclusionList doNotOverwriteTiles, MapGraphics map) {
		if(map.dp.getZoom() > zoomThreshold_Visible) return;

		// Converts the location centre to screen space and hands off to the point overload.
		Point p=map.getPointForCoordinate(l.getCenter());

		renderInferredObject( type, subType, p, rotation, inSelectedAgent, null, doNotOverwriteTiles, map);
	}

	@Override
	public void renderInferredObject(RRObjectType type, RRObjectSubType subType, Point p, double rotation,
										boolean inSelectedAgent, Random r, ExclusionList doNotOverwriteTiles, MapGraphics map) {
		if(map.dp.getZoom() > zoomThreshold_Visible) return;

		// Inferred objects use the muted virtualColor unless they belong to the selected agent.
		map.g.setColor(inSelectedAgent?SELECTEDCOLOR:virtualColor);
		map.g.setStroke(perimeterStroke);

		if(map.dp.getZoom() > zoomThreshold_Details) {
			// single pixel
			map.g.setComposite(alpha30);
			map.g.drawLine(p.x,p.y, p.x,p.y);
		} else {
			// default code
			map.g.setComposite(alpha50);
			// The transform is saved so the rotation below affects only this symbol and is undone
			// afterwards.
			AffineTransform priorTransform = map.g.getTransform();
			// IEEEremainder folds the angle into the range from -π/4 to π/4; for example, π/2 +
			// 0.1 becomes 0.1, so a quarter turn looks the same as no turn.
			map.g.rotate( Math.IEEEremainder(rotation, Math.PI/2d), p.x, p.y ); // degrees buildings can be rotated by

			// A styled subtype draws the catalog default for the map date, type and subtype; if
			// the catalog offers none, nothing is drawn.
			if(subType!=null && subType.hasStyles()){
				ExternalConditions ec = new ExternalConditions()
						.date(map.getDate())
						.type(type.shortName())
						.subtype(subType==null?null:subType.shortName());
				AssetCatalog.getDefault(ec).ifPresent(c -> {
					Pattern3DRenderer.render(p, c, inSelectedAgent, Renderer.RenderedStyle.NORMAL, ec, map);
				});
			} else {
				// Small square by default
				if(map.dp.getZoom() > 3.141592653589793e-07) {
					// At the coarser of these zooms the square is 3 by 3 pixels, starting one
					// pixel up and left of p; otherwise it is 6 by 6 and centred on p.
					map.g.fill3DRect(p.x-1,p.y-1, symbolSize/2,symbolSize/2, true);
				} else {
					map.g.fill3DRect(p.x-(symbolSize/2),p.y-(symbolSize/2), symbolSize,symbolSize, true);
				}
			}

			map.g.setTransform(priorTransform);
		}

		// Leaves the shared graphics opaque for whatever is drawn next.
		map.g.setComposite(alpha100);
	}

	/**
	 * Draws a recorded structure at its location centre, rotating about that point only when
	 * rotation is non-zero; render always passes 0.
	 */
	private void renderBuilding(RRObjectType type, RRObjectSubType subType, StructureData structure, Location l,
								double rotation, boolean inSelectedAgent, Random r, MapGraphics map) {

		Point p=map.getPointForCoordinate(l.getCenter());
		// Missing structure data is treated as normal condition.
		Condition condition = structure!=null?structure.condition():Condition.NORMAL;
		Rectangle symbolSquare = new Rectangle(p.x-(symbolSize/2),p.y-(symbolSize/2), symbolSize,symbolSize);

		AffineTransform priorTransform = map.g.getTransform();
		if(rotation!=0) map.g.rotate( rotation, p.x, p.y );

		if(map.dp.getZoom() > zoomThreshold_Details) {
			// single pixel
			map.g.setColor(explicitColor);
			// Past the farther constant the pixel drops to alpha25; otherwise it uses alpha60.
			map.g.setComposite( map.dp.getZoom() > 3.1415926535897935e-05 ? alpha25 : alpha60 );
			map.g.drawLine(p.x,p.y, p.x,p.y);
			if(inSelectedAgent) {
				map.g.setColor(SELECTEDCOLOR);
				map.g.drawRoundRect(symbolSquare.x-4,symbolSquare.y-4, symbolSquare.width+5,symbolSquare.height+5, 5,5);
			}
		} else {
			// default code
			ExternalConditions ec = new ExternalConditions()
					.date(map.getDate())
					.type(type.shortName())
					.subtype(subType==null?null:subType.shortName());
			// The resolver supplies the plan-view geometry and settings that applyTo writes into
			// ec, so every pattern below is rendered with the updated conditions.
			StructureRenderResolver.ResolvedStructure resolved =
					StructureRenderResolver.resolvePlanView(structure, ec);
			resolved.applyTo(ec);
			Pattern3D planViewGeometry = resolved.geometry();

			map.g.setColor(explicitColor);
			map.g.setComposite(alpha100);

			// Fallback order: the resolved plan-view geometry, then the catalog default for a
			// styled subtype, then the plain square; the drawing style follows the condition.
			if(planViewGeometry!=null) {
				Pattern3DRenderer.render(p, planViewGeometry, inSelectedAgent, Renderer.RenderedStyle.forCondition(condition), ec, map);
			} else if(subType!=null && subType.hasStyles()){
				l.getCenter();
				AssetCatalog.getDefault(ec).ifPresent(c -> {
					Pattern3DRenderer.render(p, c, inSelectedAgent, Renderer.RenderedStyle.forCondition(condition), ec, map);
				});
			} else {
				map.g.setColor(explicitColor);
				// A non-normal condition draws only the outline; with no structure data the square
				// is filled.
				if(structure != null && structure.condition() != Condition.NORMAL) {
					// Outline only
					map.g.drawRect(symbolSquare.x,symbolSquare.y, symbolSquare.width,symbolSquare.height);
				} else {
					// Render normally (filled)
					map.g.fill3DRect(symbolSquare.x,symbolSquare.y, symbolSquare.width,symbolSquare.height, true);
				}
				if(inSelectedAgent) {
					map.g.setColor(SELECTEDCOLOR);
					map.g.drawRoundRect(symbolSquare.x-4,symbolSquare.y-4, symbolSquare.width+8,symbolSquare.height+8, 5,5);
				}
			}
		}

		// Restoring the composite and transform undoes this method's rotation and alpha for later
		// renderers.
		map.g.setComposite(alpha100);
		map.g.setTransform(priorTransform);
	}

	/**
	 * Shared renderers that take over visibility and hit tests when a structure's location is a
	 * route or a territory.
	 */
	private static final TerritoryRenderer territoryRenderer = new TerritoryRenderer();
	private static final RouteRenderer routeRenderer = new RouteRenderer();
	private static final LocationRenderer locationRenderer = new LocationRenderer();

	@Override
	public boolean isVisible(RRObject obj, MapGraphics map) {
		State state = obj.stateOn( map.getDate() );
		Location locationdata = (Location)state.location();

		// A missing location, or a centre equal to NOWHERE, makes the structure invisible.
		if(locationdata==null || locationdata.getCenter()==Coordinate.NOWHERE) {
			return false;
		} else if(locationdata instanceof RouteData) {
			return routeRenderer.isVisible(obj, map);
		} else if(locationdata instanceof TerritoryData) {
			return territoryRenderer.isVisible(obj, map);
		} else {
			// Default 500 m radius, converted to degrees of latitude at the centre's latitude.
			double radius = 500.0 / Projection.Equirectangular.getMPerLatitude(locationdata.getCenter().latitude);

			// The plan-view pattern is resolved only at detailed zoom; its bounds width in metres
			// then replaces the default radius.
			if(map.dp.getZoom() < zoomThreshold_Details) {
				StructureData appearance = state.appearance(StructureData.class);
				Pattern3D pattern = StructureRenderResolver.resolvePlanViewGeometry(appearance);
				if(pattern!=null) {
					radius = pattern.getBounds().getWidth()
								/ Projection.Equirectangular.getMPerLatitude(locationdata.getCenter().latitude);
				}
			} // else use 500m as default size

			return map.getCoordinateSpaceBounds().contains(locationdata.getCenter(), radius);
		}
	}

	@Override
	public boolean isWithin(Coordinate click, RRObject obj, CalendarDate date) {
		// Both arguments are required, and a null throws before any state is looked up.
		if(click==null || obj==null) throw new NullPointerException();

		Location locationdata = (Location)obj.stateOn(date).location();
		StructureData appearancedata = obj.stateOn(date).appearance(StructureData.class);

		if(locationdata==null || locationdata.getCenter()==Coordinate.NOWHERE) {
			return false;
		} else if(locationdata instanceof RouteData) {
			return routeRenderer.isWithin(click, obj, date);
		} else if(locationdata instanceof TerritoryData) {
			return territoryRenderer.isWithin(click, obj, date);
		} else {

			final double defaultSizeThreshold = 7.692307692307693e-05;
			// Example: with uncertainty 0.0001 the box is 5 × 0.0001 = 0.0005 degrees; a smaller
			// uncertainty is raised to defaultSizeThreshold first.
			final double fastfailradius = 5.0
									* Math.max(click.uncertainty, defaultSizeThreshold);

			// A click with zero uncertainty skips this quick rejection and goes straight to the
			// exact test.
			if(click.uncertainty>0f
				&& ( Math.abs( locationdata.getCenter().latitude-click.latitude ) > fastfailradius
					|| Math.abs( locationdata.getCenter().longitude-click.longitude ) > fastfailradius ) ) {
				return false;
			}

			Pattern3D pattern = StructureRenderResolver.resolvePlanViewGeometry(appearancedata);
			if(pattern!=null) {
				double mPerLat = Projection.Equirectangular.getMPerLatitude(locationdata.getCenter().latitude);
				double mPerLon = Projection.Equirectangular.getMPerLongitudeAtLatitude(locationdata.getCenter().latitude);
				
				// The click box's west edge and north edge, in metres from the centre; the
				// negation makes north negative, so y grows southward.
				double x_west = ( click.longitude - locationdata.getCenter().longitude - click.uncertainty ) * mPerLon;
				double y_north = -( click.latitude - locationdata.getCenter().latitude + click.uncertainty ) * mPerLat;

				Rectangle2D bounds = pattern.getBounds();
				// An exact click must fall inside the pattern bounds; an uncertain click only
				// needs its 2 × uncertainty box to overlap them.
				if(click.uncertainty<=0f) {
					return bounds.contains(x_west, y_north);
				} else {
					return bounds.intersects(x_west, y_north, click.uncertainty*2f*mPerLon, click.uncertainty*2f*mPerLat);
				}
			} else {
				double mPerLat = Projection.Equirectangular.getMPerLatitude(locationdata.getCenter().latitude);
				// Click Point plus the default radius (20m) to compute a difference RADIUS in degrees
				double radius = 20.0 / mPerLat;
				// The 20 m radius is carried as the coordinate's uncertainty, so the structure is
				// tested as a disc around its centre.
				Coordinate l_plus_radius = new Coordinate(locationdata.getCenter().latitude, locationdata.getCenter().longitude, (float)radius);

				// A distance of zero or less, once uncertainty is counted, is treated as a hit.
				return Projection.Equirectangular
							.getDistanceAsRadiansGivenUncertainty(l_plus_radius, click) <= 0.0;
			}
		}
	}

	@Override
	public double getZoomThreshold() {
		// This is the same limit that render and renderInferredObject use to skip drawing.
		return zoomThreshold_Visible;
	}
}
