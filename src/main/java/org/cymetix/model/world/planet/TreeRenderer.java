/*
 * Draws trees on the map in two ways. For an object, it paints one canopy disc at the object's
 * center, or, when a layout engine is set and the location is route data, one disc at each
 * coordinate the engine lays out. For polygon fills, it builds a 500 by 500 tile of random
 * canopies on first use and paints the shape with it over a translucent dark green wash. Each
 * canopy is a circle of canopyRadius meters converted to pixels, gaining a shadow and highlight
 * only when large enough. Visibility and click tests go to a route renderer or a location
 * renderer, chosen by the relationship data type.
 */
package org.cymetix.model.world.planet;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Random;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Location;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.relationship.AggregateLayoutEngine;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render2d.ExclusionList;
import org.cymetix.manager.display.render2d.InferredObjectRenderer;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.ProceduralRenderer;
import org.cymetix.model.world.location.relationship.LocationRenderer;
import org.cymetix.model.world.route.relationship.RouteData;
import org.cymetix.model.world.route.relationship.RouteRenderer;

/**
Renders an aggregate of trees for a polygonal area (or empty route).
*/
public class TreeRenderer extends LocationRenderer implements InferredObjectRenderer,ProceduralRenderer {
  
  /**
   * The object render method returns without drawing when the current zoom is greater than this
   * value, so trees appear only at this zoom or smaller.
   */
  private final double zoomThreshold = 0.0010471975511965976;
  /**
   * Radius in meters; renderTree multiplies it by pixels per meter and truncates, so at 0.5 pixels
   * per meter a canopy is 4 pixels in radius.
   */
  public static final double canopyRadius = 8;
  public static final Color trunkColor = new Color(200, 150, 100);
  /**
   * Each tree picks one of these five greens at random, so a group of trees mixes colors.
   */
  public static final Color[] leafColors = new Color[] {
    new Color(60, 120, 0),
    new Color(0, 150, 0),
    new Color(0, 100, 0),
    new Color(40, 150, 40),
    new Color(0, 140, 50)
  };
  
  private static final BasicStroke selectionStroke = new BasicStroke(1);
  
  /**
   * While null, every object draws as a single tree at its center.
   */
  AggregateLayoutEngine<RouteData> layoutEngine = null;
  
  public TreeRenderer() {
    
  }
  
  public TreeRenderer(AggregateLayoutEngine<RouteData> layoutEngine) {
    this.layoutEngine = layoutEngine;
  }
  
  @Override
  public void render(RRObject o, boolean isSelected, MapGraphics map) {
    if(map.dp.getZoom() > zoomThreshold) return;
    
    //TODO zoom in enough to hand render trees instead of texture fill
    // Then at city zoom, hand render with shadows.
    // Then at regional zoom, hand render as color dots / forest textured fills
    // Finally at planet zoom gradient blobs, green and superimposed on Terrain.
    
    Random r = o.name().getRandomizer();
    // Only a route data location can be laid out below.
    Location locationdata = (Location) o.stateOn(map.getDate()).location();
    
    if(layoutEngine != null && locationdata != null && locationdata instanceof RouteData) {
      // Every laid-out tree takes its color from the same randomizer r, so colors follow one
      // sequence across the group.
      layoutEngine.layout(locationdata).forEach((l) -> {
        Point p = map.getPointForCoordinate(l.c);
        renderTree(p, map, r, isSelected);
      });
    } else { //Render a single tree
      // Used whenever no engine is set or the location is not route data.
      Point p = getObjectCenter(o, map);
      renderTree(p, map, r, isSelected);
    }
    
    // Events are drawn after the trees so they appear on top.
    if(existRelevantEvents(o, map.getDate(), 1.1))
      renderEvents(o, map);
  }
  
  @Override
  public void renderInferredObject(RRObjectType ot, RRObjectSubType ost, Location c, double angle, boolean isSelected, Random r, ExclusionList exclusions, MapGraphics map) {
    // Inferred trees are never drawn with a selection outline, and angle and exclusions are not
    // used.
    renderTree(map.getPointForCoordinate(c.getCenter()), map, r, false);
  }
  
  @Override
  public void renderInferredObject(RRObjectType ot, RRObjectSubType ost, Point p, double angle, boolean isSelected, Random r, ExclusionList exclusions, MapGraphics map) {
    renderTree(p, map, r, false);
  }

  @Override
  public void render(Graphics2D g, int[] pixels, int px, int py, int pw, int ph) {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public void render(Path2D shape, Random r, MapGraphics map) {
    // The ratio of this texture zoom to the current zoom scales the tile on screen.
    double treeTextureZoom = 7.999999951380232e-08;
    
    //Procedurally generate tree texture
    if(treeTextureImage == null) {
      // Built only once per renderer and then reused, so the tile reflects the randomizer and
      // display location of the first polygon render.
      treeTextureImage = new BufferedImage(500,500,BufferedImage.TYPE_INT_ARGB);
      int treeCount = 300;
      int edgeOverlap = 25;
      // A fixed zoom gives constant pixels per meter, so canopies in the tile keep one size
      // whatever the current zoom.
      DisplayPosition treeTextureDP = new DisplayPosition(map.dp.getLocation(), map.dp.getCalendarDate(), treeTextureZoom);
      
      Point p = new Point();
      for(int i = 0; i < treeCount; i++) {
        p.x = r.nextInt(treeTextureImage.getWidth());
        p.y = r.nextInt(treeTextureImage.getHeight());
        
        Color c = leafColors[r.nextInt(leafColors.length)];
        renderTree(p, treeTextureImage.createGraphics(), c, treeTextureDP.getXDirectionPixelsPerMeter(), false);
        
        //repeatedly draw edges outside of image for seamless wrapping.
        if(p.x < edgeOverlap || p.y < edgeOverlap || p.x > treeTextureImage.getWidth()-edgeOverlap || p.y > treeTextureImage.getHeight()-edgeOverlap) {
          // A tree within 25 pixels of an edge is drawn again one image width or height away, so
          // the part cut off on one side shows on the opposite side and the tile wraps without
          // seams; with width 500, a tree at x 10 repeats at x 510 and one at x 490 at x -10. A
          // tree near a corner gets a single copy shifted on both axes.
          p.x = p.x < edgeOverlap ? p.x + treeTextureImage.getWidth() : (p.x > treeTextureImage.getWidth()-edgeOverlap ? p.x - treeTextureImage.getWidth() : p.x);
          p.y = p.y < edgeOverlap ? p.y + treeTextureImage.getHeight() : (p.y > treeTextureImage.getHeight()-edgeOverlap ? p.y - treeTextureImage.getHeight() : p.y);
          renderTree(p, treeTextureImage.createGraphics(), c, treeTextureDP.getXDirectionPixelsPerMeter(), false);
        }
      }
    }
    
    // With the current zoom at twice the texture zoom, the 500 pixel image covers 250 screen
    // pixels.
    double w = treeTextureImage.getWidth() * treeTextureZoom / map.dp.getZoom();
    double h = treeTextureImage.getHeight() * treeTextureZoom / map.dp.getZoom();
    
    // The origin is offset by longitude and latitude over zoom, reduced into the tile size with
    // IEEEremainder, so the pattern moves with the map as it pans.
    Rectangle2D rect = new Rectangle2D.Double(
      w - Math.IEEEremainder(map.dp.getLongitude() / map.dp.getZoom(), w),
      Math.IEEEremainder(map.dp.getLatitude() / map.dp.getZoom(), h),
      w,
      h);
    TexturePaint treeTexturePaint = new TexturePaint(treeTextureImage, rect);

    // The dark green fill under alpha10 tints the area first so gaps between canopies are colored;
    // the composite returns to alpha100 before the texture is painted.
    map.g.setComposite(alpha10);
    map.g.setPaint(Color.GREEN.darker().darker());
    map.g.fill(shape);
    
    map.g.setComposite(alpha100);
    map.g.setPaint(treeTexturePaint);
    map.g.fill(shape);
  }
  
  @Override
  public void render(Path2D shape, Random r, MapGraphics map, Color colorPerObject) {
    // The per-object color is ignored; polygons get the same tree texture either way.
    render(shape, r, map);
  }
  
  /**
   * Null until the first polygon render builds it; later calls on this instance share it.
   */
  BufferedImage treeTextureImage = null;
  
  /**
   * Consumes exactly one random value per tree for its color and uses the current display's pixels
   * per meter.
   */
  private void renderTree(Point p, MapGraphics map, Random r, boolean isSelected) {
    renderTree(p, map.g, leafColors[r.nextInt(leafColors.length)], map.getDisplayPosition().getXDirectionPixelsPerMeter(), isSelected);
  }
  
  private void renderTree(Point p, Graphics2D g, Color c, double pixelsPerMeter, boolean isSelected) {
    //TODO add trunk so it looks good at all zooms
    
    int radius = (int)(canopyRadius * pixelsPerMeter);
    
    // Shadow only above 3 pixels, shifted right by half and down by a quarter of the radius. For
    // radius 8, its box starts at x-4, y-6 against the canopy's x-8, y-8, and it is drawn first so
    // the canopy covers most of it.
    if(radius > 3) {
      //shadow below
      g.setComposite(alpha10);
      g.setColor(Color.BLACK);
      g.fillOval(p.x-radius+radius/2, p.y-radius+radius/4, radius*2, radius*2);
      g.setComposite(alpha100);
    }
    
    //base color
    g.setColor(c);
    g.fillOval(p.x-radius, p.y-radius, radius*2, radius*2);
    
    // Highlight only above 5 pixels: a white disc half the canopy's diameter, its box starting
    // three quarters of a radius up and left of center. For radius 8, it spans x-6 to x+2.
    if(radius > 5) {
      //highlight on the top-left
      g.setComposite(alpha5);
      g.setColor(Color.WHITE);
      g.fillOval(p.x-radius*3/4, p.y-radius*3/4, radius, radius);
      g.setComposite(alpha100);
    }
    
    //draw selection if necessary
    if(isSelected) {
      // The previous stroke is restored so later drawing on the shared graphics keeps its own line
      // width.
      Stroke oldStroke = g.getStroke();
      g.setPaint(SELECTEDCOLOR);
      g.setStroke(selectionStroke);
      g.drawOval(p.x-radius, p.y-radius, radius*2, radius*2);
      g.setStroke(oldStroke);
    }
  }
  
  /**
   * Shared delegates for visibility and click tests.
   */
  private static final RouteRenderer routeRenderer = new RouteRenderer();
  private static final LocationRenderer locationRenderer = new LocationRenderer();
  
  /**
  * Determines whether object is visible within the current viewport
  * <p>
  * @return 
  * true if any portion of shape is visible; false otherwise.
  */
  @Override
  public boolean isVisible(RRObject o, MapGraphics map) {
    // Route data objects are tested as routes; every other case, including missing data, uses the
    // location renderer.
    AggregateRelationship data = getRelationshipData(o, map.getDate());
    if(data != null && data instanceof RouteData)
      return routeRenderer.isVisible(o, map);
    return locationRenderer.isVisible(o, map);
  }
  
  /**
  * @return 
  * true if the click coordinate is within the area of the object.
  */
  @Override
  public boolean isWithin(Coordinate click, RRObject o, CalendarDate date) {
    // Null arguments are rejected before any lookup.
    if(click == null || o == null) throw new NullPointerException();
    
    AggregateRelationship data = getRelationshipData(o, date);
    if(data != null && data instanceof RouteData)
      return routeRenderer.isWithin(click, o, date);
    return locationRenderer.isWithin(click, o, date);
  }
  
}
