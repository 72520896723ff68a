/*
 * Lets the user place one map position for the edited object on a transparent overlay that covers
 * the world control layer. While no position is set, the icon follows the mouse. A click fixes it,
 * writes the coordinate into the LocationData and notifies the single data listener, and a second
 * click frees it again. Pixel and coordinate forms are kept in step: the mouse handlers convert
 * pixels to coordinates using the DisplayPosition's center and zoom, and matchIconLocationToData
 * converts back whenever the data, the display position or the layer bounds change. setObject must
 * run before anything is painted, since it supplies the icon.
 */
package org.cymetix.model.organization.military.event;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.object.edit.InMapEditor;
import org.cymetix.model.world.location.relationship.LocationData;

public class BattleInMapEditor extends JPanel implements InMapEditor {

  public BattleInMapEditor() {
    initComponents();
    this.revalidate();
    this.repaint();
  }//end constructor

  //======================================
  //
  //      GUI COMPONENTS
  //
  //======================================

  private void initComponents() {
    this.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
    // Not opaque, so the map beneath shows through; the preferred size only matters until
    // setWorldControlLayer copies the layer's bounds.
    this.setOpaque(false);
    this.setPreferredSize(new Dimension(200, 200));
    this.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent evt) {
        formMouseClicked(evt);
      }
    });
    this.addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseMoved(MouseEvent evt) {
        formMouseMoved(evt);
      }
    });

    // Null layout: the panel holds no child components and draws everything itself in
    // paintComponent.
    this.setLayout(null);
  }//end initComponents

  private void formMouseClicked(MouseEvent evt) {
    pixelLocation.x = evt.getX();
    pixelLocation.y = evt.getY();//flow to set coord

    // The panel center maps to the display position, each pixel spans zoom units, and y is negated
    // so moving up raises latitude; for example height 200, y 50, zoom 0.001 and center latitude
    // 0.5 give (50 - 100) * -0.001 + 0.5 = 0.55.
    coordLocation.latitude = (pixelLocation.y - this.getHeight() / 2) * -dp.getZoom() + dp.getLatitude();
    coordLocation.longitude = (pixelLocation.x - this.getWidth() / 2) * dp.getZoom() + dp.getLongitude();

    // A click on a set location frees the icon to follow the mouse again and does not write to
    // locationData; a click on a free icon fixes it at the point just computed, stores it and
    // fires the data change.
    if (isLocationSet) {//clear
      isLocationSet = false;
    } else {//set
      isLocationSet = true;
      locationData.location(coordLocation);
      fireDataChange();
    }//end if

    repaint();
  }//end formMouseClicked

  private void formMouseMoved(MouseEvent evt) {
    // Only a free icon follows the pointer; once it is set, mouse moves still repaint but leave
    // both the pixel and the coordinate position untouched.
    if (!isLocationSet) {
      pixelLocation.x = evt.getX();
      pixelLocation.y = evt.getY();//flow to set coord

      coordLocation.latitude = (pixelLocation.y - this.getHeight() / 2) * -dp.getZoom() + dp.getLatitude();
      coordLocation.longitude = (pixelLocation.x - this.getWidth() / 2) * dp.getZoom() + dp.getLongitude();
    }

    repaint();
  }//end formMouseMoved

  @Override
  protected void paintComponent(Graphics g) {
    // The icon stays null until setObject has run, so until then nothing is drawn, not even the
    // caption.
    if (icon == null) {//did not set an object type
      return;
    }

    int iconX = pixelLocation.x - icon.getWidth() / 2;
    // The selection ring is drawn on a copy of the graphics so its thick stroke and 20% alpha do
    // not carry over to the icon and text drawn on g afterwards.
    Graphics2D g2d = (Graphics2D) g.create();
    g2d.setPaint(Color.YELLOW);
    g2d.setStroke(selectionStroke);
    g2d.setComposite(selectionAlpha);
    // The ring is 80 by 70 pixels, centered on the pixel position.
    g2d.drawOval(pixelLocation.x - 40, pixelLocation.y - 35, 80, 70);
    g2d.dispose();//clean
    // The icon is centered horizontally on the point, with its bottom edge just below it.
    g.drawImage(icon, iconX, pixelLocation.y - icon.getHeight() + 5, null);//5 to be on spot

    g.setColor(Color.WHITE);
    if (isLocationSet) {
      g.drawString("Click to relocate.", iconX - 25, pixelLocation.y - 40);
    } else {
      g.drawString("Click to place.", iconX - 25, pixelLocation.y - 40);
    }//end if

    g.setColor(Color.BLACK);
    // Coordinates are kept in radians and shown in degrees rounded to five decimals; a longitude
    // of 0.55 becomes 31.51267873..., which times 100000 rounds to 3151268 and displays as
    // 31.51268.
    g.drawString((Math.round(Math.toDegrees(coordLocation.longitude) * 100000d) / 100000d) + "lon", iconX - 25, pixelLocation.y + 25);
    g.drawString((Math.round(Math.toDegrees(coordLocation.latitude) * 100000d) / 100000d) + "lat", iconX - 25, pixelLocation.y + 38);
  }//end paintComponent

  //======================================
  //
  //      STATE ACCESS
  //
  //======================================

  private boolean isLocationSet = false;
  /**
   * Screen position of the icon, relative to this panel; updated by the mouse handlers and by
   * matchIconLocationToData.
   */
  private Point pixelLocation = new Point();
  /**
   * Position being edited; replaced by setData and changed in place by the mouse handlers.
   */
  private Coordinate coordLocation = new Coordinate();

  private BufferedImage icon = null;
  private AlphaComposite selectionAlpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f);//makes it transparent
  private BasicStroke selectionStroke = new BasicStroke(8f);

  private RRObject object = null;

  @Override
  public RRObject getObject() {
    return object;
  }

  @Override
  public void setObject(RRObject object) {
    this.object = object;
    // The icon comes from the object's type.
    icon = object.type().icon();
  }//end setObject

  private DisplayPosition dp;
  private ChangeListener dp_listener = null;

  @Override
  public DisplayPosition getDisplayPosition() {
    return dp;
  }

  @Override
  public void setDisplayPosition(DisplayPosition dp) {
    // Each non-null position gets a new listener that reprojects the stored coordinate onto the
    // screen whenever the view pans or zooms.
    this.dp = dp;
    if (dp != null) {
      dp_listener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          matchIconLocationToData();
        }
      };//end

      this.dp.addChangeListener(dp_listener);
    }//end if
  }//end setDisplayPosition

  private WorldControlLayer worldControlLayer;

  @Override
  public WorldControlLayer getWorldControlLayer() {
    return worldControlLayer;
  }

  @Override
  public void setWorldControlLayer(WorldControlLayer worldControlLayer) {
    this.worldControlLayer = worldControlLayer;
    //bind to bounds
    if (worldControlLayer != null) {
      // Taking the layer's bounds makes this panel's center the same as the view's center, which
      // both coordinate mappings rely on.
      this.setBounds(worldControlLayer.getBounds());

      matchIconLocationToData();
    }//end if
    this.repaint();
  }//end setWorldControlLayer

  @Override
  public List<Component> getToolbarTools() {
    return null;
  }

  /**
   * Preferred stacking depth reported to the host; 50 unless changed.
   */
  private int layer = 50;//medium height

  @Override
  public void setPreferredLayerDepth(int layer) {
    this.layer = layer;
  }//end setPreferredLayerDepth

  @Override
  public int getPreferredLayerDepth() {
    return layer;
  }//end getPreferredLayerDepth

  @Override
  public boolean getShouldBlockObjectSelections() {
    // Always asks the host to block object selections while this editor is in use.
    return true;
  }

  private boolean isActive = true;

  @Override
  public boolean isActive() {
    return isActive;
  }

  @Override
  public void setActive(boolean active) {
    boolean oldValue = isActive;

    this.isActive = active;

    // Fired under the property name that addActivationListener registers for; no event goes out if
    // the value did not change.
    this.firePropertyChange("ACTIVATION_EVENT", oldValue, isActive);
  }//end setActive

  private ChangeListener dataChangeListener = null;

  @Override
  public void addDataChangeListener(ChangeListener listener) {
    // A single listener slot: adding replaces any earlier listener, and removing clears the slot
    // whatever listener is passed.
    dataChangeListener = listener;
  }//end addDataChangeListener

  @Override
  public void removeDataChangeListener(ChangeListener listener) {
    dataChangeListener = null;
  }//end removeDataChangeListener

  /**
   * One event instance, with this panel as source, is reused for every notification.
   */
  private ChangeEvent event = new ChangeEvent(this);

  private void fireDataChange() {
    if (dataChangeListener == null) {
      return;
    }//end if

    dataChangeListener.stateChanged(event);
  }//end fireDataChange

  @Override
  public synchronized void addCloseListener(PropertyChangeListener listener) {
    // Close and activation listeners share the component's property change support and are kept
    // apart by property name.
    addPropertyChangeListener("CLOSE_EVENT", listener);
  }//end addCloseListener

  @Override
  public synchronized void removeCloseListener(PropertyChangeListener listener) {
    removePropertyChangeListener("CLOSE_EVENT", listener);
  }//end removeCloseListener

  @Override
  public void addActivationListener(PropertyChangeListener listener) {
    addPropertyChangeListener("ACTIVATION_EVENT", listener);
  }//end addActivationListener

  @Override
  public void removeActivationListener(PropertyChangeListener listener) {
    removePropertyChangeListener("ACTIVATION_EVENT", listener);
  }//end removeActivationListener

  private LocationData locationData = null;

  @Override
  public LocationData getData() {
    return locationData;
  }

  @Override
  public void setData(AggregateRelationship locationData) {
    // Any AggregateRelationship that is not a LocationData makes this cast throw
    // ClassCastException.
    setData((LocationData) locationData);
  }//end setData

  /**
   * Sets the edited location data and moves the icon to its location, if it has one.
   *
   * @param locationData
   */
  public void setData(LocationData locationData) {
    this.locationData = locationData;

    // With no data, no location, or NOWHERE (compared by reference), the current position and set
    // flag stay as they were, so a free icon keeps following the mouse.
    if ((locationData != null)
            && (locationData.location() != null)
            && (locationData.location() != Coordinate.NOWHERE)) {
      this.coordLocation = locationData.location();
      this.isLocationSet = true;

      matchIconLocationToData();
    }//end if
  }//end setData

  /**
   * Moves the icon to the given location, or marks the location as unset if there is none.
   *
   * @param location
   */
  public void setData(Coordinate location) {
    if ((location != null)
            && (location != Coordinate.NOWHERE)) {
      // A copy is made unless the caller passed the very object already held, so later mouse edits
      // change only this editor's copy.
      if ((this.coordLocation != location)
              || (this.coordLocation.latitude != location.latitude)
              || (this.coordLocation.longitude != location.longitude)) {
        this.coordLocation = new Coordinate(location);
      }//end if

      this.isLocationSet = true;
      matchIconLocationToData();
    } else {
      // A null or NOWHERE location frees the icon but keeps its last coordinate and pixel position
      // until the mouse moves.
      this.isLocationSet = false;
    }//end if/else
  }//end setData

  private void matchIconLocationToData() {
    //position icon on screen surface
    if ((dp != null)
            && (coordLocation != null)
            && coordLocation != Coordinate.NOWHERE) {
      // Inverse of the mouse mapping: with zoom 0.001, center latitude 0.5, height 200 and
      // latitude 0.55, y becomes 0.05 / -0.001 + 100 = 50; the cast truncates toward zero. Without
      // a display position nothing moves, but the panel still repaints.
      pixelLocation.x = (int) ((coordLocation.longitude - dp.getLongitude()) / dp.getZoom()) + this.getWidth() / 2;
      pixelLocation.y = (int) ((coordLocation.latitude - dp.getLatitude()) / -dp.getZoom()) + this.getHeight() / 2;
    }//end if

    this.repaint();
  }//end matchIconLocationToData

}//end class BattleInMapEditor
