package org.cymetix.manager.util;

/**
 * Callback that receives a SelectionEvent describing what was picked.
 */
public interface SelectionListener {
	
	public void objectSelected(SelectionEvent e);

}
