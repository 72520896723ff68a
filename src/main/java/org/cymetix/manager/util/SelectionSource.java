package org.cymetix.manager.util;

/**
 * Lets selection listeners register and unregister to receive SelectionEvents.
 */
public interface SelectionSource {
	
	public void addSelectionListener(SelectionListener l);
	
	public void removeSelectionListener(SelectionListener l);
	
}
