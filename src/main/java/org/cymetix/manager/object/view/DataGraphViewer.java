package org.cymetix.manager.object.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Fidelity;
import org.cymetix.api.data.view.DataGraph;
import org.cymetix.manager.object.view.list.FactoidFidelityRenderer;
import org.cymetix.manager.util.SelectionListener;
import org.cymetix.manager.util.TimelineRenderer;

/**
 * Draws a simple line graph of a DataGraph in two dimensions.
 * The X coordinate is time.
 * The Y coordinate is the metric being graphed.
 */
public class DataGraphViewer extends JComponent implements RRDataViewer<DataGraph> {

  private DataGraph data = null;
  
  
  public DataGraphViewer() {
    
    /* Set sane defaults */
    
    drawXAxis = true;
    drawYAxis = true;
    
    // Starts as an empty, non-null string, like setTitle does for null.
    title = "";
    formatXAxisAsYears = true;
    
    // Field initializers run before this body, so both colors are already set here.
    factoidStar.highFidelityColor = color_points;
    factoidStar.lowFidelityColor = color_lines;
  }
  
  
  
  @Override
  public void paint(Graphics g) {
    // Draws on a copy so antialiasing, stroke and color changes do not leak into the caller's
    // Graphics; the copy is released by dispose below.
    Graphics2D g2d = (Graphics2D) g.create();
    
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    drawAxes(g2d);
    drawData(g2d);
    
    g2d.dispose();
  }
  
  private void drawAxes(Graphics2D g) {
    g.setColor( Color.DARK_GRAY );
    g.setFont( font );
    
    if (drawYAxis) {
      g.drawLine(axesInset, axesInset, axesInset, getHeight()-axesInset); //inner side
      g.drawLine(getWidth()-axesInset, getHeight()-axesInset, getWidth()-axesInset, getHeight()-axesInset + tickLen); //inner bottom
      g.drawLine(axesInset, getHeight()-axesInset, axesInset, getHeight()-axesInset + tickLen); //outer bottom
    
      // Labels start at x = 0 with their baseline 2 px above each axis line, inside the 20 px
      // inset margin.
      g.drawString( getYMaximumAsString(), 0, axesInset - 2);
      g.drawString( getYMinimumAsString(), 0, getHeight()-axesInset - 2 );
    }
    
    if (drawXAxis) {
      g.drawLine(axesInset, getHeight()-axesInset, getWidth()-axesInset, getHeight()-axesInset); //inner bottom
      g.drawLine(axesInset, axesInset, axesInset-tickLen, axesInset); //inner left
      g.drawLine(axesInset, getHeight()-axesInset, axesInset-tickLen, getHeight()-axesInset); //outer left
      
      g.drawString( getXMaximumAsString(), getWidth()-axesInset-40, getHeight()-axesInset + 16 );
      g.drawString( getXMinimumAsString(),  4, getHeight()-axesInset + 16 );
    }
    
    // Draw title (if any)
    
    if (title != null && isShowingTitle()) {
      // Centers the title assuming about 8 px per character. A 10-character title in a 400 px wide
      // component starts at x = 160.
      g.drawString( title, getWidth()/2 - title.length()*8/2, 12 );
    }
  }
  
  private void drawData(Graphics2D g) {
    
    if (data == null) {
      return;
    }
    
    
    
    // Draw lines
    
    long x_last = -50000000000L;
    int y_last = -5000;
    
    g.setStroke( new BasicStroke( 4.0f ) );
    
    for (DataGraph.Point p : data) {
      // Maps a year linearly into the plot area. With width 440, inset 20, range 1900 to 2000,
      // year 1950 gives 20 + 0.5 * 400 = 220.
      int x = 0 + axesInset + (int)( ((p.year-XMinimum) / (XMaximum - XMinimum)) * (getWidth() - axesInset*2));
      
      // Undefined points get a red cross on the X axis and leave x_last unchanged, so the line
      // joins the valid points on either side.
      if ( p.fidelity == null || Double.isNaN(p.value) ) {
        // Draw a fidelity-less (undefined) data point
        
        g.setColor( Color.RED );
        g.drawLine( x-2, getHeight()-axesInset-2, x+2, getHeight()-axesInset+2);
        g.drawLine( x+2, getHeight()-axesInset-2,  x-2, getHeight()-axesInset+2 );
        continue;
      }
      
      g.setColor(color_lines);
      
      // Screen Y grows downward, so values are subtracted from the bottom edge. With height 220,
      // inset 20, range 0 to 100, value 25 gives 200 - 50 = 150.
      int y = getHeight()-axesInset - (int)( ((p.value-YMinimum) / (YMaximum - YMinimum)) * (getHeight() - axesInset*2));
      
      // The sentinel lies outside int range, so no real x can match it; only the first valid point
      // skips the connecting line.
      if (x_last != -50000000000L) {
        g.drawLine( x, y, (int)x_last, y_last );
      }
      
      x_last = x;
      y_last = y;
    }
    
    // Draw points
    
    g.setStroke( new BasicStroke( 3.0f ) );
    g.setColor( color_points );
    
    for (DataGraph.Point p : data) {
      int x = 0 + axesInset + (int)( ((p.year-XMinimum) / (XMaximum - XMinimum)) * (getWidth() - axesInset*2));
      
      // Filled point
      if (p.fidelity != null && p.fidelity == Fidelity.FULLY_INTERPOLATED) {
        int y = getHeight()-axesInset - (int)( ((p.value-YMinimum) / (YMaximum - YMinimum)) * (getHeight() - axesInset*2));
        
        factoidStar.draw(p.fidelity, g, x, y);
      }
    }
    
    // Draw non-filled points (stand out more)
    
    for (DataGraph.Point p : data) {
      int x = 0 + axesInset + (int)( ((p.year-XMinimum) / (XMaximum - XMinimum)) * (getWidth() - axesInset*2));
      
      if (p.fidelity != null && p.fidelity != Fidelity.FULLY_INTERPOLATED) {
        int y = getHeight()-axesInset - (int)( ((p.value-YMinimum) / (YMaximum - YMinimum)) * (getHeight() - axesInset*2));
        
        factoidStar.draw(p.fidelity, g, x, y);
      }
    }
    
    g.setStroke( new BasicStroke( 1.0f ) );
    g.setColor( color_markedDate );
    
    // Draw marked date
    if (markedDate != null) {
      int x = 0 + axesInset + (int)( ((markedDate.getYear()-XMinimum) / (XMaximum - XMinimum)) * (getWidth() - axesInset*2));
      
      // The line is drawn only strictly inside the plot area; dates on or beyond either bound draw
      // nothing.
      if (x > axesInset && x < getWidth()-axesInset) {
        g.drawLine( x, axesInset, x, getHeight()-axesInset);
      }
    }
  }
  
  
  @Override
  public void setData(DataGraph dataview) {
    this.data = dataview;
    
    // Every call resets title, labels and both ranges. A range set earlier by
    // useTimelineRendererForXAxis is overwritten, so call that afterwards.
    setTitle( data.getName() );
    
    setXLabel( "Year" );
    setXMinimum( data.getEarliestYear() );
    setXMaximum( data.getLatestYear() );
    
    setYLabel( data.getUnits() );
    setYMinimum( data.getMinValue() );
    setYMaximum( data.getMaxValue() );
    
    // If all data has the same value, show the range from zero up to the next step at or above that value (just for display's sake)
    if (data.getMinValue() == data.getMaxValue()) {
      
      double value = data.getMinValue();
      double max = value;
      
      // A value above the last step keeps max equal to the value, so the range becomes 0 to value.
      double[] test = { 10.0, 50.0, 100.0, 500.0, 1000.0, 10000.0, 100000.0, 1000000.0, 1000000000.0, 1000000000000.0, };
      
      // Take the lowest value that's greater than or equal to the value
      for (double testValue : test) {
        if (value <= testValue) {
          max = testValue;
          break;
        }
      }
      
      setYMinimum(0);
      setYMaximum(max);
      
    }
  }
  
  @Override
  public DataGraph getData() {
    return this.data;
  } 


  /**
   * Match the X by using a TimelineRenderer to control it.
   */
  public void useTimelineRendererForXAxis(TimelineRenderer renderer) {
    // The X range follows the renderer's years, and the X axis line and its labels are no longer
    // drawn.
    setXMinimum( renderer.getYearMin() );
    setXMaximum( renderer.getYearMax() );
    
    drawXAxis = false;
  }
  
  
  
  
  
  
  
  /* Map bounds/drawing options */
  
  private int axesInset = 20;
  private int tickLen = 5;
  
  private boolean drawXAxis;
  private boolean drawYAxis;
  
  private double XMinimum;
  private double XMaximum;
  private double YMinimum;
  private double YMaximum;
  
  private boolean formatXAxisAsYears;

  /* Text */
  
  private final Font font = new Font("Helvetica Neue", Font.BOLD, 12);
  
  private String title;
  private boolean showTitle = true;
  private String XLabel;
  private String YLabel;
  
  /* Drawing items */
  
  private final FactoidFidelityRenderer factoidStar = new FactoidFidelityRenderer();
  private final Color color_lines = new Color( 90, 90, 90 );
  private final Color color_points = new Color( 0, 50, 150 );
  
  private final Color color_markedDate = new Color( 240, 240, 180 );
  
  
  
  
  
  /**
   * 
   * @return The minimum X value (not the axis label).
   */
  public double getXMinimum() {
    return XMinimum;
  }
  
  
  /**
   * 
   * @return A String of the minimum X value.
   */
  public String getXMinimumAsString() {
    double value = XMinimum;
    
    if (formatXAxisAsYears) {
      // Fractions are truncated toward zero and negative years take the BC suffix, so -25000 gives
      // "25000BC" and 0 gives "0AD".
      return Integer.toString((int)Math.abs(value) ) + (value >= 0 ? "AD" : "BC");
    }
    
    // Otherwise, suffix based on order of magnitude
    
    if (value > 900000000) {
      // Rounds to one decimal place, so 1234567890 gives "1.2B" and 2500000 gives "2.5M". Negative
      // values fall through to the plain number.
      return Math.round(value/1000000000.0 * 10.0) / 10.0 + "B";
  
    } else if (value > 900000) {
      return Math.round(value/1000000.0 * 10.0) / 10.0 + "M";
      
    }
    
    return "" + value;
  }
  
  
  /**
   * Set the minimum value for the X axis (usually used to determine the beginning point in time).
   */
  public void setXMinimum(double XMinimum) {
    this.XMinimum = XMinimum;
  }
  
  
  /**
   * 
   * @return The maximum X value (not the axis label).
   */
  public double getXMaximum() {
    return XMaximum;
  }
  
  
  /**
   * 
   * @return A String of the maximum X value.
   */
  public String getXMaximumAsString() {
    double value = XMaximum;
    
    if (formatXAxisAsYears) {
      return Integer.toString((int)Math.abs(value) ) + (value >= 0 ? "AD" : "BC");
    }
    
    // Otherwise, suffix based on order of magnitude
    
    if (value > 900000000) {
      return Math.round(value/1000000000.0 * 10.0) / 10.0 + "B";
  
    } else if (value > 900000) {
      return Math.round(value/1000000.0 * 10.0) / 10.0 + "M";
      
    }
    
    return "" + value;
  }
  
  
  /**
   * Set the maximum value for the X axis (usually used to determine the latest point in time).
   */
  public void setXMaximum(double XMaximum) {
    this.XMaximum = XMaximum;
  }
  
  
  /**
   * @return The minimum value for the Y axis (not a label).
   */
  public double getYMinimum() {
    return YMinimum;
  }

  
  /**
   * 
   * @return A String of the minimum Y value.
   */
  public String getYMinimumAsString() {
    double value = YMinimum;
    
    // NaN or magnitudes beyond 1e50 give an empty label.
    if (Double.isNaN(value) || value > 1e50 || value < -1e50) {
      return "";
    }
    
    // Near-zero values are shown as "0" instead of something like "1.0E-9".
    if (Math.abs(value) < 1e-7) {
      return "0";
    }
    
    if (value > 900000000 || value < -900000000) {
      return Math.round(value/1000000000.0 * 10.0) / 10.0 + "B";
    }
    
    if (value > 900000 || value < -900000) {
      return Math.round(value/1000000.0 * 10.0) / 10.0 + "M";
    }
    
    if (value > 100000) {
      return "" + Math.round(value);
    }
    
    // Rounds to two decimals, so 3.14159 gives "3.14".
    return "" + (Math.round(value * 100.0) / 100.0);
  }
  
  
  /**
   * Set the minimum value for the Y axis (usually used to determine the smallest value of data to draw).
   */
  public void setYMinimum(double YMinimum) {
    this.YMinimum = YMinimum;
  }
  
  
  /**
   * @return The maximum value for the Y axis (not a label).
   */
  public double getYMaximum() {
    return YMaximum;
  }
  
  
  /**
   * 
   * @return A String of the maximum Y value.
   */
  public String getYMaximumAsString() {
    double value = YMaximum;
    
    if (Double.isNaN(value) || value > 1e50 || value < -1e50) {
      return "";
    }
    
    if (value > 900000000) {
      return Math.round(value/1000000000.0 * 10.0) / 10.0 + "B";
  
    } else if (value > 900000) {
      return Math.round(value/1000000.0 * 10.0) / 10.0 + "M";
      
    } else if (value > 100000) {
      return "" + Math.round(value);
    }
    
    return "" + (Math.round(value * 100.0) / 100.0);
  }
  
  
  /**
   * Set the maximum value for the Y axis (usually used to determine the largest value of data to draw).
   */
  public void setYMaximum(double YMaximum) {
    this.YMaximum = YMaximum;
  }
  
  
  
  
  
  
  /**
   * Whether to attempt to format the X axis labels (if known to be a point in time) 
   * in terms of a year and an AD/BC designation.
   * For example, 25000BC.
   */
  public void setXAxisFormatAsYears(boolean format) {
    this.formatXAxisAsYears = format;
  }
  
  
  /**
   * Get the set title (if any). Does not take into account whether it is being displayed (ex. {@link #isShowingTitle()}.
   */
  public String getTitle() {
    return title;
  }
  
  
  /**
   * Set the title. A null title is stored as an empty string.
   */
  public void setTitle(String title) {
    this.title = title == null ? "" : title;
  }
  
  
  /**
   * Whether the input title should be displayed.
   */
  public boolean isShowingTitle() {
    return showTitle;
  }
  
  
  /**
   * Whether the input title should be displayed.
   */
  public void setShowingTitle(boolean showTitle) {
    this.showTitle = showTitle;
  }
  
  
  /**
   * Get the X axis label.
   */
  public String getXLabel() {
    return XLabel;
  }
  
  
  /**
   * Set the X axis label. Does not apply a default value.
   */
  public void setXLabel(String xLabel) {
    XLabel = xLabel;
  }
  
  
  /**
   * Get the Y axis label.
   */
  public String getYLabel() {
    return YLabel;
  }
  
  
  /**
   * Set the Y axis label. Does not apply a default value.
   */
  public void setYLabel(String yLabel) {
    YLabel = yLabel;
  }
  
  
  
  
  
  
  
  
  
  
  
  /* User interaction */

  
  private SelectionListener selectionListener = null;
  
  
  @Override
  public void addSelectionListener(SelectionListener listener) {
    // Only one listener is kept; a later add replaces the earlier one.
    selectionListener = listener;
  }


  @Override
  public void removeSelectionListener(SelectionListener listener) {
    selectionListener = null;
  }
  
  
  
  
  
  /* Marked date */
  
  private CalendarDate markedDate = null;

  @Override
  public void setMarkDate(CalendarDate date) {
    this.markedDate = date;
  }
}
