/*
 * Turns nearby world objects that pass the type, zoom and visibility filters into checkbox
 * buttons, placed at each object's map position on a transparent overlay panel, and keeps a list
 * of the objects picked with them. Most setters call matchButtonsToVisibleObjects, which removes
 * every child component and rebuilds up to 500 buttons. A change listener on the display position
 * runs the same rebuild whenever the map moves. The selectedObjects list outlives each rebuild,
 * decides which new buttons start checked, and is reported to selection listeners through
 * ItemEvents. paintComponent draws the selected objects, draft objects, optionally every matching
 * object, a zone circle and the drag rectangle. No buttons appear until both a display position
 * and a world control layer are set.
 */
package org.cymetix.manager.object.edit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.ItemSelectable;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.Path;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.ObjectDistanceComparator;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.world.DraftObject;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControl;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.Pattern3DRenderer;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.model.world.route.relationship.RouteData;
import org.cymetix.model.world.route.relationship.RouteRenderer;
import org.cymetix.model.world.route.relationship.StreetMapRenderer;

/**
 * An InMapEditor which does not edit data itself but acts as a map layer that
 * shows a selection button for each visible object matching the filters.
 * Selections, draft objects and zone markers are drawn on top of the map, and
 * selection changes are reported to registered selection listeners.
 * If "object" is null then this will allow selection from scratch.
 */
public class FactoidMultiInMapEditor extends JPanel implements WorldControl, InMapEditor {
    /**
     * Creates a multi-select handler without any previous object.
     */
    public FactoidMultiInMapEditor() {
        // No allowed-type list is set here, so every type not disallowed passes. The rebuild
        // returns at once while no display position or layer has been set yet.
        initComponents();
        matchButtonsToVisibleObjects();
        revalidate();
        repaint();
    }

    /**
     * Creates a multi-select handler for objects of the same type as the given object.
     * @param object the object tied to this editor
     */
    public FactoidMultiInMapEditor(RRObject object) {
        initComponents();
        setObject(object);
        // The filter is limited to the tied object's type. A null object throws a
        // NullPointerException here.
        addAllowedTypeToFilter(object.type());
        matchButtonsToVisibleObjects();
        revalidate();
        repaint();
    }

    /**
     * Creates a multi-select handler for objects of the same type as the given object, with the given objects already selected.
     */
    public FactoidMultiInMapEditor(RRObject object, List<RRObject> initialSelections) {
        initComponents();
        setObject(object);
        addAllowedTypeToFilter(object.type());
        setMultiSelectAllowed(true);
        // Initial selections are copied in without notifying selection listeners. The rebuild that
        // follows makes their buttons start checked.
        selectedObjects.addAll(initialSelections);
        matchButtonsToVisibleObjects();
        revalidate();
        repaint();
    }

    private void initComponents() {
        setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        // Not opaque, so the map under this layer shows through wherever nothing is drawn.
        setOpaque(false);
        setPreferredSize(new Dimension(200, 200));
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                formMouseDragged(e);
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                formMousePressed(e);
            }
            @Override
            public void mouseReleased(MouseEvent e) {
                formMouseReleased(e);
            }
        });
        // With a null layout, buttons keep the size set in their constructor and the position from
        // syncLocation. A layout manager would move them off their map points.
        setLayout(null);
    }

    private void formMousePressed(MouseEvent evt) {
        // The same guard is repeated in the drag and release handlers. A drag therefore needs a
        // listener, multi-select and visible buttons, and dragOrigin is set before it is read.
        if (listeners.isEmpty() || !isMultiSelectAllowed || !showButtons) return;
        dragOrigin = evt.getPoint();
        dragSelection = new Rectangle2D.Float(evt.getX(), evt.getY(), 0, 0);
        repaint();
    }

    private void formMouseDragged(MouseEvent evt) {
        if (listeners.isEmpty() || !isMultiSelectAllowed || !showButtons) return;
        float x_prior = (float)dragOrigin.x;
        float y_prior = (float)dragOrigin.y;
        // The rectangle spans from the press point to the cursor in any direction. For
        // example, a press at (100,100) and a drag to (160,130) gives a 60x30 rectangle.
        dragSelection = new Rectangle2D.Float(Math.min(x_prior, evt.getX()), Math.min(y_prior, evt.getY()), Math.abs(evt.getX() - x_prior), Math.abs(evt.getY() - y_prior));
        repaint();
    }

    private void formMouseReleased(MouseEvent evt) {
        if (listeners.isEmpty() || !isMultiSelectAllowed || !showButtons) return;
        // Each button whose bounds touch the rectangle is checked, which fires its item listener
        // and adds its object to the selection.
        selectAllButtonsWithinRectangle(dragSelection);
        dragSelection = null;
        repaint();
    }

	/**
	 * Shared by the zone circle and the drag rectangle.
	 */
	Stroke  zoneStroke = new BasicStroke(5.0f);
    Color   zoneColor = Color.blue.darker();

    RouteRenderer routeRenderer = new RouteRenderer();
    Pattern3DRenderer p3dRenderer = new Pattern3DRenderer();

    /**
     * A null value means no drag is under way; paintComponent draws the rectangle only while it is
     * set.
     */
    Rectangle2D.Float dragSelection = null;
    Point dragOrigin = null;

	@Override
	protected void paintComponent(Graphics g) {
        // Every renderer below draws through this wrapper, which carries the display position and
        // the panel bounds.
        MapGraphics map = new MapGraphics(dp, (Graphics2D)g, getBounds());

        //draw selected objects (in this view)
        for (RRObject o : selectedObjects) {
            if (o.type().renderer() instanceof StreetMapRenderer) continue; //street maps are not drawn here
            if (o.existsOn(getDisplayPosition().getCalendarDate()) == false) continue; //don't show objects which have no state at the date
            // Each render has its own try, so a failing renderer prints its trace and the other
            // objects still draw.
            try { o.type().renderer().render(o, true, map); } catch (Exception e) { e.printStackTrace(); }
        }

        //draw draft objects
        for (DraftObject o : draftObjects) {
            try {
                // Path locations draw as routes. Coordinate locations draw as translucent 3D
                // patterns, and only when a structure is present.
                if (o.location instanceof Path r) routeRenderer.render(r, true, map);
                if (o.location instanceof Coordinate && o.structure.isPresent()) {
                    p3dRenderer.render((Coordinate)o.location, o.structure.get(), true, Renderer.RenderedStyle.TRANSLUCENT, ExternalConditions.GENERAL, map);
                }
            } catch (Exception e) { e.printStackTrace(); }
        }

        //draw objects not directly tied to any specific selection
        if (showObjects) {
            // The existence-check date falls back to the display date when none is set.
            CalendarDate viewdate = existdate == null ? dp.getCalendarDate() : existdate;
            // The third value is half the panel width, using integer division, times the zoom. For
            // example, a width of 800 at zoom 0.01 gives 4.0.
            Coordinate   center = new Coordinate(dp.getLocation().latitude, dp.getLocation().longitude, (float)((getBounds().width / 2) * dp.getZoom()));
            
            Directory.getCurrentWorld().objects(dp.getCalendarDate())
                .filter(o -> isMatchToAllCriteria(o, center, viewdate))
                .filter(o -> o.type().renderer() instanceof StreetMapRenderer == false) //street maps are not drawn here
                .forEach(o -> {
                    try {
                        // The override replaces every object's own renderer in this pass only;
                        // selected objects above still use their own renderer.
                        Renderer r = rendererOverride == null ? o.type().renderer() : rendererOverride;
                        r.render(o, false, map);
                    } catch (Exception ex) { ex.printStackTrace(); }
                });
        }

        //draw zone marker circle
        if (zoneMarkerCenter != null) {
            Stroke oldStroke = map.g.getStroke();
            Composite oldComposite = map.g.getComposite();
            Point  p = map.getPointForCoordinate(zoneMarkerCenter);
            // The radius in map units is divided by the zoom to get pixels. For example, 0.05 at
            // zoom 0.001 gives 50, so the oval's box is 100 by 100 around the centre point.
            int    r = (int)(zoneMarkerRadius / map.dp.getZoom());
            map.g.setColor(zoneColor);
            map.g.setStroke(zoneStroke);
            map.g.setComposite(Renderer.alpha20);
            map.g.drawOval(p.x - r, p.y - r, r*2, r*2);
            // Stroke and composite are put back so later painting is unaffected; the colour is
            // left as set.
            map.g.setStroke(oldStroke);
            map.g.setComposite(oldComposite);
        }

        //draw current drag selection rectangle in screen coordinates
        if (dragSelection != null) {
            // The rectangle is already in panel pixels, so it is drawn straight on g without map
            // conversion.
            Graphics2D g2d = (Graphics2D)g;
            Stroke oldStroke = g2d.getStroke();
            Composite oldComposite = g2d.getComposite();
            g2d.setColor(zoneColor);
            g2d.setStroke(zoneStroke);
            g2d.setComposite(Renderer.alpha20);
            g2d.draw(dragSelection);
            g2d.setStroke(oldStroke);
            g2d.setComposite(oldComposite);
        }

        // The panel is not opaque, so this call does not fill the background over the drawing
        // above.
        super.paintComponent(g);
	}

    private boolean showButtons       = true;
    public boolean isShowButtons() { return showButtons; }
    /**
     * Turning buttons off removes them all at the rebuild and also stops drag selection.
     */
    public void setShowButtons(boolean showButtons) {
        this.showButtons = showButtons;
        matchButtonsToVisibleObjects();
        repaint();
    }

    private boolean showObjects       = false;
    public boolean isShowObjects() { return showObjects; }
    public void setShowObjects(boolean showObjects) {
        // This only changes painting, yet the buttons are rebuilt as well.
        this.showObjects = showObjects;
        matchButtonsToVisibleObjects();
        repaint();
    }

    private boolean isDisabledIfAlreadyExists = true;

    /**
     * [setting] Should buttons be disabled for those mapped to an object which
     * already has state on the selected date?
     */
    public boolean isButtonDisabledIfObjectAlreadyExists() {
        return isDisabledIfAlreadyExists;
    }

    public void setButtonDisabledIfObjectAlreadyExists(boolean isDisabledIfAlreadyExists) {
        // When on, buttons for objects that exist on the check date are disabled, so they can't be
        // toggled.
        this.isDisabledIfAlreadyExists = isDisabledIfAlreadyExists;
        matchButtonsToVisibleObjects();
        repaint();
    }

    private boolean isMultiSelectAllowed = true;
    public boolean isMultiSelectAllowed() { return isMultiSelectAllowed; }
    /**
     * A constructor calls this, and being final it can't be overridden. When off, each rebuild
     * puts the buttons in one ButtonGroup, so only one can be checked.
     */
    public final void setMultiSelectAllowed(boolean isMultiSelectAllowed) {
        this.isMultiSelectAllowed = isMultiSelectAllowed;
        matchButtonsToVisibleObjects();
        repaint();
    }

    private boolean showObjectNameInTooltip = false;
    public boolean isShowObjectNameInTooltip() { return showObjectNameInTooltip; }
    public void setShowObjectNameInTooltip(boolean showObjectNameInTooltip) {
        this.showObjectNameInTooltip = showObjectNameInTooltip;
        matchButtonsToVisibleObjects();
        repaint();
    }

    private boolean showObjectExistenceInTooltip = true;
    public boolean isShowObjectExistenceInTooltip() { return showObjectExistenceInTooltip; }
    public void setShowObjectExistenceInTooltip(boolean showObjectExistenceInTooltip) {
        this.showObjectExistenceInTooltip = showObjectExistenceInTooltip;
        matchButtonsToVisibleObjects();
        repaint();
    }

    private CalendarDate existdate = null;

    /**
     * Date used to query whether an object already exists; if null the
     * display date is used.
     */
    public CalendarDate getExistanceCheckDate() {
        return existdate;
    }

    public void setExistanceCheckDate(CalendarDate date) {
        // The button enabled state and tooltips depend on this date, so the buttons are rebuilt.
        existdate = date;
        matchButtonsToVisibleObjects();
        repaint();
    }

    private Renderer rendererOverride = null;
    public Renderer getRendererOverride() { return rendererOverride; }
    public void setRendererOverride(Renderer rendererOverride) {
        // Only painting uses the override, so there is no rebuild.
        this.rendererOverride = rendererOverride;
        repaint();
    }

    /**
     * Object tied to this InMapEditor; it is never offered for selection itself.
     */
    private RRObject object = null;

    /**
     * A null list means every type is allowed. Adding an empty list makes it non-null and empty,
     * which then rejects every type.
     */
    private ArrayList<RRObjectType> allowedTypes = null;
    
    public final void addAllowedTypeToFilter(RRObjectType t) {
        if (allowedTypes == null) allowedTypes = new ArrayList<>();
        allowedTypes.add(t);
        matchButtonsToVisibleObjects();
        repaint();
    }

    public void addAllowedTypesToFilter(List<RRObjectType> list) {
        if (allowedTypes == null) allowedTypes = new ArrayList<>();
        allowedTypes.addAll(list);
        matchButtonsToVisibleObjects();
        repaint();
    }

    public void addAllowedTypesToFilter(RRObjectType... t) {
        if (allowedTypes == null) allowedTypes = new ArrayList<>();
        allowedTypes.addAll(Arrays.asList(t));
        matchButtonsToVisibleObjects();
        repaint();
    }

    private ArrayList<RRObjectType> disallowedTypes = null;

    /**
     * Disallowed types win over allowed ones in isTypeAllowedByFilter.
     */
    public void addDisallowedTypeToFilter(RRObjectType t) {
        if (disallowedTypes == null) disallowedTypes = new ArrayList<>();
        disallowedTypes.add(t);
        matchButtonsToVisibleObjects();
        repaint();
    }

    public void addDisallowedTypesToFilter(RRObjectType... t) {
        if (disallowedTypes == null) disallowedTypes = new ArrayList<>();
        disallowedTypes.addAll(Arrays.asList(t));
        matchButtonsToVisibleObjects();
        repaint();
    }

    public boolean isTypeAllowedByFilter(RRObjectType t) {
        // A type in both lists is rejected because this check comes first.
        if (disallowedTypes != null && disallowedTypes.contains(t)) return false;
        if (allowedTypes == null) return true;
        return allowedTypes.contains(t);
    }

    public void clearTypeFilter() {
        // Only the allowed list is reset; any disallowed types still apply.
        allowedTypes = null;
        matchButtonsToVisibleObjects();
        repaint();
    }

    private void matchButtonsToVisibleObjects() {
        if (dp == null || getWorldControlLayer() == null) return; //no can do
        // Buttons are removed before the showButtons check, so turning buttons off clears them.
        removeAll(); //clear all existing buttons
        if (showButtons == false) return;

        CalendarDate viewdate = dp.getCalendarDate();
        // The 0.8 factor makes this value smaller than the painting one. For example, a width of
        // 800 at zoom 0.01 gives 3.2 instead of 4.0.
        Coordinate   center = new Coordinate(dp.getLocation().latitude, dp.getLocation().longitude, (float)((getBounds().width / 2) * 0.8 * dp.getZoom()));
        ObjectDistanceComparator comparator = new ObjectDistanceComparator(center, viewdate);

        // A new group is made for each rebuild, and buttons join it only in single-select mode.
        ButtonGroup bg = new ButtonGroup();
        // Matching objects are ordered by the comparator built from the view centre and date. Only
        // the first 500 get buttons.
        Directory.getCurrentWorld().objects(dp.getCalendarDate())
            .filter(o -> isMatchToAllCriteria(o, center, viewdate))
            .sorted(comparator)
            .limit(500) //only the nearest objects get buttons
            .forEach(o -> matchButtonToSingleObject(o, bg, viewdate));
    }

    /**
     * Determine if an object matches show criteria (built-in and editor-specific).
     * Used both for drawing and for creating buttons.
     * @param o object to check
     * @param center center of the visible area
     * @param viewdate date of the view
     * @return true if the object should be shown
     */
    private boolean isMatchToAllCriteria(RRObject o, Coordinate center, CalendarDate viewdate) {
        try {
            // Identity comparison, so the tied object gets no button and is not drawn among the
            // matching objects.
            if (object != null && object == o) return false; //hide the object of the editor itself
            if (isTypeAllowedByFilter(o.type()) == false) return false;
            Renderer r = o.type().renderer();
            // For example, with a threshold of 0.01 and a zoom of 0.02 the object is skipped.
            if (dp.getZoom() > r.getZoomThreshold()) return false; //zoomed out past the renderer's threshold
            // Any exception from the type, renderer or checks counts as no match.
            return r.isWithin(center, o, viewdate);
        } catch (Exception e) { return false; }
    }

    private void matchButtonToSingleObject(RRObject o, ButtonGroup bg, CalendarDate viewdate) {
        // This local copy shadows the field and falls back to the display date.
        CalendarDate existdate = this.existdate == null ? dp.getCalendarDate() : this.existdate;
        boolean isSelected = selectedObjects == null ? false : selectedObjects.contains(o);
        // Without the option, every button is enabled.
        boolean isEnabled  = isDisabledIfAlreadyExists ? o.existsOn(existdate) == false : true;
        // With both options on, an object shown as "Oak" gets "Oak Already exists on " followed by
        // the date. With both off, the tooltip text is empty.
        String  text = ((showObjectNameInTooltip ? o.name().getDisplaySpelling(Name.DisplayCondition.DEFAULT) + " " : ""))
                     + (showObjectExistenceInTooltip ? (o.existsOn(existdate) ? "Already exists on " + existdate : ("Does not exist on " + existdate)) : "");
        ObjectInMapSelector selectButton = new ObjectInMapSelector(o, viewdate, isSelected, isEnabled, text);
        // The button is placed using the panel's current width and height.
        selectButton.syncLocation(dp, getWidth(), getHeight());
        selectButton.addItemListener((ItemEvent e) -> {
            RRObject o1 = ((ObjectInMapSelector)e.getItemSelectable()).getObject();
            // In multi-select mode each toggle adds or removes just its object and moves the focus
            // to it or clears the focus.
            if (isMultiSelectAllowed) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    selectedObjects.add(o1);
                    focusedObject = o1;
                } else {
                    selectedObjects.remove(o1);
                    focusedObject = null;
                }
            } else {
                // In single-select mode each event clears the list, so after a select it holds
                // only that object and after a deselect it is empty.
                selectedObjects.clear();
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    selectedObjects.add(o1);
                }
            }
            // Listeners are told after the list is updated, so they see the new selection.
            fireSelectionChange(e.getItemSelectable(), o1, e.getStateChange());
            repaint();
        });
        if (isMultiSelectAllowed == false) bg.add(selectButton);
        add(selectButton);
    }

    private void selectAllButtonsWithinRectangle(Rectangle2D.Float r) {
        // Buttons already checked don't change state, so they fire no new event.
        for (Component c : getComponents()) {
            if (c instanceof ObjectInMapSelector && c.getBounds().intersects(r)) {
                ((ObjectInMapSelector)c).setSelected(true); //will fire event
            }
        }
    }

    /**
     * A checkbox tied to one world object and the map coordinate its button is centred on.
     */
    private class ObjectInMapSelector extends JCheckBox {
        private RRObject object;
        private Coordinate coordinate;

        public ObjectInMapSelector() {}
        public ObjectInMapSelector(final RRObject o, CalendarDate date, boolean isSelected, boolean isEnabled, String text) {
            // The null layout never sizes children, so the preferred size is applied here.
            setSize(getPreferredSize());
            setEnabled(isEnabled);
            setSelected(isSelected);
            setToolTipText(text);
            // The object must be set before setCoordinate, which reads it.
            setObject(o);
            setCoordinate(date);
        }

        public final RRObject getObject() { return object; }
        public final void setObject(RRObject o) { object = o; }

        public final void setCoordinate(CalendarDate date) {
            // Route locations replace this with the midpoint of the route's first two points. For
            // example, (10,20) and (12,24) give (11,22). Such routes need at least two points.
            coordinate = object.stateOn(date).coordinate();
            //if RouteData then use the midpoint of the route's first segment
            if (object.stateOn(date).location() instanceof RouteData) {
                RouteData rd = object.stateOn(date).location(RouteData.class);
                Coordinate c0 = rd.route().getCoordinate(0);
                Coordinate c1 = rd.route().getCoordinate(1);
                coordinate = new Coordinate((c0.latitude + c1.latitude) / 2.0, (c0.longitude + c1.longitude) / 2.0);
            }
        }

        public final void syncLocation(DisplayPosition dp, int window_width, int window_height) {
            // Offsets from the view centre are divided by the zoom and then centred on the button.
            // For example, longitude 10.5 against 10.0 at zoom 0.01 in an 800-wide panel with a
            // 20-wide button gives 400 + 50 - 10 = 440.
            double x = ((coordinate.longitude - dp.getLongitude()) / dp.getZoom()) + (window_width / 2)  - (getWidth() / 2);
            // Latitude is negated because screen y grows downward.
            double y = (-(coordinate.latitude - dp.getLatitude())  / dp.getZoom()) + (window_height / 2) - (getHeight() / 2);
            setLocation((int)x, (int)y);
        }
    }

	@Override
	public RRObject getObject() { return object; }

	@Override
	public final void setObject(RRObject object) { this.object = object; }

    private DisplayPosition dp; //display position in the world
    private ChangeListener dp_listener = null;
    @Override
    public DisplayPosition getDisplayPosition() { return dp; }
    
    @Override
    public void setDisplayPosition(DisplayPosition dp) {
        // After this, every change reported by the display position rebuilds the buttons, so
        // filters and positions follow map moves and zooms.
        this.dp = dp;
        if (dp != null) {
            dp_listener = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    matchButtonsToVisibleObjects();
                }
            };
            this.dp.addChangeListener(dp_listener);
        }
        matchButtonsToVisibleObjects();
    }

    private WorldControlLayer worldControlLayer;
    @Override
    public WorldControlLayer getWorldControlLayer() { return worldControlLayer; }

    @Override
    public void setWorldControlLayer(WorldControlLayer worldControlLayer) {
        this.worldControlLayer = worldControlLayer;
        if (worldControlLayer != null) {
            // The panel takes the layer's bounds so its buttons line up with the map beneath.
            setBounds(worldControlLayer.getBounds());
            matchButtonsToVisibleObjects();
        }
        repaint();
    }

    private int layer = 50;

    @Override
    public void setPreferredLayerDepth(int layer) { this.layer = layer; }

    @Override
    public int getPreferredLayerDepth() { return layer; }

    /**
     * Object selections on the map are blocked while this layer is shown, so
     * they don't conflict with the selection buttons here.
     */
    @Override
    public boolean getShouldBlockObjectSelections() { return true; }

    private boolean isActive = true;
    @Override
    public boolean isActive() { return isActive; }

    @Override
    public void setActive(boolean active) {
        // The property change is not sent when the new value equals the old one.
        boolean oldValue = isActive;
        this.isActive = active;
        this.firePropertyChange("ACTIVATION_EVENT", oldValue, isActive);
    }

    @Override
    public synchronized void addCloseListener(PropertyChangeListener listener) {
        // Close listeners are plain property listeners on the "CLOSE_EVENT" name.
        super.addPropertyChangeListener("CLOSE_EVENT", listener);
    }

    @Override
    public synchronized void removeCloseListener(PropertyChangeListener listener) {
        super.removePropertyChangeListener("CLOSE_EVENT", listener);
    }

    @Override
    public void addActivationListener(PropertyChangeListener listener) {
        super.addPropertyChangeListener("ACTIVATION_EVENT", listener);
    }

    @Override
    public void removeActivationListener(PropertyChangeListener listener) {
        super.removePropertyChangeListener("ACTIVATION_EVENT", listener);
    }

    @Override
    public List getToolbarTools() { return null; }

    private RRObject focusedObject = null;
    /**
     * getSelectedObjects returns this list itself, so callers see live changes and their edits
     * affect this panel.
     */
    private final List<RRObject> selectedObjects = new ArrayList<>();

    public int getSelectionCount() { return selectedObjects.size(); }
    public List<RRObject> getSelectedObjects() { return selectedObjects; }
    /**
     * Returns the first entry, which in single-select mode is the only one.
     */
    public RRObject getSelectedObject() {
        if (selectedObjects == null || selectedObjects.isEmpty()) return null;
        return selectedObjects.get(0);
    }
    public void selectObject(RRObject object) {
        for (Component c : getComponents()) {
            // Only a button that exists at present can be selected. An object without a button,
            // for example one filtered out or beyond the 500 nearest, is silently ignored.
            if (c instanceof ObjectInMapSelector os && os.object == object) {
                if (os.isSelected() == false) os.setSelected(true);
                return;
            }
        }
    }
    public void selectObjects(List<RRObject> objects) {
        // The selection is replaced without notifying listeners, and the rebuild checks the
        // matching buttons.
        selectedObjects.clear();
        selectedObjects.addAll(objects);
        matchButtonsToVisibleObjects();
    }

    public RRObject getFocusedObject() { return focusedObject; }
    public void setFocusedObject(RRObject focusedObject) {
        // Multi-select toggles set this too; it is not read by the painting here.
        this.focusedObject = focusedObject;
        repaint();
    }

    private final List<DraftObject> draftObjects = new ArrayList<>();
    /**
     * Drafts are drawn on each paint until cleared.
     */
    public void addDraftObject(DraftObject o) {
        draftObjects.add(o);
        repaint();
    }
    public void clearDraftObjects() {
        draftObjects.clear();
        repaint();
    }

    private Coordinate zoneMarkerCenter = null;
    private double     zoneMarkerRadius = 0;
    /**
     * Only one marker is kept, so a second call replaces the first. paintComponent divides the
     * radius by the zoom.
     */
    public void addZoneMarker(Coordinate center, double radiusInRadians) {
        zoneMarkerCenter = center;
        zoneMarkerRadius = radiusInRadians;
        repaint();
    }

    private ArrayList<ItemListener> listeners = new ArrayList<>();
    public synchronized void addSelectionListener(ItemListener listener) { listeners.add(listener); }
    public synchronized void removeSelectionListener(ItemListener listener) {listeners.remove(listener); }
    @SuppressWarnings("CallToPrintStackTrace")
    private synchronized void fireSelectionChange(ItemSelectable c, RRObject o, int selected) {
        try {
            ItemEvent event = new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, o, selected);
            List.copyOf(listeners).forEach((listener) -> {
                listener.itemStateChanged(event);
            });
        } catch (Exception e) { e.printStackTrace(); }
    }

	@Override
	public AggregateRelationship getData() { return null; }

	@Override
	public void setData(AggregateRelationship data) { throw new UnsupportedOperationException(this.getClass() + " Not supported yet."); }

	@Override
	public void addDataChangeListener(ChangeListener listener) { throw new UnsupportedOperationException(this.getClass() + " Not supported yet."); }

	@Override
	public void removeDataChangeListener(ChangeListener listener) { throw new UnsupportedOperationException(this.getClass() + " Not supported yet."); }

    @Override
    public String toString() {
        // For example, a tied object with three selections and no creator property reads "… and 3
        // other objects".
        return "FactoidMultiInMapEditor for [" + object + "]"
                + (selectedObjects.isEmpty() ? "" : " and " + selectedObjects.size() + " other objects")
                + (getClientProperty("creator") == null ? "" : " created by " + getClientProperty("creator"));
    }
}
