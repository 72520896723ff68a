/*
 * Provides the shared base for 2D map layer renderers. Subclasses implement drawing, visibility
 * and hit testing, while the protected helpers here draw icons, event markers and name labels onto
 * the Graphics2D held by MapGraphics. The helpers find an object's position by taking its state on
 * the map date and converting that coordinate to a pixel point. Several helpers leave the graphics
 * context changed (paint, font, stroke, composite or text hint), so code that draws afterwards
 * should set the attributes it relies on. Fonts, colors, strokes and alpha composites are static
 * constants shared by every renderer.
 */
package org.cymetix.manager.display.render2d;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.util.List;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.AnonymousObjectData;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Condition;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.event.EventRenderer;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.kernal.engine.handler.Exists;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.world.location.relationship.MovementData;

public abstract class Renderer
{
	/**
	 * Line style used to draw an object, chosen from its condition; only DASHED and DOTTED carry a
	 * stroke of their own.
	 */
	public enum RenderedStyle {NORMAL, TRANSLUCENT, WIREFRAME, DASHED, DOTTED;
	
	/**
	 * Conditions with no case of their own fall to NORMAL; a null condition makes the switch throw
	 * NullPointerException.
	 */
	public static RenderedStyle forCondition(Condition condition)
	{
		switch(condition) {			
			case NORMAL:		return NORMAL;
			case ABANDONED:		return DASHED;
			case RUINED:		return DASHED;
			case DESTROYED:		return DASHED;
			case BURIED:		return DOTTED;
			case CONSTRUCTION:	return DASHED;
			case SURVEYED:		return DOTTED;
			default:			return NORMAL;
		}
	}
	
	/**
	 * Returns null for NORMAL, and also for TRANSLUCENT and WIREFRAME through the default branch,
	 * so callers get a stroke only for DASHED or DOTTED.
	 */
	public Stroke toStroke()
	{
		switch(this) {
			case NORMAL: 		return null; 
			case DASHED: 		return DASHEDSTROKE;
			case DOTTED: 		return DOTTEDSTROKE;
			default:			return null;
		}
	}
		
	}
		
	/**
	 * Source-over composites at fixed opacities, named by percent, so alpha25 draws at 25% and
	 * alpha100 fully opaque; they are shared instead of being built per draw.
	 */
	public static final AlphaComposite
		alpha5 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.05F),
		alpha10 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1F), 
		alpha15 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.15F), 
		alpha20 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2F),		
		alpha25 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25F),		
		alpha30 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3F),		
		alpha40 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4F),
		alpha50 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5F), 
		alpha60 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6F),
		alpha70 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7F),		
		alpha75 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.75F),
		alpha80 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8F),
		alpha90 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.9F), 
		alpha100 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER);
	
	public static final Font LABELFONT = new Font("Helvetica", Font.PLAIN, 9);
	public static final Color SELECTEDCOLOR = Color.YELLOW;
	
	public static final Font EVENTFONT = new Font("Helvetica", Font.BOLD, 10);	
	public static final Color EVENTCOLOR = Color.CYAN.darker().darker().darker();
	public static final Color EVENTAGGRESSIVECOLOR = Color.RED.darker();

	public static final Font NAMEFONTSMALL = new Font("Helvetica", Font.BOLD, 9);
	public static final Font NAMEFONT = new Font("Helvetica", Font.BOLD, 11);
	public static final Font NAMEFONTBIG = new Font("Helvetica", Font.BOLD, 15);
	public static final Color NAMECOLOR = Color.BLACK;
	public static final Stroke NAMESTROKE = new BasicStroke(1f);
	public static final Stroke WIREFRAMESTROKE = new BasicStroke(1f);
	/**
	 * Thin line with 5 px dashes separated by 5 px gaps.
	 */
	public static final Stroke DASHEDSTROKE = new BasicStroke(0.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[] {5, 5}, 0.0f);
	
	/**
	 * A 1 px dash with round caps and 4 px gaps draws as a row of small round dots.
	 */
	public static final Stroke DOTTEDSTROKE = new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[] {1, 4}, 0.0f);

	
	public static final Font DATEDELTAFONT = new Font("Helvetica", Font.PLAIN, 8);
	public static final Font DATEFONT = new Font("Helvetica", Font.PLAIN, 12);
	
	public static final Font COORDINATEFONT = new Font("Helvetica", Font.PLAIN, 12);
	
	public static final Color ANNOTATIONCOLOR = Color.GRAY.darker().darker().darker();
	
	public abstract void render(RRObject o, boolean isSelected, MapGraphics map);
	
	public abstract boolean isVisible(RRObject o, MapGraphics map);
	
	public abstract boolean isWithin(Coordinate c, RRObject o, CalendarDate date);
	
	public abstract boolean isWithin(Coordinate c, RRObject o);

	/**
	 * Certain layers may need to return anonymous object data for interaction.  
	 * This method should either return the anonymous object data that it found at the coordinate,
	 * or null if there isn't anything special in the layer at that coordinate. 
	 */
	public abstract AnonymousObjectData isWithinAnonymousObject(Coordinate c, RRObject forObject, DisplayPosition dp);
	
	public abstract double getZoomThreshold();
	
	/**
	 * Returns null when the object has no coordinate on the map date, so every caller must check
	 * for null before using the point.
	 */
	protected final Point getObjectCenter(RRObject o, MapGraphics map)
	{
		Coordinate oc = o.stateOn(map.getDate()).coordinate();
		
		if( oc==Coordinate.NOWHERE ) return null;
		
		return map.getPointForCoordinate(oc); 
	}
	
	/**
	 * Returns a heading in radians, computed with atan2 from the longitude change and the reversed
	 * latitude change; 0.0 is returned when the object has no coordinate, is not moving, or the
	 * neighbouring state has no coordinate.
	 */
	protected static final double getObjectDirection(RRObject o, CalendarDate date)
	{
		Coordinate c1 = o.stateOn(date).coordinate();
		
		if( c1==Coordinate.NOWHERE ) return 0.0;
		
		State s = o.stateOn(date);
		
		// Only movement data has a neighbouring high-fidelity state to aim at. Starting or ongoing
		// motion looks ahead to the next state, and stopping looks back to the prior one.
		if( s.location() instanceof MovementData )
		{
			MovementData md = (MovementData)s.location();
			StateTimelineNavigator nav = o.timeline().navigator(s);
			Coordinate c2 = Coordinate.NOWHERE;
			
			if( md.isStartingAMotion() )
			{
				c2 = nav.getSubsequentHighFidelityState().coordinate();				
			}
			else if( md.isStoppingAMotion() )
			{
				c2 = nav.getPriorHighFidelityState().coordinate();
			}
			else if( md.isInMotion() )
			{
				c2 = nav.getSubsequentHighFidelityState().coordinate();
			}
			
			if( c2==Coordinate.NOWHERE )
				return 0.0;
						
			// Example: c1 at latitude 10, longitude 0 and c2 at latitude 10, longitude 1 gives
			// atan2(1, 0) = π/2; c2 at latitude 9, longitude 0 gives atan2(0, 1) = 0.
			return Math.atan2(-c1.longitude + c2.longitude,
						       c1.latitude - c2.latitude);
		}
		
		return 0.0;
	}
	
	/**
	 * Translucent yellow ring drawn around selected icons.
	 */
	private static final AlphaComposite selectionAlpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f);
	private static final BasicStroke selectionStroke = new BasicStroke(2f); 
	
	protected final void renderSimpleIcon(RRObject o, boolean isSelected, MapGraphics map)
	{
		renderSimpleIcon(o, isSelected, 1f, alpha100, map);
	}
	
	/**
	 * Skips objects that have no position or whose point lies outside the visible pixel bounds.
	 */
	protected final void renderSimpleIcon(RRObject o, boolean isSelected, float scale, AlphaComposite alpha, MapGraphics map)
	{
		Point p = getObjectCenter(o, map);
		
		if( p==null || !map.getPixelSpaceBounds().contains(p) )
			return;
		renderSimpleIcon(o.type(), p, map.g, isSelected, scale, alpha);
	}
	
	protected final void renderSimpleIcon(RRObject o, boolean isSelected, float scale, AlphaComposite alpha, Color revisedColor, MapGraphics map)
	{
		Point p = getObjectCenter(o, map);
		
		if( p==null || !map.getPixelSpaceBounds().contains(p) )
			return;
		
		renderSimpleIcon(o.type(), p, map.g, isSelected, scale, alpha, revisedColor);
	}
	
	protected final void renderSimpleIcon(RRObjectType type, Point p, Graphics2D g, boolean isSelected, float scale, AlphaComposite alpha)
	{
		renderSimpleIcon(type.icon(), p, g, isSelected, scale, alpha);
	}
	
	/**
	 * Builds a new recolored copy of the type icon on every call, then draws it like any other
	 * icon.
	 */
	protected final void renderSimpleIcon(RRObjectType type, Point p, Graphics2D g, boolean isSelected, float scale, AlphaComposite alpha, Color revisedColor)
	{		
		BufferedImage icon = getRecoloredIcon(type.icon(), revisedColor);
		
		renderSimpleIcon(icon, p, g, isSelected, scale, alpha);
	}
	
	
	/**
	 * A subtype without its own icon falls back to the icon of its parent type.
	 */
	protected final void renderSimpleIcon(RRObjectSubType t, Point p, Graphics2D g, boolean isSelected, float scale, AlphaComposite alpha)
	{
		if( t.icon()==null )
			renderSimpleIcon(t.getType().icon(), p, g, isSelected, scale, alpha);
		else
			renderSimpleIcon(t.icon(), p, g, isSelected, scale, alpha);
	}
	
	/**
	 * Draws the icon horizontally centred on p with its bottom edge 4 px below p. Example: a 20x30
	 * icon at (100,100) is drawn from (90,74); at scale 0.5 it becomes 10x15 drawn from (95,89).
	 */
	protected final void renderSimpleIcon(BufferedImage icon, Point p, Graphics2D g, boolean isSelected, float scale, AlphaComposite alpha)
	{
		Composite oldComposite = g.getComposite();
		
		if( isSelected )
		{
			// The stroke is restored after the selection oval but the paint is not, so the paint
			// stays yellow after a selected icon.
			Stroke oldStroke = g.getStroke();
			g.setPaint(SELECTEDCOLOR);
			g.setStroke(selectionStroke);
			g.setComposite(selectionAlpha);
			// Oval of 50 by 30 px centred on p.
			g.drawOval(p.x-25, p.y-15, 50, 30);
			g.setStroke(oldStroke);
		}
		
		g.setComposite(alpha);
		
		int w = icon.getWidth();
		int h = icon.getHeight();
		
		if( scale==1f )
			g.drawImage(icon, p.x - w/2, p.y - h + 4, null);
		else
			g.drawImage(icon, p.x - (int)(w*scale/2f), p.y - (int)(h*scale) + 4, (int)(w*scale), (int)(h*scale), null);
		
		// Restores the caller's composite so the icon's alpha does not carry over to later
		// drawing.
		g.setComposite(oldComposite);		
	}
	
	/**
	 * Returns a new image; the source icon is left as it is.
	 */
	public static BufferedImage getRecoloredIcon(BufferedImage icon, final Color revisedColor)
	{
		// Replace every pixel's color with the revised color, turning low-saturation translucent pixels into black shadow.
		LookupTable lut = new LookupTable(0, 4)
		{
				@Override
				public int[] lookupPixel(int[] src, int[] dest)
				{			
					// Tests |g + b - 2r| < 40. Example: a pixel of (100,100,100) with alpha 120
					// passes this test and the alpha test, so it turns black; (200,50,50) with
					// alpha 255 takes the revised color.
					boolean isLowSaturation = Math.abs(src[0]+src[1]+src[2]-(src[0]*3))<40;
					boolean isPartiallyTransparent = src[3] < 170;
					boolean isShadow = isPartiallyTransparent && isLowSaturation;
					
					// src[3] is the alpha value... don't change it.
					dest[0] = isShadow ? 0 : revisedColor.getRed();
					dest[1] = isShadow ? 0 : revisedColor.getGreen();
					dest[2] = isShadow ? 0 : revisedColor.getBlue();
					dest[3] = src[3];
		
					
					return dest;
				}
		};
		
		// With a null hints argument, the filter applies the table to each pixel's four unpacked
		// components.
		LookupOp lop = new LookupOp(lut, null);
		
		
		return lop.filter(icon, lop.createCompatibleDestImage(icon, icon.getColorModel()));
	}
	
	/**
	 * Returns true when the object's current state has events. Otherwise, only at HIGH detail and
	 * with a positive yearDiff, it returns true when the prior or next high-fidelity state has
	 * events and lies closer in years than yearDiff. Example: yearDiff 0.5 and a prior state 0.2
	 * years away with events gives true.
	 */
	protected final boolean existRelevantEvents(RRObject o, CalendarDate date, double yearDiff)
	{
		State s = o.stateOn(date);
		StateTimelineNavigator nav = o.timeline().navigator(s);
		
		// want to render current or nearest unsurpassed state's (past or future) events
		if( !s.events().isEmpty() )
			return true;
			
		// only look at neighbouring high-fidelity states when the detail level is high
		if( RenderPolicy.detailLevelPolicy == RenderPolicy.DetailLevel.HIGH && yearDiff > 0 )
		{
			State state_prior = nav.getPriorHighFidelityState();

			if( state_prior != null)
			{
				double yearDiff_prior = Math.abs(state_prior.date().getYearDifference(date));
				
				if( !state_prior.events().isEmpty() && yearDiff > yearDiff_prior )
					return true;
			}
			
			State state_subsequent = nav.getSubsequentHighFidelityState();

			if( state_subsequent != null)
			{
				double yearDiff_subsequent = Math.abs(state_subsequent.date().getYearDifference(date));
				
				if( !state_subsequent.events().isEmpty() && yearDiff > yearDiff_subsequent )
					return true;
			}
		}
		
		return false;
	}
	
	protected final void renderEvents(RRObject o, MapGraphics g)
	{
		renderEvents(o, g, null);
	}
	
	/**
	 * Draws the current state's events with a year difference of 0. At HIGH detail it also draws
	 * the events of the prior and next high-fidelity states, using their signed year difference
	 * from the display date. All of them are anchored at the current state's point.
	 */
	protected final void renderEvents(RRObject o, MapGraphics map, EventRenderer.RenderEventDetailsCallBack callback)
	{
		map.g.setFont(EVENTFONT);
		
		State s = o.stateOn(map.getDate());
		StateTimelineNavigator nav = o.timeline().navigator(s);
		
		Point p = map.getPointForCoordinate(s.coordinate());
		
		// Nothing is drawn when the current coordinate has no pixel point.
		if( p==null ) return;
		
		// want to render current or nearest unsurpassed state's (past or future) events

		// always renders current state events		
		renderEvents(o, s.events(), 0, p, map, callback);
		
		// events of neighbouring high-fidelity states are only rendered at a high detail level
		if( RenderPolicy.detailLevelPolicy == RenderPolicy.DetailLevel.HIGH )
		{
			boolean hasEventsToday = !s.events().isEmpty();
		
			State state_prior = nav.getPriorHighFidelityState();
	
			if( state_prior != null)
			{
				double yearDiff_prior = state_prior.date().getYearDifference(map.dp.getCalendarDate());
									
				renderEvents(o, state_prior.events(), yearDiff_prior, p, map, callback);							
			}
			
			State state_subsequent = nav.getSubsequentHighFidelityState();
	
			if( state_subsequent != null)
			{
				double yearDiff_subsequent = state_subsequent.date().getYearDifference(map.dp.getCalendarDate());
									
				renderEvents(o, state_subsequent.events(), yearDiff_subsequent, p, map, callback);		
			}		
		}

		// Resets to full opacity because the private helper leaves its fading composite set on the
		// graphics context.
		map.g.setComposite(alpha100);		
	}	
			
	
	/**
	 * Filters by distance in time, then draws each event's own rendering, callback details, icon
	 * and text, stacked upward by eventcount. A positive yearDiff is treated as future and a
	 * negative one as past.
	 */
	private void renderEvents(RRObject o, List<RREvent> events, double yearDiff, Point p, MapGraphics map, EventRenderer.RenderEventDetailsCallBack callback)
	{
		double yearDiff_abs = Math.abs(yearDiff);
		
		// Beyond 1.1 years nothing is shown; within 0.01 years events are drawn opaque, within 0.3
		// at half opacity, and otherwise at quarter opacity.
		double yearDiff_renderAtAll = 1.1, yearDiff_renderFaded = 0.3, yearDiff_renderBright = 0.01;
		
		// render nothing, not even events, over 1.1 years away
		if( yearDiff_abs > yearDiff_renderAtAll ) return;
				
		if( events.isEmpty() ) return;
		
		// render nothing, not even events, very far away
		if( yearDiff < -2.0 || yearDiff > 2.0 ) return;
		
		// later dates get narrower windows of time around the displayed date
		if( map.dp.getCalendarDate().after(1600) && (yearDiff < -1 || yearDiff > 0.5) ) return;
		// Example: with a display date after 1800, yearDiff 0.2 passes and is drawn with alpha50,
		// while 0.4 is dropped because it exceeds 0.25.
		if( map.dp.getCalendarDate().after(1800) && (yearDiff < -0.5 || yearDiff > 0.25) ) return;
		
		AlphaComposite ac = yearDiff_abs<=yearDiff_renderBright ? alpha100 : yearDiff_abs<=yearDiff_renderFaded ? alpha50 : alpha25;
		
		// ensure this event does not repeat the display text of the immediate prior event
		
		int eventcount = 0;
		// Only events that reach the end of the loop become the prior event, so skipped events
		// never take part in the duplicate text check.
		RREvent priorEvent = null;
		
		for( RREvent e : events )
		{
			// don't render the existence events
			if( e instanceof Exists ) continue;
			
			// prevent rendering of similar event sources
			if( priorEvent != null &&
				e.toDisplay().equals(priorEvent.toDisplay()) ) continue;
			
			// An event with its own location moves p, and the moved point remains in use for the
			// later events in this list.
			if( e instanceof RREvent.HasEventLocation )
			{
				Coordinate c = ((RREvent.HasEventLocation)e).at();
				
				if( c != null)
					p = map.getPointForCoordinate(c);
			}
			
			// let the event render itself, if it is the type of event that wants to
			if( e instanceof EventRenderer ) ((EventRenderer)e).render(map, p);			
			
			// let the caller render additional event details
			if( callback != null ) callback.renderEventDetails(e, map);			
			
			// The event's own render and the callback run before this composite is applied; only
			// the icon and text are sure to use the faded alpha.
			map.g.setComposite(ac);
			
			// render the event's icon, if it exists and the event wants it shown
			if( e.getClass().isAnnotationPresent(RREvent.Icon.class) )
			{
				// The icon is centred on p and drawn 30 px above it.
				BufferedImage icon = Source.getIcon(e.getClass().getAnnotation(RREvent.Icon.class).value());
				
				if( icon != null && e.getClass().getAnnotation(RREvent.Icon.class).showInMap() )
					map.g.drawImage(icon, p.x-icon.getWidth()/2, p.y-icon.getHeight()-30, null);
			}
			
			boolean renderText = false;
			
			try
			{			
				// Text is shown only when the policy allows it and the event's second object is
				// this object, or either object is null; an IllegalArgumentException leaves
				// renderText false.
				renderText = (e.getObject2() == o || e.getObject1() == null || e.getObject2() == null) && RenderPolicy.ShowEventNames.isPolicy() ;
			}	
			catch (IllegalArgumentException e1)
			{
				// e.getObject2() may throw an exception
			}
			
			if( renderText )
			{
				renderEventText(e, p, map, yearDiff > yearDiff_renderBright, yearDiff < -0.01, eventcount);
			}
			
			// Counts every drawn event, including those without text, so each text line keeps a
			// fixed slot.
			eventcount++;
			priorEvent = e;
		}					
	}
	
	/**
	 * Adds "< " before past events and " >" after future ones, centres the text on p.x, and lifts
	 * each line by one font size. Example: eventcount 2 with the 10 pt font sets the baseline at
	 * p.y - 36. It relies on EVENTFONT already being set on the graphics context.
	 */
	protected final void renderEventText(RREvent e, Point p, MapGraphics map, boolean isFuture, boolean isPast, int eventcount)
	{
		String t = e.toDisplay();
		t = (isPast ? "< " : "") + t + (isFuture ? " >" : "");
		
		int tw = (int) EVENTFONT.getStringBounds(t, map.g.getFontRenderContext()).getWidth();
	
		map.g.setPaint(e.getClass().isAnnotationPresent(MetaDataAnnotations.Aggressive.class) ? EVENTAGGRESSIVECOLOR : EVENTCOLOR);

		map.g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		map.g.drawString(t, p.x - tw/2, p.y - 16 - eventcount * EVENTFONT.getSize());
		// Antialiasing is set back to the default value, not to whatever the caller had set
		// before.
		map.g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
	}	
	
	/**
	 * Centres the name on the middle of the bounds; the other overloads likewise reduce to an x
	 * and y and use unfaded black text unless told otherwise.
	 */
	protected void renderName(RRObject o, Rectangle bounds, Graphics2D g)
	{
		renderName(o, bounds.x + bounds.width/2, bounds.y + bounds.height/2, g);
	}
	
	protected void renderName(RRObject o, Rectangle bounds, Graphics2D g, boolean faded, boolean useObjectsOwnColor)
	{
		renderName(o, bounds.x + bounds.width/2, bounds.y + bounds.height/2, g, faded, useObjectsOwnColor);
	}
	
	protected void renderName(RRObject o, Point center, Graphics2D g)
	{
		renderName(o, center.x, center.y, g);
	}
	
	protected void renderName(RRObject o, Point center, Graphics2D g, boolean faded, boolean useObjectsOwnColor)
	{
		renderName(o, center.x, center.y, g, faded, useObjectsOwnColor);
	}
	
	protected void renderName(RRObject o, int x, int y, Graphics2D g)
	{
		renderName(o, x, y, g, false, false);
	}		
	
	/**
	 * The width used for centring is measured with NAMEFONT whatever font is chosen below. The
	 * baseline sits 5 px above y, and the composite (30% when faded, 75% otherwise) stays set
	 * afterwards.
	 */
	protected void renderName(RRObject o, int x, int y, Graphics2D g, boolean faded, boolean useObjectsOwnColor)
	{
		String t = o.name().getDisplaySpelling();
		int tw = (int) NAMEFONT.getStringBounds(t, g.getFontRenderContext()).getWidth();
		
		g.setPaint(useObjectsOwnColor ? o.color().darker() : NAMECOLOR);
		g.setFont(faded ? NAMEFONTSMALL : NAMEFONT);
		g.setStroke(NAMESTROKE);
		g.setComposite(faded ? alpha30 : alpha75);
		
		// Nations always use the big font, overriding the faded small font.
		if( o.type()==Nation.TYPE)
			g.setFont(NAMEFONTBIG);
		
		g.drawString(t, x - tw/2, y - 5);
	}	
}
