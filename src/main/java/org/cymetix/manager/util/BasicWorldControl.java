package org.cymetix.manager.util;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.UIManager;

import org.cymetix.api.object.RRObject;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControl;
import org.cymetix.manager.display.WorldControlLayer;

/**
 * Concrete subclass of `JPanel` that implements `WorldControl`. This class
 * facilitates the definition of new `WorldControl`s by allowing subclass
 * implementations to define control content but not the model state required
 * by `WorldControl`s. Subclasses can extend functionality of `WorldControl`s
 * by overriding `getShould...()` or `getPreferred...()` methods.
 * 
 */
public class BasicWorldControl extends JPanel implements WorldControl
{
    /**
     * Constructor.
     * The new control control must be populated immediately following
     * its instantiation.
     */
    public BasicWorldControl()
    {
        initComponents();
    }
    
    /**
     * Constructor accepting component for display.
     * 
     * @param c The component to display in this control.
     */
    public BasicWorldControl(Component c)
    {
        // Content is added after initComponents so it goes into the BorderLayout set there; with
        // no constraint it is placed in the center.
        initComponents();
        this.add(c);    
        // Sizing to the child's preferred size and laying out at once lets the control be shown
        // without waiting for a parent layout pass.
        this.setSize(c.getPreferredSize());
        this.doLayout();
    }
    
    /**
     * Constructor accepting also associated object and
     * display position.
     * The new control control must be populated immediately following
     * its instantiation.   
     * @param object The object associated with this control.
     * @param dp The position of this control in the platform coordinate
     * space at the time of control creation.
     */
    public BasicWorldControl(RRObject object, DisplayPosition dp)
    {
        initComponents();
        // setObject and setDisplayPosition are final, so calling them from a constructor cannot
        // run subclass code before the subclass is initialized.
        setObject(object);
        setDisplayPosition(dp);
    }
    
    /**
     * Constructor accepting also associated object and
     * display position.
     * 
     * @param c The component to display in this control.
     * @param object The object associated with this control.
     * @param dp The position of this control in the platform coordinate
     * space at the time of control creation.
     */
    public BasicWorldControl(Component c, RRObject object, DisplayPosition dp)
    {
        initComponents();
        setObject(object);
        setDisplayPosition(dp);
        // Object and position are set before the content is added, in the same order as the other
        // constructors.
        this.add(c);    
        this.setSize(c.getPreferredSize());
        this.doLayout(); 
    }
    
    /**
     * Sets up widgets that appear on this control here.
     */
    private void initComponents()
    {
                
        // This calls the overridden setBackground below, so it replaces the UIManager default in
        // jBackgroundColor. Field initializers run before this body, so this gray is the starting
        // color.
        this.setBackground(new java.awt.Color(204, 204, 204));
        this.setLayout(new java.awt.BorderLayout());

    }
    
    /**
     * Starts as the look-and-feel panel color but is overwritten with gray by initComponents in
     * every constructor.
     */
    private Color jBackgroundColor = UIManager.getDefaults().getColor("Panel.background");
    /**
     * Source-over composite at 0.85 alpha, so the background is drawn 85% opaque.
     */
    private AlphaComposite jBackgroundAlpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.85f);
    private boolean jRoundedCorners = true;
    
    private RRObject object = null;
    private DisplayPosition dp;
    private WorldControlLayer worldControlLayer;
    
    /**
    * Returns the lone representative object associated with this control at
    * the time it was created, if any.    
    * @return The representative object associated with this control, if any; `null` else.
    * Subclass implementations may return `null`, for example when there is no representative
    * object, or when this control is comprised of components referring to only a subset of
    * the entities represented by multiple representative objects.
    */
    public RRObject getObject()
    {
        return this.object;
    }
    
    /**
     * Sets the representative object associated with this control.
     * 
     * @param object The representative object associated with this control, if any; `null` else.
     * Subclass implementations may return `null`, for example when there is no representative
     * object, or when this control is comprised of components referring to only a subset of
     * the entities represented by multiple representative objects.
     */
    final public void setObject(RRObject object)
    {
        this.object = object;
    }
    
    /**
     * Returns the position of this control in the platform
     * coordinate space at the time this control was created.
     */
    public DisplayPosition getDisplayPosition()
    {
        return dp;
    }
    
    /**
    * Sets the position of this control in the platform
    * coordinate space at the time this control was created.
    * @param displayPosition Position of this control in the platform 
    * coordinate space at the time this control was created
    */
    final public void setDisplayPosition(DisplayPosition displayPosition)
    {
        dp = displayPosition;
    }
    
    /**
     * Returns `WorldControlLayer` that is managing this control
     * in the `World` display.
     * 
     * @return `WorldControlLayer` that is managing this control
     * in the `World` display.
     */
    @Override
    public WorldControlLayer getWorldControlLayer()
    {
        return worldControlLayer;
    }
    
    /**
     * Sets `WorldControlLayer` that is managing this control
     * in the `World` display. This must be set when this control is
     * added to a `WorldControlLayer` in order for this control to 
     * function correctly.
     * 
     * @param worldControlLayer `WorldControlLayer` that is managing 
     * this control in the `World` display.
     */
    @Override
    public void setWorldControlLayer(WorldControlLayer worldControlLayer)
    {
        // Setting the same layer again returns early and changes nothing.
        if(this.worldControlLayer == worldControlLayer)
            return;
        this.worldControlLayer = worldControlLayer;
    }
    
    private int layer = 0;
    
    /**
     * This depth hint helps the platform determine where to place this control in the 
     * shelf of `WorldControl`s styled like widgets. The platform will 
     * attempt to place `WorldControl`s at layer depths ranging
     * from -100 to 100. `WorldControl`s at depth -100 will be 
     * displayed at the back of the stack, below `WorldControl`s at depth
     * 100 if their positions occupy the same bounds. The default depth 
     * is 0.
     * 
     * @param layer Depth hint in the range -100 [back] to 100 [front].
     */
    @Override
    public void setPreferredLayerDepth(int layer)
    {
        // Stored as given with no clamping, so callers must keep it within -100 to 100.
        this.layer = layer;
    }
    
    /**
     * Returns a hint to the platform regarding where to place this control
     * in the shelf of `WorldControl`s styled like wigets.
     * 
     * @return Depth hint in the range -100 [back] to 100 [front].
     */
    @Override
    final public int getPreferredLayerDepth()
    {
        return layer;
    }
    
    /**
     * Returns whether this control should pass click events to the
     * world or block them itself.
     * 
     * @return `true` if this control should block click events itself,
     * or `false` if it should relay them to the world.
     */
    @Override
    public boolean getShouldBlockObjectSelections()
    {
        // The default relays clicks to the world; subclasses that must keep clicks to themselves
        // override this.
        return false;
    }
    
    private boolean isActive = false;
    
    /**
     * Returns whether this control is active in the current mode.
     * 
     * @return `true` if this control is active in the current mode,
     * or `false` if not.
     */
    @Override
    public boolean isActive()
    {
        return isActive;
    }
    
    @Override
    public void setActive(boolean newValue)
    {
        boolean oldValue = isActive;
        isActive = newValue;
        // JComponent fires only when the old and new values differ, so setting the same state
        // twice notifies nobody.
        firePropertyChange("ACTIVATION_EVENT", oldValue, newValue);
    }
    
    @Override
    public synchronized void addCloseListener(PropertyChangeListener listener) 
    {
        // These listeners receive only events fired under the CLOSE_EVENT name, never the
        // activation events.
        addPropertyChangeListener("CLOSE_EVENT", listener);
    }
    
    @Override
    public synchronized void removeCloseListener(PropertyChangeListener listener)
    {
        removePropertyChangeListener("CLOSE_EVENT", listener);
    }
    
    @Override
    public void addActivationListener(PropertyChangeListener listener)
    {
        // Receives the ACTIVATION_EVENT fired by setActive, carrying the old and new Boolean
        // values.
        addPropertyChangeListener("ACTIVATION_EVENT", listener);
    }
    
    @Override
    public void removeActivationListener(PropertyChangeListener listener)
    {
        removePropertyChangeListener("ACTIVATION_EVENT", listener);
    }
    
    /**
     * @return Whether the ends of this control should be drawn rounded.
     */
    final public boolean getRoundedCorners()
    {
        return jRoundedCorners;
    }
    
    /**
     * @param roundedCorners Whether the ends of this control
     * should be drawn rounded.
     */
    final public void setRoundedCorners(boolean roundedCorners)
    {
        jRoundedCorners = roundedCorners;
    }

    /**
     * @return Background color of this control.
     */
    final public Color getBackground()
    {
        // Returns the stored color rather than the Component property, so painting code that calls
        // getBackground sees jBackgroundColor.
        return jBackgroundColor;
    }

    /**
     * @param c Background color of this control.
     */
    final public void setBackground(Color c)
    {
        // Overrides Component.setBackground without calling super, so no background property
        // change is fired and only getBackground here sees the new color.
        jBackgroundColor = c;
    }
    
    
}
