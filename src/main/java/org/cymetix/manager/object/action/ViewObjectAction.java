/*
 * Opens an object viewer sidebar for one object when the action fires. All instances share one
 * lazily created viewer in the static field. Each firing points that viewer at the action's
 * object, shows its factoids page, connects it to the world selection manager and adds it to the
 * world control layer inside a new Widebar.
 */
package org.cymetix.manager.object.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;

import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.object.view.ObjectViewerWidebar;
import org.cymetix.manager.sidebar.Widebar;
import org.cymetix.manager.sidebar.action.SidebarActions;
import org.cymetix.manager.util.HyperlinkButton;
import org.cymetix.manager.util.SelectionListener;

public class ViewObjectAction extends AbstractAction {
	
	/**
	 * Shared by every instance of this action and created on the first firing. It is also the lock
	 * that serializes the viewer setup.
	 */
	public static ObjectViewerWidebar ov = null;
	
	protected RRObject object = null;
	protected Class<? extends Relationship> rtype = null;
	
	SelectionListener callbackListener = null;
	
	public ViewObjectAction(
			RRObject object,
			Class<? extends Relationship> rtype,
			String name,
			Icon icon) {
		super(name, icon);
		
		this.object = object;
		this.rtype = rtype;
	}
	
	public ViewObjectAction(
			RRObject object,
			Class<? extends Relationship> rtype,
			SelectionListener listener) {
		// Delegates with an empty name and no icon, then also keeps the selection listener.
		this(object, rtype, "", null);
		callbackListener = listener;
	}
	
	public ViewObjectAction(RRObject object, SelectionListener listener) {
		this(object, null, listener);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		
		if (ov == null)
			ov = new ObjectViewerWidebar();
		synchronized (ov) {
			// Nothing changes while an editor is already open, so the shared viewer keeps its
			// previous object and listeners.
			if (SidebarActions.isEditorAlreadyOpen())
				return;
			// Set the editor as the new wideboard
			ov.setDisplayPosition(SidebarActions.getDisplayPosition());
			ov.setObject(object);
			ov.setNowShowing(ObjectViewerWidebar.Showing.FACTOIDS);
			if (callbackListener != null)
				ov.addSelectionListener(callbackListener);
			ApplicationFrame.getApplicationFrame().getWorldSelectionManager()
				.connectSelectionSource(ov);
			ApplicationFrame.getApplicationFrame().getDisplay()
				.getWorldControlLayer()
				.addWorldControl(new Widebar(ov));
		}
	}
	
	/**
	 * Returns a new jButton component for the action.
	 */
	public JButton hyperlink(){
		return new HyperlinkButton(this);
	}
	
}
