package org.cymetix.manager.object.action;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.cymetix.api.data.Factoid;
import org.cymetix.manager.util.FactoidTransfer;
import org.cymetix.manager.util.UIReference;

/**
 * This copies factoid(s) to the system clipboard in such a way that they can
 * be pasted (see EditContentFactoidAction).
 */
public class CutFactoidAction extends AbstractAction {

	private Factoid factoid = null;
	private List<Factoid> list = null;
	
	public CutFactoidAction() {
		putValue(Action.NAME, "Cut factoid");
		putValue(Action.SMALL_ICON, UIReference.ICON_CUT);
	}
	
	public CutFactoidAction(Factoid f) {
		this();
		factoid = f;
		// Only the user's own factoids can be cut. Baseline factoids leave the action disabled.
		setEnabled(f.isUser());
	}
	
	public CutFactoidAction(List<Factoid> list) {
		this();
		this.list = list;
		// The action is enabled only if every listed factoid is the user's own. An empty list
		// passes allMatch and so enables it.
		setEnabled(list.stream().allMatch((f) -> {
			return f.isUser();
		}));
		putValue(Action.NAME, (list.size() > 1 ? "Cut factoids" : "Cut factoid"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A shared action built without a factoid takes the one carried as the event source for
		// this event only.
		Factoid given = factoid;
		if ((factoid == null) && (list == null) && (e.getSource() instanceof Factoid)) {
			factoid = (Factoid)e.getSource();
		}
		
		perform();
		factoid = given;
	}

	public void perform() {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

		// Each constructor sets at most one of factoid and list, so only one transfer ever reaches
		// the clipboard.
		if (factoid != null) {
			clipboard.setContents(new FactoidTransfer(factoid), null);
		}
		if (list != null) {
			clipboard.setContents(new FactoidTransfer(list), null);
		}
	}

}
