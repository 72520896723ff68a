/*
 * Hosts one swappable pane at a time as a fixed-width panel on the world control layer, and keeps
 * it sized to the pane's needs. Selection events and setObject choose between a search pane and an
 * object pane. Close, resize and edit events from the hosted pane decide which pane replaces it,
 * so control flows back into setSidebarPane from the listeners it installs. configureBounds
 * recomputes position and height after each pane change, activation or layer change, and can step
 * the height over several event-loop passes to animate an opening.
 */
package org.cymetix.manager.sidebar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControl;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.display.render2d.RenderPolicy;
import org.cymetix.manager.object.edit.FactoidEditorSidebar;
import org.cymetix.manager.object.view.ObjectSidebar;
import org.cymetix.manager.util.SelectionEvent;
import org.cymetix.manager.util.SelectionListener;
import org.cymetix.manager.util.SelectionSource;
import org.cymetix.manager.util.tools.TipsOverlay;
import org.cymetix.model.world.planet.Planet;

/**
 * Main sidebar panel
 */
public final class Sidebar extends javax.swing.JPanel implements WorldControl, SelectionListener
{
	/**
	 * Width used for every bounds change: configureBounds, the resize handler and the pane resize
	 * listener.
	 */
	public static final int SIDEBAR_WIDTH = 300;
	
    public Sidebar() {
    	// initComponents must run first so the pane added by setSidebarPane goes into the
    	// BorderLayout center and fills the panel.
    	initComponents();
    	setSidebarPane(new SearchSidebar());
    }
    
    private void initComponents() {
        // This maximum height is the cap configureBounds and the resize handler clamp against.
        setMaximumSize(new java.awt.Dimension(250, 32767));
        setMinimumSize(new java.awt.Dimension(200, 30));
        addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                formMouseClicked(evt);
            }
        });
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                formComponentResized(evt);
            }
        });
        
        setLayout(new BorderLayout());
    }
    
    private void formMouseClicked(java.awt.event.MouseEvent evt) {
    	evt.consume();
    }
    
    private void formComponentResized(java.awt.event.ComponentEvent evt) {
    	// Only ever shrinks: a panel taller than its maximum, say 900 against 700, is reset to 700
    	// tall, and its width is forced to SIDEBAR_WIDTH at the same time.
    	int h = Math.min(getHeight(), getMaximumSize().height);
    	if (h != getHeight()) {
    		setBounds(getX(), getY(), SIDEBAR_WIDTH, h);
    		revalidate();
    		repaint();
    	}
    }
    
    @Override
	public void setMaximumSize(Dimension d)
	{
		super.setMaximumSize(d);
		
		// Applies a lowered maximum at once; the null event is fine because formComponentResized
		// never reads it.
		if (getHeight() > getMaximumSize().height) {
			formComponentResized(null);
		}
	}
    
    @Override
	public RRObject getObject() {
    	// Only object and factoid-editor panes carry an object, so the search pane or any other
    	// pane yields null.
    	if (sidebarpane instanceof ObjectSidebar) {
    		return ((ObjectSidebar)sidebarpane).getObject();
    	} else if (sidebarpane instanceof FactoidEditorSidebar) {
    		return ((FactoidEditorSidebar)sidebarpane).getObject();
    	}
		return null;
	}
    
    @Override
    public final void setObject(RRObject o) {
    	// A null object returns the sidebar to searching.
    	if (o == null) {
    		setSidebarPane(new SearchSidebar());
    	} else {
    		setSidebarPane(new ObjectSidebar(o));
    	}
    }
    
    @Override
	public synchronized void objectSelected(SelectionEvent evt)
	{
		if (evt == null)
		{
			return;
		}
		
		// A planet selection is handled the same as no selection and shows the search pane.
		if ((evt.object == null) || (evt.object.type() == Planet.TYPE))
		{
			setSidebarPane(new SearchSidebar());
		} else {
			// When the event names a relationship type, the object pane is built with it as well.
			if (evt.relationshiptype != null)
			{
				setSidebarPane(new ObjectSidebar(evt.object, evt.relationshiptype));
			} else {
				setSidebarPane(new ObjectSidebar(evt.object));
			}
		}
	}
    
    ///
    // WorldControl
    ///
    private DisplayPosition dp;
    @Override
	public DisplayPosition getDisplayPosition() {
		return dp;
	}
	@Override
	public void setDisplayPosition(DisplayPosition displayPosition)
	{
		dp = displayPosition;
		
		// Forwarded so the current pane follows the position; panes installed later get it in
		// setSidebarPane.
		if (sidebarpane != null) {
			sidebarpane.setDisplayPosition(displayPosition);
		}
	}
	
	private WorldControlLayer worldControlLayer;
	@Override
	public WorldControlLayer getWorldControlLayer()
	{
		return worldControlLayer;
	}
	@Override
	public void setWorldControlLayer(WorldControlLayer worldControlLayer)
	{
		// Setting the same layer again is ignored, so bounds are recomputed only on a real change.
		if (this.worldControlLayer == worldControlLayer)
		{
			return;
		}
		
		this.worldControlLayer = worldControlLayer;
		configureBounds();
	}
	
    /**
     * Default depth; Widebar uses -400.
     */
    private int layer = -100;
    @Override
    public void setPreferredLayerDepth(int layer)
    {
    	this.layer = layer;
    }
    @Override
	public int getPreferredLayerDepth() {
		return layer;
	}
	
	@Override
	public boolean getShouldBlockObjectSelections()
	{
		// Delegates to the hosted pane; false only when no pane is installed.
		if (sidebarpane != null) {
			return sidebarpane.getShouldBlockObjectSelections();
		}
		
		return false;
	}
	
	private boolean isActive = false;
	@Override
	public boolean isActive() {
		return isActive;
	}
	@Override
	public void setActive(boolean newValue) {
		boolean oldValue = isActive;
		isActive = newValue;
		// JComponent fires this only when the value actually changes, so repeated setActive(true)
		// notifies listeners once.
		firePropertyChange("ACTIVATION_EVENT", oldValue, newValue);
		
		if (isActive)
		{
			configureBounds();
		}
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
		addPropertyChangeListener("ACTIVATION_EVENT", listener);
	}
	@Override
	public void removeActivationListener(PropertyChangeListener listener) {
		removePropertyChangeListener("ACTIVATION_EVENT", listener);
	}
	
	/**
	 * Panes implementing this are sized to their preferred height in configureBounds instead of to
	 * the full maximum height.
	 */
	public interface PartialHeightSidebar
	{
		/**
		 * Needs to be implemented so that sidebar size can be animated down to this
		 * height
		 */
		public abstract Dimension getPreferredSize();
	}
	
	///
	// Sidebar
	///
	private SidebarFullPane sidebarpane = null;
	
	public SidebarFullPane getSidebarPane() {
        return sidebarpane;
    }
	
    public void setSidebarPane(final SidebarFullPane pane)
    {
    	// Rejects null as well, since instanceof is false for null, and leaves the current pane in
    	// place.
    	if (!(pane instanceof JComponent)) {
    		return;
    	}
    	
    	try {
	    	// The position is handed over before wiring listeners, so the new pane starts where
	    	// the sidebar is.
	    	pane.setDisplayPosition(dp);
	    	
	    	pane.addCloseListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// A finished factoid edit returns to the edited object, opened with the same
					// relationship class.
					if (pane instanceof FactoidEditorSidebar) {
						RRObject o = ((FactoidEditorSidebar) pane).getObject();
						Class<? extends Relationship> rclass = 
							((FactoidEditorSidebar) pane).getRelationshipClass();
						setSidebarPane(new ObjectSidebar(o, rclass));
					} else 
					if (pane instanceof org.cymetix.manager.object.create.ObjectCreator) 
					{
						org.cymetix.manager.object.create.ObjectCreator oc = 
							(org.cymetix.manager.object.create.ObjectCreator)pane;
						
						Name n = oc.getObjectName();
						// Looks up the created object by name in the current world; a null result
						// falls through to the search pane below.
						RRObject o = org.cymetix.kernal.Directory.getCurrentWorld().object(n);
						
						// An anonymous object created under a parent returns to the parent object
						// rather than to itself.
						if (oc.getParentObject() != null && o != null &&
							o.name().isAnonymous())
						{
							// anonymous result: go back to the parent object
							setSidebarPane(new ObjectSidebar(oc.getParentObject()));
						} else if (o != null)
						{
							setSidebarPane(new ObjectSidebar(o));
						} else {
							setSidebarPane(new SearchSidebar());
						}
					} else {
						// Any other pane returns to the search sidebar
						setSidebarPane(new SearchSidebar());
					}
				}
			});
	    	
	    	// Lets the pane ask for fresh bounds, for example after its PartialHeightSidebar
	    	// preferred height changed.
	    	pane.addResizeListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setPreferredSize(new Dimension(SIDEBAR_WIDTH, 40));
					configureBounds();
				}
			});
	    	
	    	pane.addEditListener(new SidebarListener() {
				@Override
				public void actionPerformed(SidebarEvent e) {
					// A switch event builds its replacement pane through its supplier at this
					// point.
					if (e instanceof SidebarEvent.SidebarSwitchPaneEvent) {
						setSidebarPane(((SidebarEvent.SidebarSwitchPaneEvent)e).pane());
					}
				}
			});
	    	
	    	// Panes that emit selections are connected to the world selection manager so their
	    	// picks reach the display.
	    	if (pane instanceof SelectionSource) {
	    		ApplicationFrame.getApplicationFrame().getWorldSelectionManager()
	    			.connectSelectionSource((SelectionSource)pane);
	    	}
    	} catch (Exception e) {
    		// A failure while wiring is only printed; the pane is still installed below.
    		e.printStackTrace();
    	}
    	
    	// Stored before configureBounds runs, so the PartialHeightSidebar check sees the new pane.
    	sidebarpane = pane;
    	
    	removeAll();
    	add((JComponent)pane);
    	configureBounds();
    	repaint();
    	
    	// About one pane swap in ten also requests a garbage collection.
    	if (Math.random() < 0.1) {
    		System.gc();
    	}
    }
    
    private void configureBounds() {
    	setPreferredSize(null);
    	
    	int x = 20;
    	int y = 30;
    	int w = SIDEBAR_WIDTH;
    	// The current height is the starting point when the opening is animated.
    	int h = getHeight();
    	
    	int h_goal = getMaximumSize().height;
    	
    	if (sidebarpane != null && sidebarpane instanceof PartialHeightSidebar) {
    		h_goal = ((PartialHeightSidebar)sidebarpane).getPreferredSize().height;
    	}
    	
    	// The goal is clamped to between 28 and the maximum height, so a preferred height of 10
    	// becomes 28.
    	h_goal = Math.max(28, Math.min(h_goal, getMaximumSize().height));
    	
    	// When animating, move halfway towards the goal height on each pass
    	if (RenderPolicy.AnimateSidebarOpening.isPolicy()) {
    		// Example: from 100 toward 500 the height goes 300, 400, 450, 475, then 487, which is
    		// within 20 of the goal and snaps to 500.
    		h = (h + h_goal) / 2;
    	} else {
    		h = h_goal;
    	}
    	
    	if (h != h_goal) {
    		if (Math.abs(h - h_goal) < 20) {
    			h = h_goal;
    		} else {
	    		// Each pass that is still 20 or more away schedules another pass on the event
	    		// thread, which drives the animation.
	    		SwingUtilities.invokeLater(() -> configureBounds());
    		}
    	}
    	
    	// The sidebar always sits at x 20, y 30.
    	setBounds(x, y, w, h);
    	revalidate();
		repaint();
    }
    
    private void closeTipsOverlay()
    {
    	// Removes any tips overlay from the display's control layer; failures are only printed.
    	try {
	    	ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer()
				.removeWorldControl(TipsOverlay.class);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
}
