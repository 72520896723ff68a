/*
 * Shows a Diagram's 3D pattern inside a grey Swing panel. setData stores the diagram, and each
 * paintComponent call renders its pattern at the map origin through a MapGraphics. That
 * MapGraphics is built from the application frame's current display position and this panel's
 * bounds. When that zoom exceeds a fixed threshold, a hint text is also drawn.
 */
package org.cymetix.manager.object.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;

import javax.swing.JPanel;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.view.Diagram;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.Pattern3DRenderer;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.manager.util.SelectionListener;

/**
 *
 * Shows the 3D pattern of a given diagram data view item.
 *
 */
public class DiagramViewer extends JPanel implements RRDataViewer<Diagram> {

  public DiagramViewer() {
    initComponents();
  }

  private void initComponents() {
    setBackground(new java.awt.Color(229, 229, 229));
    setLayout(new java.awt.BorderLayout());
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    // Any exception during rendering is printed and swallowed, so it never escapes the paint call;
    // the background painted above stays visible.
    try {

      // Nothing beyond the background is drawn until setData supplies a diagram whose pattern is
      // non-null.
      if (this.data != null && this.data.getPattern3D() != null) {

        // Draw the 3D pattern at the origin of the map
        MapGraphics map = new MapGraphics( ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition(), (Graphics2D)g, this.getBounds() );
        Pattern3DRenderer.render( new Point(0,0), data.getPattern3D(), false, Renderer.RenderedStyle.NORMAL, ExternalConditions.GENERAL, map);
        
        // Too far out for the structure to be rendered
        if (map.getDisplayPosition().getZoom() > 5.235987755982989e-07) {
          // This check runs after rendering, so the hint text is painted on top of whatever the
          // renderer drew.
          Graphics2D g2d = (Graphics2D) g;
          g2d.setColor( Color.LIGHT_GRAY );
          g2d.drawString( "ZOOM IN TO SEE STRUCTURE", 40, getHeight()/2 - 16 );
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  
  
  
  
  
  
  
  Diagram data = null;
  
  @Override
  public void setData(Diagram dataview) {
    // Only stores the reference; the new diagram appears on the panel's next paint.
    this.data = dataview;
  }

  @Override
  public Diagram getData() {
    return data;
  }




  /* Marked date */

  private CalendarDate markedDate = null;

  @Override
  public void setMarkDate(CalendarDate date) {
    this.markedDate = date;
  }


  /* User interaction */


  private SelectionListener selectionListener = null;

  @Override
  public void addSelectionListener(SelectionListener listener) {
    // Holds a single listener, so each call replaces the previous one.
    selectionListener = listener;
  }

  @Override
  public void removeSelectionListener(SelectionListener listener) {
    // Clears the slot whichever listener is passed.
    selectionListener = null;
  }
}
