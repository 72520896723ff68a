package org.cymetix.manager.display;

import java.beans.PropertyChangeListener;

import org.cymetix.api.object.RRObject;

/**
 * A control placed on the world display. The layer and the display position may be null, and the
 * control can ask to be closed or activated through its listeners.
 */
public interface WorldControl extends CloseableControl {

	/**
	 * Implementations and their listeners both refer to this name, so it has to stay the same on
	 * both sides.
	 */
	static final String ACTIVATION_EVENT = "ACTIVATION_EVENT";

	/**
	 * {@return the WorldControlLayer that this control is used in.}
	 * {@code null} indicates no intended layer.
	 */
	public WorldControlLayer getWorldControlLayer();

	/**
	 * {@code null} indicates no intended layer.
	 */
	public void setWorldControlLayer(WorldControlLayer worldControlLayer);

	/**
	 * {@return the DisplayPosition that this control represents.}
	 * {@code null} indicates no particular DisplayPosition
	 */
	public DisplayPosition getDisplayPosition();

	/**
	 * {@code null} indicates no particular DisplayPosition.
	 */
	public void setDisplayPosition(DisplayPosition displayPosition);


	/** {@return the object that this control is showing data about} */
	public RRObject getObject();

	/** Sets the object that this control displays information about. */
	public void setObject(RRObject object);

	/**
	 * @return true if this control wants object selections to be blocked while it is shown.
	 */
	public boolean getShouldBlockObjectSelections();

	public boolean isActive();
	public void setActive(boolean active);

	public void setPreferredLayerDepth(int preferredLayerDepth);
	public int getPreferredLayerDepth();

	/**
	 * Adds a "close" property listener, which will be notified when a WorldControl decides that it does
	 * not want to continue existing.
	 *
	 * @param listener the PropertyChangeListener that will be notified when the world control wants
	 *        	to close down.
	 */
	public void addCloseListener(PropertyChangeListener listener);

	/**
	 * Removes a "close" property change listener that has already been passed to addCloseListener()
	 * before. If the listener is not in the current list, nothing happens.
	 *
	 * @param listener the PropertyChangeListener that has already been registered.
	 */
	public void removeCloseListener(PropertyChangeListener listener);

	/**
	 * Adds a "activation" property listener, which will be notified when a WorldControl decides
	 * that it has to become focused and come to the front of the GUI interaction.
	 *
	 * @param listener the PropertyChangeListener that will be notified when the world control
	 *        	wants to be more focused on.
	 */
	public void addActivationListener(PropertyChangeListener listener);

	/**
	 * Removes a "activation" property change listener that has already been passed to
	 * addActivationListener() before. If the listener is not in the current list, nothing happens.
	 *
	 * @param listener the PropertyChangeListener that has already been registered.
	 */
	public void removeActivationListener(PropertyChangeListener listener);
}
