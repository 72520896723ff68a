/*
 * Contract for controls that let property-change listeners register and unregister for closing,
 * with a shared CLOSE_EVENT name.
 */
package org.cymetix.manager.display;

import java.beans.PropertyChangeListener;

public interface CloseableControl {

    public static final String CLOSE_EVENT = "CLOSE_EVENT";

    public void addCloseListener(PropertyChangeListener propChangeListener);

    public void removeCloseListener(PropertyChangeListener propChangeListener);
}
