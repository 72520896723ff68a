/*
 * Draws a volcano as a simple icon, plus its relevant events, only at zoom values at or below the
 * threshold. For visibility and clicks, it treats the volcano as a point at its state's
 * coordinate.
 */
package org.cymetix.model.world.planet;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Projection;
import org.cymetix.api.object.RRObject;
import org.cymetix.manager.display.render2d.DataRenderer;
import org.cymetix.manager.display.render2d.MapGraphics;

public class VolcanoRenderer extends DataRenderer {
  private final double zoomThreshold = 0.0010471975511965976;
  
  @Override
  public void render(RRObject o, boolean isSelected, MapGraphics map) {
    if(map.dp.getZoom() > zoomThreshold) return;
    renderSimpleIcon(o, isSelected, map);
    if(existRelevantEvents(o, map.getDate(), 1.1)) renderEvents(o, map);
  }

  /**
  * Determines whether object is visible within current viewport
  * @return
  * true if coordinate of object is within provided coordinate space; false 
  * otherwise.
  */
  @Override
  public boolean isVisible(RRObject o, MapGraphics map) {
    return map.getCoordinateSpaceBounds().contains(o.stateOn(map.getDate()).coordinate());
  }
  
  @Override
  public boolean isWithin(Coordinate c, RRObject o, CalendarDate date) {
    if(c == null || o == null) throw new NullPointerException();
    Coordinate location_center = o.stateOn(date).coordinate();
    // An object with no position can never be clicked.
    if(location_center == Coordinate.NOWHERE) return false;
    // Counts as a hit when the equirectangular angular distance in radians is at most the click's
    // uncertainty, so uncertainty acts as a click radius in radians.
    return Projection.Equirectangular.getDistanceAsRadians(location_center, c) <= c.uncertainty;
  }

  @Override
  public double getZoomThreshold() {
    return zoomThreshold;
  }
}
