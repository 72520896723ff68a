/*
 * Shows an object and its relationship data on a transparent overlay of the world map, without
 * editing any of it. paintComponent uses the current display position to build a MapGraphics and
 * dispatches on the runtime type of the data, drawing it as a route, territory, movement,
 * structure wireframe or marker dot. A left click is turned into a map coordinate and handed to
 * the single start-editing listener. Drags, presses, releases and wheel moves are passed to the
 * world map layer so the map stays navigable under the overlay.
 */
package org.cymetix.manager.object.edit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControl;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.Pattern3DRenderer;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.model.world.location.relationship.LocationData;
import org.cymetix.model.world.location.relationship.MovementData;
import org.cymetix.model.world.location.relationship.MovementRenderer;
import org.cymetix.model.world.location.relationship.TerritoryData;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.route.relationship.RouteData;
import org.cymetix.model.world.route.relationship.RouteRenderer;

/**
 * Panel used to show a single {@link RRObject} on the world map.
 * Mouse drags, presses, releases and wheel moves are forwarded to the world map layer.
 */
public class BasicInMapObjectViewer extends JPanel implements InMapEditor, WorldControl {
	
	private static final Logger log = Logger.getLogger(BasicInMapObjectViewer.class.getName());
	
	/** Initialize the panel's visual components.
	 */
	public BasicInMapObjectViewer() {
		
		initComponents();
		
		revalidate();
		repaint();
	}
	
	private void initComponents() {
		
		setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		setOpaque(false);
		// Only a fallback size: setWorldControlLayer later resizes the panel to the layer's
		// bounds.
		setPreferredSize(new Dimension(200, 200));

		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent evt) {
				formMouseDragged(evt);
			}
		});
		addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent evt) {formMouseWheelMoved(evt);}
		});
		// Clicks are handled here and are not forwarded, unlike presses, releases, drags and wheel
		// moves.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				formMouseClicked(evt);
			}
			@Override
			public void mousePressed(MouseEvent evt) {
				formMousePressed(evt);
			}
			@Override
			public void mouseReleased(MouseEvent evt) {
				formMouseReleased(evt);
			}
		});

		// With a null layout the panel places no children; all content is drawn in paintComponent.
		setLayout(null);
	}

	private void formMouseClicked(MouseEvent evt) {
		// With no listener registered, a click does nothing, and no coordinate is computed.
		if (startEditingListener == null) return;
		
		// The point is made relative to the panel's centre, where the map origin lies. For
		// example, on a 200x200 panel a click at (130, 80) becomes (30, -20).
		Point p = new Point(
			evt.getPoint().x - getWidth()/2,
			evt.getPoint().y - getHeight()/2);
		// Without a display position the listener still fires, but with Coordinate.NOWHERE instead
		// of a real map coordinate.
		Coordinate c = null == dp ? Coordinate.NOWHERE : MapGraphics.getCoordinateForPoint(dp, p);
		
		startEditingListener.startEditing(c);
	}
	
	private void formMouseDragged(MouseEvent evt) {
		// The same event object is dispatched unchanged, so the map layer sees this panel's event
		// coordinates.
		ApplicationFrame.getApplicationFrame().getDisplay().getWorldMapLayer().dispatchEvent(evt);
	}

	private void formMousePressed(MouseEvent evt) {
		ApplicationFrame.getApplicationFrame().getDisplay().getWorldMapLayer().dispatchEvent(evt);
	}

	private void formMouseReleased(MouseEvent evt) {
		ApplicationFrame.getApplicationFrame().getDisplay().getWorldMapLayer().dispatchEvent(evt);
	}

	private void formMouseWheelMoved(MouseWheelEvent evt) {
		ApplicationFrame.getApplicationFrame().getDisplay().getWorldMapLayer().dispatchEvent(evt);
	}

	@Override
	protected void paintComponent(Graphics g) {
		final Graphics2D g2d = (Graphics2D)g;

		if (object != null && getDisplayPosition() != null
				&& object.existsOn(getDisplayPosition().getCalendarDate()))
			object.type().renderer().render(object, true, null);
		
		// Nothing map-based is drawn until both the data and the display position are set.
		if (locationData != null && dp != null) {
			
			MapGraphics map = new MapGraphics(dp, g2d,
				getBounds(), null, null)
				.setOrigin(dp.getLocation());
			
			// Cases are tested top to bottom, so data matching an earlier type is drawn only by
			// that case; any other type falls to the empty default and draws nothing.
			switch (locationData) {
				case RouteData routeData ->
					routeRenderer.render(routeData.route(), true, map);
					
				case TerritoryData territoryData ->
					territoryRenderer.render(territoryData, true, map);

				case MovementData movementData -> {
					// The movement renderer takes a list, so the single movement is wrapped in a
					// one-element list.
					ArrayList<MovementData> md_list = new ArrayList<>();
					md_list.add(movementData);
					movementRenderer.render(md_list, true, false, map);
				}
				
				case LocationData locationData -> {
					
					Point p = map.getPointForCoordinate(locationData.location());
					// A null point means the location could not be projected, and then nothing is
					// drawn.
					if (p != null) {
						// A structure set through setStructureData takes precedence over the plain
						// marker dot.
						if (structureData != null) {
							// Render the structure as a wireframe at the location.
							for (Element3D element : structureData.getElements())
								Pattern3DRenderer.renderElement(p, element, Renderer.RenderedStyle.WIREFRAME,
									ExternalConditions.GENERAL, map, Color.YELLOW);
						}
						else {
							// Just render the location as a big yellow dot.
							g2d.setPaint(Color.YELLOW);
							// Three concentric yellow circles with rising opacity make a glow.
							// Each is centred on p: the first spans p.x-12 to p.x+12 (25 pixels),
							// the second 11 pixels, the third 5 pixels.
							g2d.setComposite(Renderer.alpha15);
							g2d.fillOval(p.x-12, p.y-12, 25, 25);
							g2d.setComposite(Renderer.alpha40);
							g2d.fillOval(p.x-5, p.y-5, 11, 11);
							// Full opacity is restored last so the shared Graphics is left at
							// alpha100.
							g2d.setComposite(Renderer.alpha100);
							g2d.fillOval(p.x-2, p.y-2, 5, 5);
						}
					}
				}
				default -> { }
			}
		}
		
	}

	private final RouteRenderer routeRenderer = new RouteRenderer();
	private final TerritoryRenderer territoryRenderer = new TerritoryRenderer();
	private final MovementRenderer movementRenderer = new MovementRenderer();
	private final Pattern3DRenderer structureRenderer = new Pattern3DRenderer();
	
	private RRObject object = null;
	
	@Override
	public RRObject getObject() {
		return object;
	}
	
	@Override
	public void setObject(RRObject object) {
		this.object = object;
	}
	
	private DisplayPosition dp;
	private ChangeListener dp_listener = null;
	
	@Override
	public DisplayPosition getDisplayPosition() {
		return dp;
	}
	
	@Override
	public void setDisplayPosition(DisplayPosition dp) {
		this.dp = dp;
	}

	private WorldControlLayer worldControlLayer;
	
	@Override
	public WorldControlLayer getWorldControlLayer() {
		return worldControlLayer;
	}
	
	@Override
	public void setWorldControlLayer(WorldControlLayer worldControlLayer) {
		
		this.worldControlLayer = worldControlLayer;
		
		// A null layer is stored but leaves the bounds unchanged.
		if (null != worldControlLayer) {
			
			// Make the object viewers visible over the whole display portion of the JLayredPane.
			setBounds(worldControlLayer.getBounds());
		}
	
		repaint();
	}
	
	/**
	 * Reported through getPreferredLayerDepth; the value is only stored here.
	 */
	private int layer = 60;
	
	@Override
	public void setPreferredLayerDepth(int layer) {
		this.layer = layer;
	}

	@Override
	public int getPreferredLayerDepth() {
		return layer;
	}
	
	public boolean getShouldBlockObjectSelections() {
		return true;
	}
	
	private boolean isActive = true;
	
	public boolean isActive() {
		return isActive;
	}
	
	public void setActive(boolean active) {
		boolean oldValue = isActive;
		isActive = active;
		// JComponent fires a boolean property change only when the value changes, so setting the
		// same state again notifies nobody.
		firePropertyChange("ACTIVATION_EVENT", oldValue, isActive);
	}
	
	public synchronized void addCloseListener(PropertyChangeListener listener) {
		addPropertyChangeListener("CLOSE_EVENT", listener);
	}
	public synchronized void removeCloseListener(PropertyChangeListener listener) {
		removePropertyChangeListener("CLOSE_EVENT", listener);
	}

	public void addActivationListener(PropertyChangeListener listener) {
		addPropertyChangeListener("ACTIVATION_EVENT", listener);
	}
	public void removeActivationListener(PropertyChangeListener listener) {
		removePropertyChangeListener("ACTIVATION_EVENT", listener);
	}
	
	private AggregateRelationship locationData = null;
	

	public AggregateRelationship getData() {
		return locationData;
	}
	
	public void setData(AggregateRelationship locationData) {
		// No repaint is requested here, so new data appears on the next paint, unlike
		// setStructureData.
		this.locationData = locationData;
	}

	private Pattern3D structureData = null;
	
	public Pattern3D getStructureData() {
		return structureData;
	}
	
	public void setStructureData(Pattern3D structureData) {
		this.structureData = structureData;
		repaint();
	}

	@Override
	public void addDataChangeListener(ChangeListener listener) {
		// This viewer does not edit any data, so no listeners are kept.
	}
	
	@Override
	public void removeDataChangeListener(ChangeListener listener) {
		// This viewer does not edit any data, so no listeners are kept.
	}
	
	private transient StartEditListener startEditingListener = null;

	public synchronized void addStartEditingListener(StartEditListener l) {
		// Only one listener is kept: adding replaces any earlier one.
		startEditingListener = l;
	}
	public synchronized void removeStartEditingListener(StartEditListener l) {
		// Clears the listener whatever argument is passed, even one that was never added.
		startEditingListener = null;
	}
	
	public List getToolbarTools() {
		// Always an empty immutable list, so this viewer adds nothing to the toolbar.
		return List.of();
	}
	
	public interface StartEditListener {
		public void startEditing(Coordinate c);
	}

}
