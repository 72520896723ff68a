/*
 * Shows a single arbitrary component in a panel that fills most of the world control layer.
 * Object, display-position calls and the selection-blocking query are passed on to the hosted
 * component when it is itself a WorldControl. Close events from a hosted CloseableControl are
 * re-fired as this panel's own property changes, so listeners registered through addCloseListener
 * hear them. Bounds come from the layer's size, recomputed on pane change, activation, layer
 * change and when the panel grows past its maximum height.
 */
package org.cymetix.manager.sidebar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import org.cymetix.api.object.RRObject;
import org.cymetix.manager.display.CloseableControl;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControl;
import org.cymetix.manager.display.WorldControlLayer;

/**
 * Wide panel hosting a single component
 */
public final class Widebar extends javax.swing.JPanel implements WorldControl
{
    public Widebar() {
    	initComponents();
    	// Starts with no content; setWidebarPane(null) only clears the panel and sets its bounds.
    	setWidebarPane(null);
    }
    
    public Widebar(JComponent pane) {
    	initComponents();
    	setWidebarPane(pane);
    }
    
    private void initComponents() {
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
    
    /**
     * Unlike Sidebar, a panel taller than its maximum is resized from the layer's size rather than
     * clamped.
     */
    private void formComponentResized(java.awt.event.ComponentEvent evt) {
    	int h = Math.min(getHeight(), getMaximumSize().height);
    	if (h != getHeight()) {
    		configureBounds();
    	}
    }
    
    @Override
	public void setMaximumSize(Dimension d)
	{
		super.setMaximumSize(d);
		
		if (getHeight() > getMaximumSize().height) {
			formComponentResized(null);
		}
	}
    
    @Override
	public RRObject getObject() {
    	// Only a hosted component that is itself a WorldControl carries an object; anything else
    	// gives null.
    	if (widebarpane != null && widebarpane instanceof WorldControl) {
    		return ((WorldControl)widebarpane).getObject();
    	}
    	
		return null;
	}
    
    @Override
    public final void setObject(RRObject o) {
    	if (widebarpane != null && widebarpane instanceof WorldControl) {
    		((WorldControl)widebarpane).setObject(o);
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
		// The position is stored even when the hosted component cannot take it.
		dp = displayPosition;
		
		if (widebarpane != null && widebarpane instanceof WorldControl) {
			((WorldControl)widebarpane).setDisplayPosition(displayPosition);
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
		// Setting the same layer again is ignored; a new layer recomputes the bounds from its
		// size.
		if (this.worldControlLayer == worldControlLayer)
		{
			return;
		}
		
		this.worldControlLayer = worldControlLayer;
		configureBounds();
	}
	
    /**
     * Default depth; Sidebar uses -100.
     */
    private int layer = -400;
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
		if (widebarpane != null && widebarpane instanceof WorldControl) {
			((WorldControl)widebarpane).getShouldBlockObjectSelections();
		}
		
		// Returns true whatever component is hosted.
		return true;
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
		// JComponent fires this only when the value changes.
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
	
	///
	// Widebar
	///
	private JComponent widebarpane = null;
	
	public void setWidebarPane(JComponent pane)
    {
    	// A null pane leaves the panel empty.
    	widebarpane = pane;
    	
    	removeAll();
    	if (pane != null) {
    		add(pane);
    	}
    	configureBounds();
    	repaint();
    	
    	// Hosted close events are relayed through relayListener so this panel's close listeners
    	// receive them.
    	if (widebarpane != null && widebarpane instanceof CloseableControl) {
    		((CloseableControl)widebarpane).addCloseListener(relayListener);
    	}
    }
    
    private void configureBounds() {
    	setPreferredSize(null);
    	
    	final int margin = 20;
    	int x = margin;
    	int y = margin+10;
    	// Without a layer the size is 300 by 800; with a 1000 by 700 layer the width is 1000 - 110
    	// - 20 = 870.
    	int w = worldControlLayer == null ? 300 : (worldControlLayer.getWidth() - 110) - margin;
    	// With a 700-high layer the height is 700 - 30 + 8 - 20 = 658, placed at y 30.
    	int h = worldControlLayer == null ? 800 : (worldControlLayer.getHeight() - y + 8) - margin;
    	
    	setBounds(x, y, w, h);
    	revalidate();
    	repaint();
    }
    
    // Forwards close events of the hosted pane to this widebar's listeners
    PropertyChangeListener relayListener = (evt) -> firePropertyChange(
    	evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
}
