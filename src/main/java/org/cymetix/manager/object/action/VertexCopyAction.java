/*
 * Copies the edited territory's regions to the application clipboard as a factoid, which
 * VertexPasteAction later reads back.
 */
package org.cymetix.manager.object.action;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Region;
import org.cymetix.manager.object.edit.VertexHandleManager;
import org.cymetix.manager.util.Clipboard;
import org.cymetix.manager.util.ToolButtonAction;
import org.cymetix.model.world.location.relationship.TerritoryData;

public class VertexCopyAction extends ToolButtonAction {

	private final VertexHandleManager vhManager;
	public VertexCopyAction(String command, Icon icon, String tooltip, VertexHandleManager vhManager) {
		super(command, icon, tooltip);
		this.vhManager = vhManager;
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		
		// The cast requires the editor to hold TerritoryData; all of its regions are serialized
		// into one string.
		final String content = Region.toFactoidFormat(((TerritoryData)vhManager.editor().getData()).regions());
		
		// The "[Territory]" prefix is what VertexPasteAction checks before parsing; the factoid
		// takes the edited object's name, the displayed date and a general-knowledge citation.
		final Factoid factoid = new Factoid(
			vhManager.object().name(),
			vhManager.getDisplayPosition().getCalendarDate(),
			"[Territory] has "+content,
			Citation.lookup("General Knowledge"));
		
		Clipboard.getClipboard().setFactoid(factoid);
		
	}
	
}
