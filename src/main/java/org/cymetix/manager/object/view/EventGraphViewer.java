/*
 * Draws one or more event timelines as a stacked diagram in Swing, with a date axis along the
 * bottom edge and each object's row one zoom-scaled step above the last. Each dataset is drawn in
 * three passes, in this order: shaded relationship regions, then zigzag event lines with star
 * icons, then object lifespan lines with their icon, name and jump-link icon. The mouse wheel and
 * two right-aligned buttons scale the zoom and repaint. A click is hit-tested by recomputing the
 * same row layout as drawData, and a hit on a link icon notifies jumpListener. getXForYear maps
 * years to pixels using yearMin and yearMax, which useTimelineRendererForXAxis can replace.
 */
package org.cymetix.manager.object.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.event.RREventTimeline;
import org.cymetix.api.event.RREventTimeline.FeynmanEventLine;
import org.cymetix.api.event.RREventTimeline.FeynmanObjectLine;
import org.cymetix.api.event.RREventTimeline.FeynmanRelationshipRegion;
import org.cymetix.api.object.StateTimeline;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.object.view.list.FactoidFidelityRenderer;
import org.cymetix.manager.util.TimelineRenderer;

public class EventGraphViewer extends JComponent
{

  // TIMELINE ///////////////////////////////////////////////////////////////

  private int yearMin = CalendarDate.FIRSTDATE.getYear();
  /**
   * Must differ from yearMin, because getXForYear divides by yearMax - yearMin.
   */
  private int yearMax = CalendarDate.LASTDATE.getYear();
  /**
   * Left and right margin in pixels for the axis, and the x at which object icons and names start.
   */
  private int axesInset = 20;
  /**
   * Scales only the vertical spacing between object rows (50 * zoom pixels); the year-to-x mapping
   * ignores it.
   */
  private float zoom = 1.0f;
  /**
   * Recounted on every paint, so it reflects the most recent drawData pass.
   */
  private int eventCount = 0;
  
  
  // GRAPHICS ///////////////////////////////////////////////////////////////

  private Font font = new Font("Dialog", Font.PLAIN, 10);
  private FactoidFidelityRenderer factoidStar = new FactoidFidelityRenderer();
  private Color color_objectLines = new Color(120, 120, 120);
  private Color color_events = new Color(90, 120, 230);
  private Color color_relationships = new Color(190, 190, 190);
  private BasicStroke stroke_events = new BasicStroke(2);
  private BasicStroke stroke_objectLines = new BasicStroke(1);
  /**
   * The four icons are loaded once, when the viewer is constructed.
   */
  private BufferedImage factoidStaricon = Source.getIcon("/org/cymetix/manager/palette/iconset1/factoid_graph.png");
  private BufferedImage linkicon = Source.getIcon("/org/cymetix/manager/palette/iconset1/arrow_jump.png");
  private BufferedImage zoominicon = Source.getIcon("/org/cymetix/manager/palette/iconset1/zoom_in.png");
  private BufferedImage zoomouticon = Source.getIcon("/org/cymetix/manager/palette/iconset1/zoom_out.png");
  
  
  // CONSTRUCTION ///////////////////////////////////////////////////////////
  
  public EventGraphViewer()
  {
    addMouseWheelListener(new MouseWheelListener()
    {
      public void mouseWheelMoved(MouseWheelEvent e)
      {
        // Each wheel notch changes zoom by 10%, compounding: from 1.0, a rotation of 2 gives 1.2
        // and a rotation of -1 gives 0.9.
        zoom = zoom * (1 + .1f * e.getWheelRotation());
        repaint();
      }
    });
    
    addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        // Repeats drawData's row layout so the hit boxes line up with the drawn link icons; change
        // both together.
        int y_axis = getHeight();                 // Base of timeline's Y, the 'date axis'
        int y_obj = y_axis;                       // Tracks the vertical position for objects
        // Truncated to int, so zoom 1.0 gives 50 px and zoom 1.23 gives 61 px.
        int y_obj_step = (int)(50 * zoom);            // The vertical distance between objects on the timeline
        
        for (RREventTimeline data : dataSets)
        {
          // Each dataset is drawn from the date axis upwards
          y_obj = y_axis;
          
          for (FeynmanObjectLine line : data)
          {
            // The first object sits one full step above the axis, not on it.
            y_obj -= y_obj_step;
            
            if (line.objectname != null)
            {
              // Assumes a 24 px type icon, while drawData uses the icon's actual width, so the hit
              // box matches the drawn link icon only for 24 px icons.
              int typeicon_width = 24;
              // Measures with a new FontRenderContext (antialiased, no fractional metrics) instead
              // of the painting Graphics' context.
              int text_width = (int)font.getStringBounds(line.objectname.toString(), new FontRenderContext(null, true, false)).getWidth();
              // With an inset of 20 and a 60 px name, the link icon starts at 20 + 24 + 60 + 8 =
              // 112.
              int linkx = axesInset + typeicon_width + text_width + 8;
              int linky = y_obj - linkicon.getHeight();
              
              // Strict comparisons, so clicks exactly on the icon's edge pixels do not count.
              if (e.getX() > linkx && e.getX() < linkx + linkicon.getWidth() &&
                  e.getY() > linky && e.getY() < linky + linkicon.getHeight())
              {
                // The action command carries the object's reference spelling; with no listener
                // set, the click is ignored.
                if (jumpListener != null)
                  jumpListener.actionPerformed(new ActionEvent(this, 0, line.objectname.getReferenceSpelling()));
              }
            }
          }
        }
      }
    });
    
    JButton jZoomInButton = new JButton();
    jZoomInButton.setIcon(new ImageIcon(zoominicon));
    jZoomInButton.setBorderPainted(false);
    jZoomInButton.setContentAreaFilled(false);
    jZoomInButton.setPreferredSize(new Dimension(20, 20));
    jZoomInButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        zoom *= 1.2f;
        repaint();
      }
    });
    
    JButton jZoomOutButton = new JButton();
    jZoomOutButton.setIcon(new ImageIcon(zoomouticon));
    jZoomOutButton.setBorderPainted(false);
    jZoomOutButton.setContentAreaFilled(false);
    jZoomOutButton.setPreferredSize(new Dimension(20, 20));
    jZoomOutButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent evt)
      {
        zoom *= .8f;
        repaint();
      }
    });
        
    // Places the zoom buttons in the top-right corner with 5 px gaps; they are painted by
    // paintComponents after the diagram.
    setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
    add(jZoomInButton);
    add(jZoomOutButton);
  }
  
  
  // INTERFACE //////////////////////////////////////////////////////////////
  
  public int getEventCount()
  {
    // Stays 0 until the first paint.
    return this.eventCount;
  }
  
  
  // RENDERING //////////////////////////////////////////////////////////////
  
  public void paint(Graphics g)
  {
    Graphics2D g2d = (Graphics2D)g;
    
    drawData(g2d);
    
    // Paints the child zoom buttons after the diagram, so they stay on top of it.
    super.paintComponents(g);
  }
  
  /**
   * Draws the Feynman diagram
   */
  private void drawData(Graphics2D g)
  {
    g.setFont(font);
    
    int y_axis = getHeight();                 // Base of timeline's Y, the 'date axis'
    int y_obj = y_axis;                       // Tracks the vertical position for objects
    int y_obj_step = (int)(50 * zoom);            // The vertical distance between objects on the timeline
    // Reset here so that the count covers only the events drawn in this pass.
    eventCount = 0;
        
    // Graphics setup
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setStroke(new BasicStroke(3));
    
    // Date Axis Line
    g.setColor(Color.BLACK);
    // Runs from axesInset to getWidth() - axesInset, the full span that getXForYear maps
    // yearMin..yearMax onto.
    g.drawLine(getXForYear(yearMin), y_axis, getXForYear(yearMax), y_axis);
    
    // The pass order sets the layering: regions go underneath, events over them, and object lines
    // and labels on top.
    for (RREventTimeline data : dataSets)
    {
      // Relationships
      g.setStroke(stroke_objectLines);
      y_obj = y_axis;
        
      // Draw relationship regions
      for (FeynmanObjectLine line : data)
      {
        y_obj -= y_obj_step;
        
        for (FeynmanRelationshipRegion rregion : line.relationships)
        {
          int x = getXForYear(rregion.yearStart);
          int w = getXForYear(rregion.yearEnd) - x;
          
          g.setColor(color_relationships);
          // Fills from the object's row down to one pixel above the date axis.
          g.fillRect(x, y_obj, w, y_axis - y_obj - 1);
          g.setColor(color_relationships.darker());
          
          try{
            // The label sits at the vertical midpoint of the region; any exception while resolving
            // the class name falls back to a generic label.
            g.drawString(rregion.relationship.getClass().getSimpleName(), getXForYear(rregion.yearStart), (y_obj + y_axis) / 2);
          }catch (Exception e){ g.drawString("Relationship", getXForYear(rregion.yearStart), (y_obj + y_axis) / 2); }
        }
      }
      
      
      // Events
      g.setStroke(stroke_events);
      y_obj = y_axis;
      
      // Draw event lines
      for (FeynmanObjectLine line : data)
      {
        y_obj -= y_obj_step;
        
        for (FeynmanEventLine eline : line.events)
        {
          // An event counts as the object's own factoid when the event's first object has this
          // line's name; this choice moves the star to the axis and shortens the zigzag.
          boolean isOwnFactoid = eline.event.getObject1().name().equals(line.objectname);
          int x = getXForYear(eline.year);
          int x_zigzag = 1;
          
          g.setColor(color_events);
          // Draws 5 px tall segments that swing ±3 px. An own factoid runs from the row to 15 px
          // above the axis; for y_obj 450 and y_axis 500 the segment tops are 450..485, giving 8
          // segments. Other events start 4 px below the row and run down to the axis.
          for (int y_zigzag = y_obj + (isOwnFactoid ? 0 : 4); y_zigzag <= y_axis - (isOwnFactoid ? 15 : 0); y_zigzag += 5)
          {
            g.drawLine(x - 3*x_zigzag, y_zigzag, x + 3*x_zigzag, y_zigzag + 5);
            x_zigzag *= -1;
          }

          try{
            String t = "Event";
            if (eline.event.getName() == null)
              t = eline.event.getClass().getSimpleName();
            else
              t = eline.event.getName().getReferenceSpelling();
            int tw = (int)font.getStringBounds(t, g.getFontRenderContext()).getWidth();
            // Flips the label to the left of the line when x + tw reaches the width. With width
            // 800, x 760 and tw 50, tx = 760 - 50 - 6 = 704.
            int tx = x + tw < getWidth() ? x + 6 : x - tw - 6;
            g.drawString(t, tx, y_obj + 18);
          }catch (Exception e){ g.drawString("Event", x + 6, y_obj + 18); }

          // Event points
          if (isOwnFactoid)
            g.drawImage(factoidStaricon, x - factoidStaricon.getWidth() / 2 - 1, y_axis - factoidStaricon.getHeight() / 2 - 5, this);
          else
            g.drawImage(factoidStaricon, x - factoidStaricon.getWidth() / 2 - 1, y_obj - factoidStaricon.getHeight() / 2, this);
          
          eventCount++;
        }
      }
      
      
      g.setStroke(stroke_objectLines);
      y_obj = y_axis;
      
      // Draw object lines
      for (FeynmanObjectLine line : data)
      {
        y_obj -= y_obj_step;
            
        // The row step was already taken, so an unresolved line still keeps its slot and the rows
        // above keep their positions.
        if (line == null || line.objectname == null)
        {
          g.drawString("Unknown", axesInset, y_obj - 2);
          continue;
        }
        
        try{
          // The solid span covers the real-data years. When the outer earliest or latest dates
          // exist, extra segments join them to that span. Any failure is printed and skipped, and
          // the label below is still drawn.
          StateTimeline timeline = line.objectname.getObject().timeline();
          
          g.setColor(color_objectLines);
          g.drawLine(
              getXForYear(timeline.getEarliestDateOfRealData().getYear()), y_obj,
              getXForYear(timeline.getLatestDateOfRealData().getYear()), y_obj);

          if (timeline.getEarliestDate() != null)
            g.drawLine(
                getXForYear(timeline.getEarliestDate().getYear()), y_obj,
                getXForYear(timeline.getEarliestDateOfRealData().getYear()), y_obj);

          if (timeline.getLatestDate() != null)
            g.drawLine(
                getXForYear(timeline.getLatestDate().getYear()), y_obj,
                getXForYear(timeline.getLatestDateOfRealData().getYear()), y_obj);
        }catch (Exception e){ e.printStackTrace(); }
        
        // Draw object type icon, name and jump link icon
        try{
          int tw = (int)font.getStringBounds(line.objectname.toString(), g.getFontRenderContext()).getWidth();
          
          // The link icon serves as the type icon when the name does not resolve to an object.
          BufferedImage typeicon = linkicon;
          if (line.objectname.getObject() != null)
            typeicon = line.objectname.getObject().type().icon();

          // The icon's bottom sits 4 px below the row line, level with the name's baseline area.
          g.drawImage(typeicon, axesInset, y_obj - typeicon.getHeight() + 4, this);
          g.drawString(line.objectname.toString(), axesInset + typeicon.getWidth() + 2, y_obj - 2);
          // This x must stay equal to linkx in mouseClicked, or clicks will miss the icon.
          g.drawImage(linkicon, axesInset + typeicon.getWidth() + tw + 8, y_obj - linkicon.getHeight(), this);
        }catch (Exception e){ g.drawString("Unknown", axesInset, y_obj - 2); }
      }
    }
  }
  
  
  // DATA ///////////////////////////////////////////////////////////////////
  
  private ArrayList<RREventTimeline> dataSets = new ArrayList<RREventTimeline>();
  
  /**
   * Adds a new RREventTimeline dataset to be rendered by this viewer
   */
  public void addDataSet(RREventTimeline data)
  {
    // Duplicates are allowed and would be drawn twice. Nothing repaints here; the change shows on
    // the next paint.
    dataSets.add(data);
  }
  
  /**
   * Sets only one RREventTimeline dataset to be rendered by this viewer
   */
  public void setDataSet(RREventTimeline data)
  {
    dataSets.clear();
    dataSets.add(data);
  }
  
  /**
   * Removes an RREventTimeline dataset from being rendered by this viewer
   */
  public void removeDataSet(RREventTimeline data)
  {
    // ArrayList.remove drops only the first equal entry.
    dataSets.remove(data);
  }
  
  /**
   * Clears all RREventTimeline datasets from being rendered by this viewer
   */
  public void clearDataSets()
  {
    dataSets.clear();
  }
  
  
  // JUMP LIST //////////////////////////////////////////////////////////////
  
  private ActionListener jumpListener = null;
  
  public void addJumpListener(ActionListener listener)
  {
    // Replaces any earlier listener, since only one is kept despite the name.
    this.jumpListener = listener;
  }
  
  
  // RANGE //////////////////////////////////////////////////////////////////
  
  public void useTimelineRendererForXAxis(TimelineRenderer renderer)
  {
    // Only the year range is copied; the viewer does not repaint itself.
    this.yearMin = renderer.getYearMin();
    this.yearMax = renderer.getYearMax();
  }
  
  
  // INTERNAL HELPERS ///////////////////////////////////////////////////////
  
  /**
   * Returns the x location of the given year on the timeline
   */
  private int getXForYear(int year)
  {
    // Integer arithmetic: with width 840, inset 20, years 1900..2000 and year 1950, the x is 20 +
    // (800 * 50) / 100 = 420. Years outside the range land outside the insets.
    return axesInset + ((getWidth() - 2 * axesInset)*(year - yearMin)) / (yearMax - yearMin);
  }
}
