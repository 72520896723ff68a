package org.cymetix.model.world.location.relationship;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.Calendar;
import java.util.List;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Condition;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateAnnotation;
import org.cymetix.api.data.CoordinateVector;
import org.cymetix.api.data.Projection;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.kernal.engine.tools.AppearanceAssistant;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render2d.DataRenderer;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.RenderPolicy;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.model.technology.vehicle.Ship;
import org.cymetix.model.technology.vehicle.Submarine;
import org.cymetix.model.world.structure.relationship.StructureData;

public class MovementRenderer extends DataRenderer
{

  /**
   * Render draws nothing once the zoom exceeds this value. The default is 0.03 degrees expressed
   * in radians.
   */
  private double zoomThreshold = 0.0005235987755982988; // ZOOM THRESHOLD (RADIANS)

  // PATH DRAWING PARAMETERS
  private static final int width = 4; // WIDTH TO DRAW PATHS
  /**
   * The arrow head is two 12 px barbs, each set 18 degrees off the direction of the last plotted
   * segment.
   */
  private static final int aLen = 12; // ARROW LENGTH
  private static final double aAngle = Math.toRadians(18.0); // ARROW ANGLE
  /**
   * This stroke's width must stay equal to the width field.
   */
  private static final BasicStroke stroke = new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND); // stroke corresponding to "width"
  private static final BasicStroke stroke1 = new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND); // thin stroke for waypoint details

  // CONFIGURATION
  protected Color colorForIcon = null; // DEFAULT COLOR USED TO FILL ICON
  /**
   * USE_OBJECT_COLOR is a marker compared by identity, and it stands for o.color() when drawing.
   */
  protected Color colorForPath = AppearanceAssistant.USE_OBJECT_COLOR; // DEFAULT COLOR USED TO DRAW MOVEMENT PATH

  protected float scalefactorForIcon = 1f; // SCALE FACTOR FOR ICON; 1=NORMAL

  protected AlphaComposite transparencyForIcon = alpha100; // TRANSPARENCY; 1=OPAQUE

  public MovementRenderer()
  {
  }

  /**
   * A null colorForIcon lets the subtype or type icon choose its own color.
   */
  public MovementRenderer(Color colorForIcon, Color colorForPath)
  {
    this.colorForIcon = colorForIcon;
    this.colorForPath = colorForPath;
  }

  /**
   * Sets the zoom above which nothing is drawn, in radians.
   */
  public MovementRenderer(double customZoomVisibilityThreshold)
  {
    zoomThreshold = customZoomVisibilityThreshold;
  }

  /**
   * Drawing runs in a fixed order so later layers sit on top: underlayer, path, icon, events,
   * label, overlayer.
   */
  @Override
  public final void render(RRObject o, boolean isSelected, MapGraphics map)
  {

    // AT OVERVIEW ZOOM LEVELS DON'T DRAW OBJECTS AT ALL
    if (map.dp.getZoom() > getZoomThreshold())
      return;

    boolean isCoLocatedWithAParentObject = false;
    boolean hasEvents = false;
    boolean hasMovement = false;

    // p may be null, and every use below checks it first.
    Point p = getObjectCenter(o, map);

    MovementData movementdata = o.stateOn(map.getDate()).relationship(MovementData.class);
    StructureData appearancedata = o.stateOn(map.getDate()).appearance(StructureData.class);

    // With no movement data on this date, nothing is drawn at all, not even the hooks.
    if (movementdata == null)
    {
      return;
    }

    // A failing configure is printed, and rendering goes on with whatever configuration is
    // current.
    try
    {
      // APPLY CONFIGURATION
      // INSTALL CUSTOM BEHAVIORS FOR OBJECT RENDER HERE
      configure(o, map.getDate());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // Co-located objects get no label further down.
    if (movementdata.isCoLocated())
    {
      isCoLocatedWithAParentObject = true;
    }

    // The underlayer is drawn before the path so the path and icon cover it.
    try
    {
      // OVERRIDE POINT RENDERING BEHAVOIR IF CUSTOM ICON IS DEFINED
      if (p != null)
      {
        render_underlayer(o, p, isSelected, map);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // RENDER MOVEMENT PATH
    // ----
    State sameDayStoppingState = null;

    DisplayPosition movementPathPosition = map.dp;
    AlphaComposite movementPathOpacity = alpha40;
    // A stationary object still shows its trail if it stopped earlier the same calendar day. That
    // trail is taken at the stop's date and drawn at 20% opacity.
    if (!shouldRenderMotionPath(movementdata))
    {
      sameDayStoppingState = priorSameDayStoppingState(o, map.getDate());
      if (sameDayStoppingState != null)
      {
        movementPathPosition = new DisplayPosition(map.dp.getLocation(), sameDayStoppingState.date(), map.dp.getZoom());
        movementPathOpacity = alpha20;
      }
    }
    if (shouldRenderMotionPath(movementdata) || (sameDayStoppingState != null))
    {
      map.g.setColor(pathColorFor(o, map.getDate(), isSelected));
      List<MovementData> d_list = (List<MovementData>) getRelationshipDataList(o, movementPathPosition);

      // With a same-day stop, the trail is drawn only if it spans more than one calendar day.
      if (sameDayStoppingState == null || isMultiDayMovement(d_list))
      {
        hasMovement = true;
        render(d_list, isSelected, false, map, movementPathOpacity); // PATH TRAIL
      }
    }
    // ----

    if (p != null && map.getPixelSpaceBounds().contains(p))
    {
      // RENDER OBJECT ICON
      // ----

      // DETERMINE REASONABLE RENDER SIZE based on granularity
      float scale = scalefactorForIcon * (map.dp.getZoom() > getZoomThreshold() * 0.4   ? 0.3f :
                                             map.dp.getZoom() > getZoomThreshold() * 0.2   ? 0.6f :
                                                map.dp.getZoom() > getZoomThreshold() * 0.05  ? 0.8f :
                                                   1.0f);

      // Missing appearance data is treated as Condition.NORMAL.
      Condition condition = appearancedata != null ? appearancedata.condition() : Condition.NORMAL;

      if (condition != Condition.NORMAL)
      {
        int zoomlevel = map.dp.getZoomAsTileZoomLevel();
        // This early return also skips events, the label and render_overlayer.
        if (zoomlevel <= 10)
          return; // don't render this detail at unreadable levels

        // In this branch the scale comes from tile zoom, replacing the threshold-based scale. For
        // example, tile zoom 14 gives 0.4.
        scale = ( zoomlevel <= 12 ? 0.2f :
                  zoomlevel <= 15 ? 0.4f :
                  zoomlevel <= 17 ? 0.7f :
                  1.0f );
        // Only sunk or wrecked ships and submarines get an icon here. Other non-normal conditions
        // draw no icon but still get events and a label.
        if ( (condition == Condition.SUNK || condition == Condition.WRECKED ) && (o.type() == Ship.TYPE || o.type() == Submarine.TYPE) )
        {
          renderSimpleIcon(Ship.ShipWreckIcon, p, map.g, isSelected, scale, transparencyForIcon);  // TODO CUSTOM ICON PATTERN
        }
      }
      else if (colorForIcon != null) // color override exists
      {
        // An icon color override takes precedence over a subtype icon.
        renderSimpleIcon(o.type(), p, map.g, isSelected, scale, transparencyForIcon, colorForIcon == AppearanceAssistant.USE_OBJECT_COLOR ? o.color() : colorForIcon);
      }
      else if (o.subtype() != null && o.subtype().icon() != null)
      {
        renderSimpleIcon(o.subtype(), p, map.g, isSelected, scale, transparencyForIcon);
      }
      else
      {
        renderSimpleIcon(o.type(), p, map.g, isSelected, scale, transparencyForIcon);
      }

      //  EVENTS
      // ----
      if (map.dp.getZoom() < getZoomThreshold() * 0.8 && existRelevantEvents(o, map.getDate(), 1.1))
      {
        // Having events raises the label priority by 3.
        hasEvents = true;
        renderEvents(o, map, null);
      }

      // OPTIONALLY RENDER LABEL FOR THIS OBJECT
      // ----
      if(    o.name().isAnonymousForDisplay()
         || isCoLocatedWithAParentObject
         || !RenderPolicy.isNameShownByPolicy( map.dp.getZoom(), getZoomThreshold() * 0.05, 0, isSelected )  )
        ;
      else
      {
        // With the default threshold, labels fade above about 1.05e-6 radians of zoom.
        final boolean isFaded = (map.dp.getZoom() > getZoomThreshold() * 0.002);
        // For example, 2 high-fidelity states plus events plus movement gives 1 + 2 + 3 + 1 = 7.
        int priority = 1 // BASE PRIORITY
             + (o.timeline().countOfHighFidelityStates()) // PRIORITY GOES UP BASED ON HOW EVENTFUL OBJECT's LIFE HAS BEEN
             + (hasEvents ? 3 : 0) + (hasMovement ? 1 : 0); // BOOT PRIORITY IF HAS EVENTS OR MOVEMENT
        if (map.la != null)
        {
          // The label is placed 15 px above the icon center.
          map.la.add(o.name(),
                     p.x, p.y - 15,
                     NAMEFONT, NAMECOLOR,
                     isFaded,
                     priority);
        }
      }
    }

    try
    {
      // OVERRIDE POINT RENDERING BEHAVOIR IF CUSTOM ICON IS DEFINED
      if (p != null)
      {
        // The overlayer runs last so it draws over the icon and label.
        render_overlayer(o, p, isSelected, map);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

  }

  /**
   * Draws a movement path with the default path opacity.
   *
   * @param d_list
   * @param isSelected
   * @param isShowingDateDetail
   * @param map
   */
  public final void render(List<MovementData> d_list, boolean isSelected, boolean isShowingDateDetail, MapGraphics map)
  {
    render(d_list, isSelected, isShowingDateDetail, map, alpha40);
  }

  /**
   * Draws a movement path ending in an arrow, with optional waypoint and date annotations.
   *
   * @param d_list
   * @param isSelected
   * @param isShowingDateDetail
   * @param map
   * @param pathOpacity
   */
  public final void render(List<MovementData> d_list, boolean isSelected, boolean isShowingDateDetail, MapGraphics map, AlphaComposite pathOpacity)
  {
    // The path is built in longitude/latitude and transformed to pixels once, after culling.
    Path2D path = new Path2D.Double();
    double angle = 0;
    Coordinate prior = null;
    int pointsOnScreen = 0;

    // Entries with no screen point add nothing to the path, the arrow angle or the on-screen
    // count.
    for (MovementData d : d_list)
    {
      Point p = map.getPointForCoordinate(d.location());
      if (p == null)
        continue;

      if (prior == null)
      {
        path.moveTo(d.location().longitude, d.location().latitude);
      }
      else
      {
        path.lineTo(d.location().longitude, d.location().latitude);
        // The angle is taken in coordinate space and is 0 if only one point was plotted.
        angle = Math.atan2(d.location().latitude - prior.latitude, d.location().longitude - prior.longitude);
      }

      // add to count of points that lie on screen
      if (map.getPixelSpaceBounds().contains(p))
        pointsOnScreen++;

      prior = d.location();
    }

    // IF LINE IS ENTIRELY OFFSCREEN THEN WE DO NOT BOTHER RENDERING IT
    if (pointsOnScreen == 0)
    {
      // Returning here also skips waypoint details and the selection marker.
      return;
    }

    path.transform(map.getTransform());

    // DRAW ARROW (not for single point)
    if (d_list.size() > 1)
    {
      Point2D pathEnd = path.getCurrentPoint();
      // Y adds the sine term, matching a latitude axis that points up on screen. Due east gives
      // barb offsets of about 11.4 px back and 3.7 px up or down.
      path.lineTo(pathEnd.getX() - aLen * Math.cos(angle + aAngle), pathEnd.getY() + aLen * Math.sin(angle + aAngle));
      path.lineTo(pathEnd.getX(), pathEnd.getY());
      path.lineTo(pathEnd.getX() - aLen * Math.cos(angle - aAngle), pathEnd.getY() + aLen * Math.sin(angle - aAngle));
      path.lineTo(pathEnd.getX(), pathEnd.getY());
    }

    // PAINT PATH
    map.g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // The composite, stroke and color set here stay on map.g after return.
    map.g.setComposite(pathOpacity);
    map.g.setStroke(stroke);
    map.g.draw(path);

    // SIMPLE WAYPOINTS TODO
    if (isSelected || map.dp.getZoomAsTileZoomLevel() > 17)
    {
      // Waypoint details appear when the path is selected or the tile zoom is above 17.
      map.g.setStroke(stroke1);

      // PATH DRAWING
      PathIterator i = path.getPathIterator(null);
      // The iterator advances once per list entry and reads points in list order. The arrow
      // segments come after them.
      double[] coords = new double[6];

      // PROCESS EACH PATH POINT AND SHOW DETAILS
      boolean isHours = Math.abs(d_list.get(0).getDate().getDayDifference(d_list.get(d_list.size() - 1).getDate())) < 1.0;
      for (MovementData d : d_list)
      {
        i.currentSegment(coords);
        i.next();
        map.g.setColor(Renderer.ANNOTATIONCOLOR);

        if (isSelected)
        {
          map.g.drawRect((int) coords[0] - 1, (int) coords[1] - 1, 1, 1);
        }

        int y_offset = 0;
        if (d.location() instanceof CoordinateAnnotation)
        {
          CoordinateAnnotation a = (CoordinateAnnotation) d.location();

          map.g.setFont(EVENTFONT);
          map.g.setColor(EVENTCOLOR);
          // Text is half transparent so overlapping labels stay readable.
          map.g.setComposite(alpha50); // semitransparent for overlapping
          if ("firing".equals(a.getAnnotationDataAsString()))
          {
            map.g.setColor(EVENTAGGRESSIVECOLOR);
          }
          // The text is roughly centered at 3 px per character, 18 px below the point. "firing"
          // shifts left by 18 px.
          map.g.drawString(a.getAnnotationDataAsString().toUpperCase(), (int) coords[0] - 3 * a.getAnnotationDataAsString().length(), (int) coords[1] + 18);
          map.g.drawRect((int) coords[0] - 1, (int) coords[1] - 1, 1, 1);
          // This offset pushes the date lines below the annotation text.
          y_offset += EVENTFONT.getSize() + 2;
        }

        // INTERMEDIATE PATH ANNOTATIONS
        if (isSelected && isShowingDateDetail)
        {
          // Units are hours when the whole list spans under one day, otherwise days. The value is
          // truncated, so 0.3 days in hours mode gives 7, and gaps under one unit print nothing.
          int dTimeFromNow = (int) (d.getDate().getDayDifference(map.dp.getCalendarDate()) * (isHours ? 24f : 1));

          if (dTimeFromNow != 0)
          {
            int hour = d.getDate().get(Calendar.HOUR_OF_DAY);
            // Any past date, or a future date under 100 days away, prints as month/day. Later
            // dates use the full string.
            String date = isHours ? CalendarDate.fromHourToString(hour) : (dTimeFromNow < 100 ? d.getDate().month() + "/" + d.getDate().day() : d.getDate().toString());
            // For example, -3 prints "3 days ago" and 5 prints "in 5 days".
            String delta = (dTimeFromNow > 0 ? "in " : "") + Math.abs(dTimeFromNow) + (isHours ? " hours" : " days") + (dTimeFromNow > 0 ? "" : " ago");
            map.g.setComposite(alpha75);
            map.g.setColor(ANNOTATIONCOLOR);
            map.g.setFont(DATEFONT);
            map.g.drawString(date, (int) coords[0] - 15, (int) coords[1] + 18 + y_offset);
            map.g.setFont(DATEDELTAFONT);
            map.g.drawString(delta, (int) coords[0] - 15, (int) coords[1] + 28 + y_offset);
          }
        }
      }
    }

    // OYBJECT SELECTED
    if (isSelected && d_list.size() == 1)
    {
      // SHOW THAT A POINT OBJECT IS SELECTED
      Point p = map.getPointForCoordinate(d_list.get(0).location());
      // This point is reached only with pointsOnScreen > 0 and one entry, so p is non-null. The
      // marker is three circles of 25, 11 and 5 px at 15%, 40% and 100%.
      map.g.setPaint(SELECTEDCOLOR);
      map.g.setComposite(alpha15);
      map.g.fillOval(p.x - 12, p.y - 12, 25, 25);
      map.g.setComposite(alpha40);
      map.g.fillOval(p.x - 5, p.y - 5, 11, 11);
      map.g.setComposite(alpha100);
      map.g.fillOval(p.x - 2, p.y - 2, 5, 5);
    }
  }

  /**
   * MOVING counts only while isInMotion is true. STARTING and STOPPING always count.
   */
  private boolean shouldRenderMotionPath(MovementData movementdata) {
    // Objects moving, starting or stopping get a motion path
    return (  (movementdata.isInMotion() && (movementdata.acceleration() == CoordinateVector.MOVING) )
        || (movementdata.acceleration() == CoordinateVector.STARTING)
        || (movementdata.acceleration() == CoordinateVector.STOPPING) );
  }

  /**
   * Null or fewer than two entries gives false. Only the first and last dates are compared.
   */
  private boolean isMultiDayMovement( List<MovementData> movementData ){
    if ((movementData == null) || (movementData.size() < 2)){
      return false;
    }
    CalendarDate date1 = movementData.get(0).date();
    CalendarDate date2 = movementData.get(movementData.size()-1).date();
    return !isSameCalendarDay(date1, date2);
  }

  /**
   * Returns the prior Movement state only if it falls on the same calendar day and is STOPPING.
   * Otherwise it returns null.
   */
  private State priorSameDayStoppingState( RRObject o, CalendarDate date ){
    State currentState = o.stateOn(date);
    StateTimelineNavigator navigator = o.timeline().navigator(currentState, Movement.class);
    State priorState = navigator.getPriorState();
    if ((priorState == null) || !isSameCalendarDay(priorState.date(), date)){
      return null;
    }

    // Only a prior state on the same day that stops the movement counts
    MovementData priorMovementData = priorState.location(MovementData.class);
    if ((priorMovementData != null) && (priorMovementData.acceleration() == CoordinateVector.STOPPING)){
      return priorState;
    }

    return null;
  }

  /**
   * Time of day is ignored, and only the year, month and day fields are compared.
   */
  private boolean isSameCalendarDay( CalendarDate date1, CalendarDate date2 ){
    return (date1.year() == date2.year())
       &&  (date1.month() == date2.month())
       && (date1.day() == date2.day());
  }

  // TODO PLANNED MOVEMENTS
  public final void render(Iterable<Coordinate> c_list, MapGraphics map)
  {
    // Unlike the list version, there is no offscreen culling and no annotations. It uses the color
    // already set on map.g.
    Path2D path = new Path2D.Double();
    double angle = 0;
    int segCount = 0;

    Coordinate prior = null;
    for (Coordinate c : c_list)
    {
      if (prior == null)
      {
        path.moveTo(c.longitude, c.latitude);
      }
      else
      {
        path.lineTo(c.longitude, c.latitude);
        angle = Math.atan2(c.latitude - prior.latitude, c.longitude - prior.longitude);
      }

      prior = c;
      // segCount counts coordinates, so segCount > 1 guarantees getCurrentPoint is non-null.
      segCount++;
    }

    path.transform(map.getTransform());

    // DRAW ARROW (not for single point)
    if (segCount > 1)
    {
      Point2D pathEnd = path.getCurrentPoint();
      path.lineTo(pathEnd.getX() - aLen * Math.cos(angle + aAngle), pathEnd.getY() + aLen * Math.sin(angle + aAngle));
      path.lineTo(pathEnd.getX(), pathEnd.getY());
      path.lineTo(pathEnd.getX() - aLen * Math.cos(angle - aAngle), pathEnd.getY() + aLen * Math.sin(angle - aAngle));
      path.lineTo(pathEnd.getX(), pathEnd.getY());
    }

    // PAINT PATH
    map.g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    map.g.setComposite(alpha40);
    map.g.setStroke(stroke);
    map.g.draw(path);

  }

  /**
   * FIND THE COLOR USED FOR A SPECIFIC OBJECT PATH
   * 
   * @param o
   * @param date
   * @param isSelected
   * @return
   */
  public final Color pathColorFor(RRObject o, CalendarDate date, boolean isSelected)
  {
    // Configuration runs here too, so the path color reflects it even outside render.
    configure(o, date);

    // ----

    if (isSelected)
    {
      // A selected path ignores the configured colors.
      return SELECTEDCOLOR.darker().darker();
    }
    else
    {
      // A null colorForPath draws black.
      return colorForPath == null
                    ? Color.BLACK
                    : colorForPath == AppearanceAssistant.USE_OBJECT_COLOR
                      ? o.color()
                      : colorForPath;
    }
  }

  @Override
  public boolean isVisible(RRObject o, MapGraphics map)
  {
    // Visibility is instead limited inside render by the zoom threshold.
    return true; // ALL OBJECTS ARE VISIBLE AT ALL TIMES
  }

  /**
   * Determines if a click lies within the object's location uncertainty at time of date object
   *
   * @param click
   * @param o
   * @param date
   * @return
   */
  @Override
  public boolean isWithin(Coordinate click, RRObject o, CalendarDate date)
  {
    if (click == null || o == null)
    {
      throw new NullPointerException();
    }

    // GET CENTERPOINT OF OBJECT
    Coordinate location_center = o.stateOn(date).coordinate();

    // IF NO CENTERPOINT THEN GEO OBJECT DID NOT EXIST
    if (location_center == Coordinate.NOWHERE)
    {
      // NOWHERE is compared by identity.
      return false;
    }

    // The click's uncertainty acts as a radius in radians. For example, 0.001 is about 0.057
    // degrees.
    return Projection.Equirectangular.getDistanceAsRadians(location_center, click) <= click.uncertainty;
  }

  @Override
  public double getZoomThreshold()
  {
    return zoomThreshold;
  }

  public void setZoomThreshold(double newValue)
  {
    // Zero, negative values and anything below 1e-11 are rejected.
    if (newValue < 0.00000000001)
    {
      throw new IllegalArgumentException("Zoom threshold must be positive.");
    }
    this.zoomThreshold = newValue;
  }

  /**
   * Returns this so it can be chained after construction.
   */
  public MovementRenderer zoomThreshold(double newValue)
  {
    setZoomThreshold(newValue);
    return this;
  }

  // CONFIGURATION METHODS
  // ----

  /**
   * CAUTION: configure() may be invoked AFTER render()
   *
   * @param o Object to configure
   * @param date Date of data
   */
  protected void configure(RRObject o, CalendarDate date)
  {
  }

  /**
   * OVERRIDE POINT RENDERING BEHAVIOR
   * 
   * RUN BEFORE RENDER FOR GIVEN POINT
   * 
   * @param o
   * @param o_center
   * @param isSelected
   * @param map
   */
  protected void render_underlayer(RRObject o, Point o_center, boolean isSelected, MapGraphics map)
  {
  }

  /**
   * OVERRIDE POINT RENDERING BEHAVIOR
   * 
   * RUN AFTER RENDER FOR GIVEN POINT
   * 
   * @param o
   * @param o_center
   * @param isSelected
   * @param map
   */
  protected void render_overlayer(RRObject o, Point o_center, boolean isSelected, MapGraphics map)
  {
  }
}
