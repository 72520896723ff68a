/*
 * Holds the world's overlay controls as child components of a transparent panel with no layout
 * manager, where each control sets its own bounds. The `controls` list mirrors the Swing child
 * order, both sorted by each control's preferred layer depth, and is the lock for changes to
 * either. Adding a control hands it this layer, the shared DisplayPosition and two listeners: one
 * removes the control when it closes, and one keeps only one control active when another becomes
 * active. While any InMapEditor is present, a global mouse listener switches the cursor to a
 * crosshair whenever the pointer is over such an editor. It saves each component's earlier cursor
 * so it can be restored later.
 */
package org.cymetix.manager.display;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.api.world.WorldListener;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.display.render3d.Display3DAdapter;
import org.cymetix.manager.object.edit.DataEditor;
import org.cymetix.manager.object.edit.InMapEditor;
import org.cymetix.manager.object.edit.OneClickInMapEditor;
import org.cymetix.manager.object.view.ObjectHover;
import org.cymetix.manager.sidebar.action.SidebarActions;

public class WorldControlLayer extends JPanel {
	private static final Logger log = Logger.getLogger(WorldControlLayer.class.getName());
	{ log.setLevel(Level.FINEST); }
	
	/**
	 * Leaves the display position unset, so setDisplayPosition must be called before
	 * centerWorldControl, which dereferences it.
	 */
	public WorldControlLayer() {
		super();

		initializeListeners();

		// Not opaque, so the display underneath shows through wherever no control paints.
		setOpaque(false);
		setLayout(null);
	}

	public WorldControlLayer(DisplayPosition dp) {
		super();
		
		initializeListeners();

		setDisplayPosition(dp);

		setOpaque(false);
		setLayout(null);
	}

	protected void initializeListeners() {
		addComponentListener(new ComponentListener() {
			// On each resize every control is given the layer again, and the crosshair state is
			// re-evaluated for the new geometry.
			public void componentResized(ComponentEvent e) {
				synchronized (controls) {
					for (WorldControl wc : controls) {
						wc.setWorldControlLayer(WorldControlLayer.this);
					}
					updateCursorForInMapEditors();
					revalidate();
					repaint();
				}
					
			}
			public void componentMoved(ComponentEvent e) {}
			public void componentShown(ComponentEvent e) {}
			public void componentHidden(ComponentEvent e) {}
		});

		// Bound to whichever world is current at construction; every world event except progress
		// events triggers a repaint.
		Directory.getCurrentWorld().addWorldListener(new WorldListener() {
			public void worldChanged(WorldEvent e) {
				if (e instanceof WorldEvent.WorldProgressEvent) {
					return;
				}
				repaint();
			}
		});
		
	}

	/**
	 * Kept index-aligned with getComponents(): both are inserted at the same depth-derived index.
	 */
	protected final ArrayList<WorldControl> controls = new ArrayList<>();
	/**
	 * Keyed by identity so that distinct components are never merged by an overridden equals;
	 * holds each component's cursor from before the crosshair was applied.
	 */
	private final Map<Component, Cursor> cursorsBeforeInMapEditor = new IdentityHashMap<>();
	private boolean inMapEditorCursorListenerInstalled = false;
	/**
	 * Registered with the Toolkit, so it sees mouse events from the whole application, not just
	 * this panel.
	 */
	private final AWTEventListener inMapEditorCursorListener = event -> {
		if (event instanceof MouseEvent) {
			updateCursorForInMapEditors();
		}
	};

	/** 
	 * This method adds a {@link WorldControl} to this layer and makes it 
	 * the only active {@link WorldControl} within the layer.
	 * <p>
	 * The {@link WorldControl} is placed among the others according to 
	 * its preferred layer depth.
	 * 
	 * @param wc The {@link WorldControl} to add.
	 */
	public void addWorldControl(WorldControl wc) {
		// Delegates with autoActivate true, so the new control deactivates all others unless it is
		// an ObjectHover.
		addWorldControl(wc, true);
	}

	/**
	 * The layer is handed to the control before the duplicate check, so a control already present
	 * still receives this call, but nothing else changes for it.
	 */
	public void addWorldControl(WorldControl wc, boolean autoActivate) {
		if (wc == null) {
			throw new IllegalArgumentException("The given WorldControl can not be null.");
		}

		if (wc.getWorldControlLayer() != this)
			wc.setWorldControlLayer(this);

		synchronized (controls) {
			if (isWorldControlAlreadyInLayer(wc))
				return;	// the WorldControl is already in this layer
	
			wc.setWorldControlLayer(this);
			wc.setDisplayPosition(getDisplayPosition());
			wc.addCloseListener(closeListener);
			wc.addActivationListener(activationListener);
			
			// The index counts existing controls with a strictly smaller depth, so ties go before
			// existing equals. For example, with depths [0, 1, 1, 3], a new depth-1 control lands
			// at index 1.
			int indexFromDepth = 0;
			for (WorldControl wc_check : controls)
				if (wc.getPreferredLayerDepth() > wc_check.getPreferredLayerDepth())
					indexFromDepth += 1;
	
			controls.add(indexFromDepth, wc);
			// The same index as in controls keeps the two lists in step.
			add((Component) wc, indexFromDepth);	// add to the Swing Component hierarchy
			
			if (autoActivate)
				ensureOnlyOneActiveWorldControl(wc);
			
			updateCursorForInMapEditors();
			revalidate();
			repaint();
		}
	}

	/**
	 * Returns a new list, so callers may remove controls while iterating it.
	 */
	public Iterable<WorldControl> getWorldControls(Class<? extends WorldControl> c) {
		ArrayList<WorldControl> list = new ArrayList<>();

		synchronized(controls) {
			for (WorldControl wc : controls)
				if (c.isInstance(wc))
					list.add(wc);
		}

		return list;
	}

	/**
	 * Returns the first match in depth order, or null.
	 */
	public WorldControl getWorldControl(Class<? extends WorldControl> c) {
		synchronized(controls) {
			for (WorldControl wc : controls)
				if (c.isInstance(wc))
					return wc;
		}

		return null;
	}

	public boolean hasWorldControl(Class<? extends WorldControl> c) {
		synchronized(controls) {
			for (WorldControl wc : controls)
				if (c.isInstance(wc))
					return true;
		}

		return false;
	}

	/**
	 * Compares by identity, not equals.
	 */
	public boolean hasWorldControl(WorldControl control) {
		synchronized(controls) {
			for (WorldControl wc : controls)
				if (wc == control)
					return true;
		}

		return false;
	}

	public void removeWorldControl(Class<? extends WorldControl> c) {
		synchronized(controls) {
			// Matches are gathered first because removing from controls during the scan would
			// throw ConcurrentModificationException.
			ArrayList<WorldControl> found = new ArrayList<>();
			for (WorldControl wc : controls) {
				if (c.isInstance(wc))
					found.add(wc);
			}
			for (WorldControl wc : found)
				removeWorldControl(wc);
		}
	}

	public void removeWorldControl(WorldControl wc) {
		if (wc == null) {
			throw new IllegalArgumentException("The given WorldControl can not be null.");
		}

		synchronized (controls) {
			if (!isWorldControlAlreadyInLayer(wc))
				return;	// this WorldControl isn't in this layer

			// Detaching runs in try, so the finally block still takes the control out of both
			// lists if a detach call throws.
			try {
				wc.setWorldControlLayer(null);
				wc.setDisplayPosition(null);
				wc.removeCloseListener(closeListener);
				wc.removeActivationListener(activationListener);
			} finally {
				controls.remove(wc);
				try {
					// Focus is moved on before removal so it does not stay on a component that has
					// left the hierarchy.
					if (((Component) wc).hasFocus())
						((Component) wc).transferFocus();
					remove((Component) wc);
				} catch (Exception e) {
					e.printStackTrace();
					// One retry of the Swing removal after a failure; a second failure is only
					// printed.
					try {
						remove((Component) wc);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				updateCursorForInMapEditors();
				revalidate();
				repaint();
			}
		}
		
	}
	
	@Override
	public void removeAll() {
		synchronized(controls) {
			try {
				// Only WorldControl children are detached and dropped from controls, but
				// super.removeAll then removes every child, including other kinds.
				for (Component c : getComponents()) {
					if (c instanceof WorldControl) {
						WorldControl wc = (WorldControl) c;
						try {
							wc.setWorldControlLayer(null);
							wc.setDisplayPosition(null);
							wc.removeCloseListener(closeListener);
							wc.removeActivationListener(activationListener);
						}
						finally {
							controls.remove(wc);
						}
					}
				}
			} finally {
				super.removeAll();
				updateCursorForInMapEditors();
				revalidate();
				repaint();
			}
		}
	}

	public void removeAllObjectSpecific() {
		synchronized(controls) {
			try {
				// getComponents() yields an array, so remove(c) inside the loop does not disturb
				// the iteration; only children matching classesWhichAreBlockingEditors are
				// removed.
				for (Component c : getComponents()) {
					for (Class editorClass : classesWhichAreBlockingEditors) {
						if (editorClass.isInstance(c)) {
							WorldControl wc = (WorldControl) c;
							try {
								wc.setWorldControlLayer(null);
								wc.setDisplayPosition(null);
								wc.removeCloseListener(closeListener);
								wc.removeActivationListener(activationListener);
							}
							finally {
								controls.remove(wc);
							}
							remove(c);
						}
					}
				}
			} finally {
				updateCursorForInMapEditors();
				revalidate();
				repaint();
			}
		}
	}
	
	/**
	 * Three outcomes: with no InMapEditor, the listener is removed and cursors restored. With one
	 * present but not under the pointer, cursors are restored and the listener stays. Otherwise
	 * the crosshair goes on this panel, the window chain, the parent, the editors and the 3D
	 * siblings.
	 */
	private void updateCursorForInMapEditors() {
		if (hasInMapEditor()) {
			installInMapEditorCursorListener();
			if (!isMouseOverInMapEditor()) {
				restoreCursorsBeforeInMapEditor();
				return;
			}

			Cursor cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
			setCursorWhileSaving(this, cursor);
			setCursorOnAncestorChain(cursor);
			if (getParent() != null) {
				setCursorWhileSaving(getParent(), cursor);
			}
			setCursorOnInMapEditors(cursor);
		} else {
			uninstallInMapEditorCursorListener();
			restoreCursorsBeforeInMapEditor();
		}
	}

	/**
	 * Reads controls without taking its lock itself.
	 */
	private boolean hasInMapEditor() {
		for (WorldControl wc : controls) {
			if (wc instanceof InMapEditor)
				return true;
		}
		return false;
	}

	/**
	 * Returns false when the panel is not on screen, when no pointer information is available, or
	 * when there is no parent.
	 */
	private boolean isMouseOverInMapEditor() {
		if (!isShowing()) {
			return false;
		}

		PointerInfo pointerInfo = MouseInfo.getPointerInfo();
		if (pointerInfo == null) {
			return false;
		}

		Container displayLayer = getParent();
		if (displayLayer == null) {
			return false;
		}

		Point mouseLocation = pointerInfo.getLocation();
		SwingUtilities.convertPointFromScreen(mouseLocation, displayLayer);

		// Walks up from the deepest component under the pointer, so hovering any descendant of an
		// editor counts as being over it.
		Component componentUnderMouse = SwingUtilities.getDeepestComponentAt(displayLayer, mouseLocation.x, mouseLocation.y);
		while (componentUnderMouse != null) {
			if (componentUnderMouse instanceof InMapEditor) {
				return true;
			}
			componentUnderMouse = componentUnderMouse.getParent();
		}
		return false;
	}

	private void restoreCursorsBeforeInMapEditor() {
		// The map is cleared so the next crosshair pass records fresh original cursors.
		cursorsBeforeInMapEditor.forEach((component, cursor) -> component.setCursor(cursor));
		cursorsBeforeInMapEditor.clear();
		// Runs after the saved cursors are restored, so this panel, its parent and the window
		// chain end on the default cursor whatever was saved for them.
		restoreRootAndDisplayCursors();
		setWorld3DLayerCursorActive(false);
	}

	private void installInMapEditorCursorListener() {
		if (inMapEditorCursorListenerInstalled) {
			return;
		}
		// Covers presses, releases and clicks as well as moves and drags.
		Toolkit.getDefaultToolkit().addAWTEventListener(inMapEditorCursorListener, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		inMapEditorCursorListenerInstalled = true;
	}

	private void uninstallInMapEditorCursorListener() {
		if (!inMapEditorCursorListenerInstalled) {
			return;
		}
		Toolkit.getDefaultToolkit().removeAWTEventListener(inMapEditorCursorListener);
		inMapEditorCursorListenerInstalled = false;
	}

	/**
	 * Depth-first over all descendants, saving each one's cursor before replacing it.
	 */
	private void setCursorRecursivelyWhileSaving(Component component, Cursor cursor) {
		setCursorWhileSaving(component, cursor);

		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				setCursorRecursivelyWhileSaving(child, cursor);
			}
		}
	}

	private void setCursorOnInMapEditors(Cursor cursor) {
		for (WorldControl wc : controls) {
			if (wc instanceof InMapEditor && wc instanceof Component) {
				setCursorRecursivelyWhileSaving((Component) wc, cursor);
			}
		}
		setWorld3DLayerCursorActive(true);
	}

	private void setCursorWhileSaving(Component component, Cursor cursor) {
		// putIfAbsent keeps the first saved cursor, so repeated passes never record the crosshair
		// itself as the original.
		cursorsBeforeInMapEditor.putIfAbsent(component, component.getCursor());
		component.setCursor(cursor);
	}

	private void setCursorOnAncestorChain(Cursor cursor) {
		// Starts at the top-level ancestor and climbs its parents; for root-pane containers the
		// root, content and glass panes are covered too, since each can show its own cursor.
		Container ancestor = getTopLevelAncestor();
		while (ancestor != null) {
			setCursorWhileSaving(ancestor, cursor);
			if (ancestor instanceof RootPaneContainer) {
				RootPaneContainer rootPaneContainer = (RootPaneContainer) ancestor;
				setCursorWhileSaving(rootPaneContainer.getRootPane(), cursor);
				setCursorWhileSaving(rootPaneContainer.getContentPane(), cursor);
				setCursorWhileSaving(rootPaneContainer.getGlassPane(), cursor);
			}
			ancestor = ancestor.getParent();
		}
	}

	private void restoreRootAndDisplayCursors() {
		// Forces the default cursor rather than the saved ones on these components.
		Cursor defaultCursor = Cursor.getDefaultCursor();
		setCursor(defaultCursor);
		if (getParent() != null) {
			getParent().setCursor(defaultCursor);
		}

		Container ancestor = getTopLevelAncestor();
		while (ancestor != null) {
			ancestor.setCursor(defaultCursor);
			if (ancestor instanceof RootPaneContainer) {
				RootPaneContainer rootPaneContainer = (RootPaneContainer) ancestor;
				rootPaneContainer.getRootPane().setCursor(defaultCursor);
				rootPaneContainer.getContentPane().setCursor(defaultCursor);
				rootPaneContainer.getGlassPane().setCursor(defaultCursor);
			}
			ancestor = ancestor.getParent();
		}
	}

	private void setWorld3DLayerCursorActive(boolean active) {
		// Each Display3DAdapter sharing this layer's parent is told whether the editor cursor is
		// active.
		if (getParent() instanceof Container) {
			for (Component sibling : getParent().getComponents()) {
				if (sibling instanceof Display3DAdapter) {
					((Display3DAdapter) sibling).setInMapEditorCursorActive(active);
				}
			}
		}
	}
	
	/**
	 * Re-position the given WorldControl such that it will properly 
	 * appear behind any WorldControls which it should be behind and 
	 * in front of any WorldControls which it should be in front of.
	 * <p>
	 * This is WorldControl LAYER depth, not JPanel Component depth.
	 * 
	 * @param wc The {@link WorldControl} to re-position.
	 */
	public void recheckLayerDepth(WorldControl wc) {
		if (!Arrays.stream(getComponents()).anyMatch(c -> (c == wc)))
			return;	// don't want an IllegalArgumentException

		int indexFromDepth = 0;
		// wc's own entry in controls never satisfies the strict comparison, so it does not shift
		// its own index.
		for (WorldControl wc_check : controls)
			if (wc.getPreferredLayerDepth() > wc_check.getPreferredLayerDepth())
				indexFromDepth += 1;

		// Only the Swing child order changes here; the position in controls stays as it was.
		remove((Component) wc);
		add((Component) wc, indexFromDepth);
	}

	/**
	 * With custom options the dialog returns the chosen index: 0 for "Yes, close editor" (equal to
	 * YES_OPTION), 1 for Cancel, -1 if the dialog is dismissed. Everything other than 0 yields
	 * CANCEL_OPTION.
	 */
	public int checkWithUserAboutHowToHandleAnOpenEditor() {
		Object[] values = {"Yes, close editor", "Cancel"};
		int selection = JOptionPane.showOptionDialog(
				null,
				"This will require closing open factoid\n editors, without saving the edits.\nAre you sure?",
				"Close Editor?",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null,
				values,
				values[0]);

		if (selection == JOptionPane.YES_OPTION) {
			// close the editors
			removeAllObjectSpecific();
			return JOptionPane.YES_OPTION;
		}

		return JOptionPane.CANCEL_OPTION;
	}

	/**
	 * Empty as initialized, so the class checks below match nothing until entries are set.
	 */
	private Class[] classesWhichAreBlockingEditors = new Class[]{};
	public boolean isThereAnEditingBlockingControl() {
		synchronized (controls) {
			try {
				// A ConcurrentModificationException during the scan is swallowed and the answer
				// falls back to SidebarActions.
				for (WorldControl wc : controls)
					for (Class editorClass : classesWhichAreBlockingEditors)
						if (editorClass.isInstance(wc)) {
							return true;
						}
			} catch (ConcurrentModificationException e) { }
	
			return SidebarActions.isEditorAlreadyOpen();
		}
	}

	public boolean isThereASelectionBlockingControl() {
		synchronized (controls) {
			try {
				// True as soon as any control reports that it blocks object selections.
				for (WorldControl wc : controls)
					if (wc.getShouldBlockObjectSelections())
						return true;
			} catch (ConcurrentModificationException e) {}

			return false;
		}
	}

	public boolean isThereAOneClickInMapEditor() {
		return getOneClickInMapEditor() != null;
	}

	/**
	 * Returns the first OneClickInMapEditor in depth order, or null, including when the scan hits
	 * a ConcurrentModificationException.
	 */
	public OneClickInMapEditor getOneClickInMapEditor() {
		synchronized (controls) {
			try {
				for (WorldControl wc : controls)
					if (wc instanceof OneClickInMapEditor) {
						return (OneClickInMapEditor) wc;
					}
			} catch (ConcurrentModificationException e) { return null; }
	
			return null;
		}
	}

	public DataEditor getEditor() {
		synchronized (controls) {
			try {
				for (WorldControl wc : controls)
					if (wc instanceof DataEditor) {
						return (DataEditor) wc;
					}
			} catch (ConcurrentModificationException e) { return null; }
	
			return null;
		}
	}

	/**
	 * Guards against re-entry: setActive on a control can fire the activation listener, which
	 * would call ensureOnlyOneActiveWorldControl again.
	 */
	private boolean activationInterlock = false;
	private DisplayPosition displayPosition;

	private void ensureOnlyOneActiveWorldControl(WorldControl wc_active) {
		if (activationInterlock)
			return;

		if (wc_active instanceof ObjectHover)
			return;	// special case: an ObjectHover does not deactivate the other controls

		activationInterlock = true;

		synchronized(controls) {
			try {
				try {
					// Each control is set active exactly when it is wc_active. The loop is retried
					// once after a ConcurrentModificationException, and a second one is swallowed.
					for (WorldControl wc : controls)
						wc.setActive(wc == wc_active);
				}
				catch (ConcurrentModificationException e) {
					for (WorldControl wc : controls)
						wc.setActive(wc == wc_active);
				}
			}
			catch (ConcurrentModificationException e) { }
		}

		activationInterlock = false;
	}

	/**
	 * Checks the Swing children rather than controls, holding this object's monitor, not the
	 * controls lock.
	 */
	protected synchronized boolean isWorldControlAlreadyInLayer(WorldControl wc) {
		if (wc == null) {
			throw new IllegalArgumentException("The given WorldControl can not be null.");
		}

		for (Component c : getComponents())
			if (wc == c)
				return true;

		return false;
	}

	public synchronized void centerWorldControl(WorldControl wc) {
		if (wc == null) {
			throw new IllegalArgumentException("The given WorldControl can not be null.");
		}
		if (!isWorldControlAlreadyInLayer(wc)) {
			throw new IllegalArgumentException("The given WorldControl is not in this WorldControlLayer.");
		}

		// Centring uses the pixel offset between the layer's centre and the control's centre,
		// scaled by zoom, with axes swapped: the first coordinate comes from the vertical offset,
		// the second from the negated horizontal one. Example: layer 800x600, bounds x=100, y=50,
		// w=200, h=100, zoom 2 gives (300-50-50)*2 = 400 and -(400-100-100)*2 = -400.
		Rectangle2D bounds = ((Component) wc).getBounds().getBounds2D();
		double zoom = displayPosition.getZoom();

		Coordinate newCenter = new Coordinate(    ((getHeight()/2 - bounds.getHeight()/2 - bounds.getY()) * zoom) ,    -((getWidth()/2 - bounds.getWidth()/2 - bounds.getX()) * zoom) );
		newCenter.add(displayPosition.getLocation());

		// The move is queued on the DisplayPosition as an action rather than applied directly.
		displayPosition.addAction(new DisplayPositionAction(newCenter));
	}

	protected DisplayPosition getDisplayPosition() {
		return displayPosition;
	}

	/**
	 * Pushes the new position to every control already in the layer; controls added later receive
	 * it in addWorldControl.
	 */
	public synchronized void setDisplayPosition(DisplayPosition displayPosition) {
		this.displayPosition = displayPosition;
		for (WorldControl c : controls)
			c.setDisplayPosition(this.displayPosition);
	}

	private PropertyChangeListener closeListener = new PropertyChangeListener() {
		// Set while removeWorldControl runs, so a close event fired during removal is ignored.
		boolean interlock = false;
		public void propertyChange(PropertyChangeEvent evt) {
			if (interlock)
				return;
			interlock = true;

			synchronized (controls) {
				removeWorldControl((WorldControl) evt.getSource());
			}
			
			interlock = false;
		}
	};

	private PropertyChangeListener activationListener = new PropertyChangeListener() {
		boolean interlock = false;
		public void propertyChange(PropertyChangeEvent evt) {
			WorldControl wc_changing = (WorldControl) evt.getSource();
			// Only a control becoming active triggers deactivation of the others; deactivation
			// events change nothing.
			if (wc_changing.isActive()) {
				if (wc_changing.getPreferredLayerDepth() == 0) {
				}
				ensureOnlyOneActiveWorldControl(wc_changing);
			}
			else {
				if (wc_changing.getPreferredLayerDepth() == 0) {
				}
			}
		}
	};

	public void openPopupMenu(JPopupMenu menu, Point p) {
		// Without a point, the menu opens at the current pointer position converted into this
		// panel's coordinates.
		if (p == null) {
			p = MouseInfo.getPointerInfo().getLocation();
			SwingUtilities.convertPointFromScreen(p, this);
		}
		
		menu.show(this, p.x, p.y);
	}
}
