package org.cymetix.model.world.location.relationship;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.manager.object.edit.InMapEditor;

/**
 * The editor for a location.
 */
public class LocationInMapEditor extends javax.swing.JPanel implements InMapEditor {
    /**
     * Whether the marker is fixed. While false, the marker follows the mouse. Once true, it stays
     * at the clicked or loaded point until the next click.
     */
    private boolean isLocationSet = false;
    
    /**
     * The live marker position. While no location is set, mouse moves overwrite it in place.
     */
    private Coordinate coordLocation = new Coordinate();
    /**
     * Only setData replaces this. It is drawn as a small cross so the loaded position stays
     * visible while the marker moves.
     */
    private Coordinate coordOriginal = new Coordinate();
    
    private BufferedImage icon = null;
    
    /**
     * 10% opacity, so the thick yellow ring only tints the map beneath it.
     */
    private final AlphaComposite selectionAlpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f);
    private final BasicStroke selectionStroke = new BasicStroke(8.0f);
    
    /** Creates new form LocationInMapEditor */
    public LocationInMapEditor() {
        initComponents();
        
        this.revalidate();
        this.repaint();
    }

    @Override
    public RRObject getObject() { return object; }
    private RRObject object = null;
    
    @Override
    public void setObject(RRObject object) {
        this.object = object;
        // The object must not be null, because its type is read here. The icon comes from the
        // type, not the subtype.
        this.icon = object.type().icon(); // should be subtype as well? But the icon might have selected, starred or persona cropping (which, if cropped to a Rectangle, would have to be handled here; and should it be cropped to a Rectangle or not)
    }

    @Override
    public DisplayPosition getDisplayPosition() { return dp; }
    @Override
    public void setDisplayPosition(DisplayPosition dp) {
        // Each display position change repaints, so the marker follows panning and zooming.
        this.dp = dp;
        if (dp != null) {
            this.dp_listener = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    repaint();
                }
            };
            this.dp.addChangeListener(this.dp_listener);
        }
    }
    private DisplayPosition dp;
    private ChangeListener dp_listener = null;
    
    @Override public WorldControlLayer getWorldControlLayer() { return worldControlLayer; }
    @Override public void setWorldControlLayer(WorldControlLayer worldControlLayer) {
        this.worldControlLayer = worldControlLayer;
        if (worldControlLayer != null) {
            // Matching the control layer's bounds keeps this panel's centre on the map centre,
            // which the pixel-to-coordinate conversion relies on.
            this.setBounds(worldControlLayer.getBounds());
        }
        this.repaint();
    }
    private WorldControlLayer worldControlLayer;

    private int layer = 50; // allow sketches etc over map
    @Override public void setPreferredLayerDepth(int layer) { this.layer = layer; }
    @Override public int getPreferredLayerDepth() { return layer; }

    // whether this is a modal window that should not allow another modal window,
    // or underlying interaction; if false clicking anywhere else will not switch
    // focus from map (this editor always returns true)
    //TODO get rid of this if icon can always be positioned on the screen (so that user can move icon somewhere else)
    @Override public boolean getShouldBlockObjectSelections() { return true; }
    
    private boolean isActive = true;
    @Override public boolean isActive() { return isActive; }
    @Override public void setActive(boolean active) {
        boolean oldValue = isActive;
        isActive = active;
        // Swing drops property events whose old and new values are equal, so listeners only hear
        // real changes.
        firePropertyChange("ACTIVATION_EVENT", oldValue, isActive);
    }
    
    @Override
    public List<Component> getToolbarTools() {
        // this editor has no additional controls (only map interaction, but this is the map so not additional)
        return null;
    }
    
    private ChangeListener dataChangeListener = null;
    @Override
    public void addDataChangeListener(ChangeListener listener) { this.dataChangeListener = listener; }
    @Override
    public void removeDataChangeListener(ChangeListener listener) { this.dataChangeListener = null; }
    private ChangeEvent event = new ChangeEvent(this); // reusable event; it is assumed dataChangeListener ignore the event object, rather than reading its properties, since it will become corrupt
    private void fireDataChange() {
        if (dataChangeListener == null)
            return;
        dataChangeListener.stateChanged(event);
    }

    @Override
    public synchronized void addCloseListener(PropertyChangeListener listener) {
        addPropertyChangeListener("CLOSE_EVENT", listener);
    }
    @Override
    public synchronized void removeCloseListener(PropertyChangeListener listener) {
        removePropertyChangeListener("CLOSE_EVENT", listener);
    }
    @Override
    public void addActivationListener(PropertyChangeListener listener) {
        this.addPropertyChangeListener("ACTIVATION_EVENT", listener);
    }
    @Override
    public void removeActivationListener(PropertyChangeListener listener) {
        this.removePropertyChangeListener("ACTIVATION_EVENT", listener);
    }
    
    @Override
    public LocationData getData() {
        LocationData ld = new LocationData(object);
        ld.location(coordLocation);
        return ld;
    }
    
    public Coordinate getDataAsCoordinate() {
        return coordLocation;
    }

    @Override
    public void setData(AggregateRelationship territoryData) {
        // Any aggregate that is not TerritoryData fails this cast with a ClassCastException.
        setData((TerritoryData) territoryData);
    }
    
    public void setData(TerritoryData territoryData) {
        // NOWHERE is compared by identity, so only the shared constant counts as no location.
        if (territoryData == null || territoryData.getCenter() == Coordinate.NOWHERE) {
            setData(Coordinate.NOWHERE);
        }
        else {
            setData(territoryData.getCenter());
        }
    }

    public void setData(Coordinate location) {
        // A null or NOWHERE location leaves both coordinates as they were and only unfixes the
        // marker.
        if (location == null || location == Coordinate.NOWHERE) {
            this.isLocationSet = false;
        }
        else {
            if (this.coordLocation != location || 
                    this.coordLocation.latitude != location.latitude ||
                    this.coordLocation.longitude != location.longitude)
                // copy, so later changes to the passed location do not affect this editor
                this.coordLocation = new Coordinate(location);
            // Every valid setData resets the original, so the cross marks the last location given
            // from outside, not the last click.
            this.coordOriginal = new Coordinate(location);
            this.isLocationSet = true;
        }
        this.repaint();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        setOpaque(false);
        setPreferredSize(new java.awt.Dimension(200, 200));
        addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                formMouseClicked(evt);
            }
        });
        addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            public void mouseMoved(java.awt.event.MouseEvent evt) {
                formMouseMoved(evt);
            }
        });
        setLayout(null);
    }

    private void formMouseClicked(java.awt.event.MouseEvent evt) {
        // Pixel offset from the panel centre times zoom, with y negated because screen y grows
        // downward. With zoom 0.001, a click 10 px below centre gives the centre latitude minus
        // 0.01.
        coordLocation.latitude = (evt.getY() - this.getHeight()/2) * (-dp.getZoom()) + dp.getLatitude();
        coordLocation.longitude = (evt.getX() - this.getWidth()/2)  * (dp.getZoom()) + dp.getLongitude();
        
        // Clicks toggle the state. Fixing the marker notifies the data listener, while unfixing it
        // sends no event and lets the marker follow the mouse again.
        if (this.isLocationSet) {
            // undo/revert the selection made with the last click
            this.isLocationSet = false;
        }
        else {
            this.isLocationSet = true;
            this.fireDataChange();
        }
        
        this.repaint();
    }

    private void formMouseMoved(java.awt.event.MouseEvent evt) {
        // Only an unfixed marker tracks the mouse, so a fixed location survives mouse movement.
        if (!this.isLocationSet) {
            coordLocation.latitude = (evt.getY() - this.getHeight()/2) * (-dp.getZoom()) + dp.getLatitude();
            coordLocation.longitude = (evt.getX() - this.getWidth()/2)  * (dp.getZoom()) + dp.getLongitude();
        }
        
        this.repaint();
    }
    
    @Override
    protected void paintComponent(Graphics g) {
        // Painting needs a display position, because dp is dereferenced unconditionally.
        MapGraphics map = new MapGraphics(dp, (Graphics2D) g, getBounds(), null, null)
                .setOrigin(dp.getLocation());
        
        Point p = map.getPointForCoordinate(coordLocation);
        Point p_orig = map.getPointForCoordinate(coordOriginal);
        
        Graphics2D g2d = (Graphics2D) g.create();
        
        // highlight border
        g2d.setPaint(Color.YELLOW);
        g2d.setStroke(selectionStroke);
        g2d.setComposite(selectionAlpha);
        // An 80×70 oval centred on the marker: its box starts 40 px left of and 35 px above p.
        g2d.drawOval(p.x -40, p.y -35, 80, 70);
        
        // Each drawing group gets its own copy of the graphics, so stroke and composite changes
        // stay out of the next group and out of g.
        g2d.dispose();
        g2d = (Graphics2D) g.create();
        
        // original venue location
        g2d.setPaint(Color.BLACK);
        g2d.setStroke(Renderer.WIREFRAMESTROKE);
        g2d.setComposite(Renderer.alpha80);
        g2d.drawLine(p_orig.x -5, p_orig.y, p_orig.x +5, p_orig.y);
        g2d.drawLine(p_orig.x, p_orig.y -5, p_orig.x, p_orig.y +5);
        
        g2d.dispose();
        
        // icon at location
        if (this.icon != null && this.isLocationSet)
            g.drawImage(this.icon, p.x - this.icon.getWidth()/2, p.y - this.icon.getHeight()/2, null);
        
        // text
        g.setColor(Color.WHITE);
        
        if (this.isLocationSet)
            g.drawString("Click to relocate.", p.x -50, p.y -40);
        else
            g.drawString("Click to place.", p.x -35, p.y -40);
        
        g.setColor(Color.BLACK);
        
        // Radians shown as degrees rounded to five decimals. For example, 0.5 rad prints as
        // 28.64789lat.
        g.drawString(Math.round(Math.toDegrees(coordLocation.latitude) * 100000.0)/100000.0 + "lat", p.x -40, p.y + 25);
        g.drawString(Math.round(Math.toDegrees(coordLocation.longitude)* 100000.0)/100000.0 + "lon", p.x -40, p.y + 38);
        
        g.setColor(Color.WHITE);
    }
    
}
