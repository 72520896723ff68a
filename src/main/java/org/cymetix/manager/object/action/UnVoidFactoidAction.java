/*
 * Swing action labelled "Un-void factoid" with the shared factoid icon; it keeps the factoid to
 * act on and hands off to perform when triggered.
 */
package org.cymetix.manager.object.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.cymetix.api.data.Factoid;

public class UnVoidFactoidAction extends AbstractAction {

	@SuppressWarnings("serial")
	private UnVoidFactoidAction() {
		super();
		putValue(NAME,"Un-void factoid");
		putValue(SMALL_ICON,AddFactoidAction.FACTOID_ICON);
	}
	private Factoid factoid = null;
	public UnVoidFactoidAction(Factoid f) {
		this();
		factoid = f;
		this.setEnabled(!f.isUser() && f.isVoided);
		this.setEnabled(false);
	}
	@Override
	public void actionPerformed(ActionEvent e) {

		// Without a factoid from construction, the event source is cast to Factoid and kept for
		// later calls.
		factoid = (factoid==null?(Factoid)e.getSource():factoid);
		perform();

	}
	public void perform() { }
}
