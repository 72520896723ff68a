/*
 * Provides a transparent overlay that lets the user pick one map coordinate. Mouse movement
 * updates a tracked pointer position that paintComponent draws as a faint yellow ring. The first
 * left click, once a display position is set, is converted through MapGraphics into a Coordinate
 * and reported as COORDINATE_SELECTED_EVENT, followed by CLOSE_EVENT. Escape or the toolbar Cancel
 * button reports only CLOSE_EVENT. The selectionComplete flag makes selection and cancel share one
 * outcome, so at most one of them takes effect.
 */
package org.cymetix.manager.object.edit;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.util.ToolButtonAction;
import org.cymetix.manager.util.ToolIcon;

/**
 * An InMapEditor that allows selecting a {@link Coordinate} on the map of its
 * {@link org.cymetix.manager.display.DisplayPosition}.
 */
public class CoordinateSelectionInMapEditor extends JPanel implements InMapEditor<AggregateRelationship> {

    /**
     * Event which is fired when a coordinate has been selected (to listen to this, use {@link #addCoordinateSelectionListener(PropertyChangeListener)}).
     * When this event occurs, the {@link java.beans.PropertyChangeEvent#getNewValue()} will be the new selected {@link Coordinate} and {@link java.beans.PropertyChangeEvent#getOldValue()} will be null.
     */
    public static final String COORDINATE_SELECTED_EVENT = "COORDINATE_SELECTED_EVENT";

    // The pointer location is relative to this panel: (0, 0) is the top-left corner of this panel.

    private RRObject object;

    /**
     * Mutated in place by updatePointerLocation rather than replaced.
     */
    private final Point pointerLocation = new Point();
    /**
     * Source-over at 10% opacity keeps the ring faint over the map.
     */
    private final AlphaComposite selectionAlpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f);
    private final BasicStroke selectionStroke = new BasicStroke(8);
    private final List<Component> toolbarTools;

    private DisplayPosition displayPosition;
    private WorldControlLayer worldControlLayer;

    /**
     * False until the first move or drag and reset on exit, so the ring appears only while the
     * pointer is over the panel.
     */
    private boolean pointerLocationKnown = false;
    /**
     * Set by the first successful selection or cancel; afterwards both methods return at once.
     */
    private boolean selectionComplete = false;	// Only one coordinate is captured.

    public CoordinateSelectionInMapEditor() {

        super();

        setOpaque(false);
        // Focusable so the focus request in setWorldControlLayer can take effect.
        setFocusable(true);
        setLayout(null);

        addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent event) {
                // Other mouse buttons are ignored for selection.
                if(SwingUtilities.isLeftMouseButton(event))
                    selectCoordinate(event.getX(), event.getY());
            }
            @Override public void mouseExited(MouseEvent event) {
                // Hiding the ring needs a repaint, since paintComponent then draws nothing.
                pointerLocationKnown = false;
                repaint();
            }
        });

        addMouseMotionListener(new MouseMotionAdapter() {

            @Override public void mouseMoved(MouseEvent event) {
                updatePointerLocation(event.getX(), event.getY());
            }

            @Override public void mouseDragged(MouseEvent event) {
                updatePointerLocation(event.getX(), event.getY());
            }
        });

        // WHEN_IN_FOCUSED_WINDOW lets Escape reach this binding while any component in the window
        // has focus, not only this panel.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        getActionMap().put("cancel", new AbstractAction() {
                @Override public void actionPerformed(ActionEvent event) {
                    CoordinateSelectionInMapEditor.this.cancel();
                }});

        // The toolbar button and Escape both end in cancel, so they share its one-shot rule.
        final ToolButtonAction cancel = new ToolButtonAction("Cancel", new ToolIcon("017.png", 24)) {
            @Override public void actionPerformed(ActionEvent event) {
                CoordinateSelectionInMapEditor.this.cancel();
            }};

        // Built once; getToolbarTools returns these same component instances on every call.
        toolbarTools = List.of(new JLabel("Select a location on the map   ", new ToolIcon("069.png", 16), SwingConstants.LEADING),
        new JButton(cancel));
    }

    // Private methods //////////////////////////////////

    private void updatePointerLocation(int x, int y) {
        pointerLocation.setLocation(x, y);
        pointerLocationKnown = true;
        repaint();
    }

    private void selectCoordinate(int x, int y) {
        // Without a display position the click is ignored and the latch stays clear, so a later
        // click can still select.
        if(selectionComplete || null == displayPosition)
            return;

        // Set before any event fires, so a listener that calls cancel or triggers another click
        // finds the editor already finished.
        selectionComplete = true;

        // Save the selected coordinate and inform the enclosing editor to shut this coordinate selection editor.

        final Point relativeToMapCenter = new Point(
                x - getWidth() / 2, y - getHeight() / 2);

        // The offset from centre is mapped to the coordinate. For example, on an 800x600 panel a
        // click at (500, 250) becomes (100, -50).
        final Coordinate selectedCoordinate = MapGraphics.getCoordinateForPoint(displayPosition, relativeToMapCenter);

        // With a null old value the change is always fired, even if the coordinate were null.
        firePropertyChange(COORDINATE_SELECTED_EVENT, null, selectedCoordinate);
        // Fired after the coordinate event, so listeners have the value before close handling
        // runs; false to true guarantees it fires.
        firePropertyChange("CLOSE_EVENT", false, true);
    }

    // Public methods ///////////////////////////////////

    public void cancel() {

        // Once a coordinate is selected, cancel does nothing, so a second CLOSE_EVENT is never
        // sent.
        if(selectionComplete)
            return;

        selectionComplete = true;

        firePropertyChange("CLOSE_EVENT", false, true);
    }

    /**
     * Listen to this if you want to collect the coordinate once it has been selected. The selected
     *   {@link Coordinate} is passed as the event's new value.
     */
    public void addCoordinateSelectionListener(PropertyChangeListener listener) {
        addPropertyChangeListener(COORDINATE_SELECTED_EVENT, listener);
    }

    public void removeCoordinateSelectionListener(PropertyChangeListener listener) {
        removePropertyChangeListener(COORDINATE_SELECTED_EVENT, listener);
    }

    // Rendering methods ////////////////////////////////

    @Override protected void paintComponent(Graphics graphics) {

        // The panel is not opaque, so skipping drawing leaves the map below fully visible.
        if(!pointerLocationKnown)
            return;

        // A copy is drawn on so the paint, stroke and composite changes do not leak into later
        // painting; it is disposed afterwards.
        final Graphics2D graphics2D = (Graphics2D)graphics.create();
        graphics2D.setPaint(Color.YELLOW);
        graphics2D.setStroke(selectionStroke);
        graphics2D.setComposite(selectionAlpha);

        // The 80x70 ellipse is centred on the pointer. For example, a pointer at (100, 100) gives
        // a bounding box from (60, 65) to (140, 135).
        graphics2D.drawOval(pointerLocation.x - 40, pointerLocation.y - 35, 80, 70);

        graphics2D.dispose();
    }

    // InMapEditor implementation ///////////////////////

    @Override public List<Component> getToolbarTools() {
        return toolbarTools;
    }
    @Override public AggregateRelationship getData() {
        // This editor holds no relationship data, so callers must not use getData or setData.
        throw new UnsupportedOperationException(getClass()+" does not edit relationship data.");
    }
    @Override public void setData(AggregateRelationship data) {
        throw new UnsupportedOperationException(getClass()+" does not edit relationship data.");
    }
    @Override public void addDataChangeListener(ChangeListener listener) {
        // This class does not apply any data edits, so there's no information to report to listeners.
    }
    @Override public void removeDataChangeListener(ChangeListener listener) {
        // This class does not apply any data edits, so there's no information to report to listeners.
    }
    @Override public RRObject getObject() {
        return object;
    }
    @Override public void setObject(RRObject object) {
        this.object = object;
    }

    @Override public DisplayPosition getDisplayPosition() {
        return displayPosition;
    }
    @Override public void setDisplayPosition(DisplayPosition displayPosition) {
        this.displayPosition = displayPosition;
    }

    @Override public WorldControlLayer getWorldControlLayer() {
        return worldControlLayer;
    }
    @Override public void setWorldControlLayer(WorldControlLayer worldControlLayer) {

        this.worldControlLayer = worldControlLayer;

        if(null != worldControlLayer) {

            // Make the editor visible over the whole display portion of the JLayredPane.
            setBounds(worldControlLayer.getBounds());
            // The focus request is queued to run after the current event handling finishes.
            SwingUtilities.invokeLater(() -> requestFocusInWindow());
        }

        // Repaints whether or not a layer was given.
        repaint();
    }

    /**
     * Only stored and returned; nothing in this class reads it for placement.
     */
    private int preferredLayerDepth = 49;

    @Override public void setPreferredLayerDepth(int preferredLayerDepth) {
        this.preferredLayerDepth = preferredLayerDepth;
    }
    @Override public int getPreferredLayerDepth() {
        return preferredLayerDepth;
    }

    @Override
    public boolean getShouldBlockObjectSelections() {
        return true;
    }

    private boolean active = true;

    @Override public boolean isActive() {
        return active;
    }
    @Override public void setActive(boolean active) {
        final boolean oldValue = this.active;
        this.active = active;
        // As a boolean change, this fires only when the value actually differs.
        firePropertyChange("ACTIVATION_EVENT", oldValue, active);
    }

    @Override public void addCloseListener(PropertyChangeListener listener) {
        addPropertyChangeListener("CLOSE_EVENT", listener);
    }
    @Override public void removeCloseListener(PropertyChangeListener listener) {
        removePropertyChangeListener("CLOSE_EVENT", listener);
    }

    @Override public void addActivationListener(PropertyChangeListener listener) {
        addPropertyChangeListener("ACTIVATION_EVENT", listener);
    }
    @Override public void removeActivationListener(PropertyChangeListener listener) {
        removePropertyChangeListener("ACTIVATION_EVENT", listener);
    }

}
