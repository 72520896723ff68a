/*
 * Replaces the first edited region's border with a territory border taken from the application
 * clipboard, the counterpart of VertexCopyAction. canPaste tests for a factoid whose content
 * starts with "[Territory]". That test sets the enabled state once at construction, and
 * actionPerformed repeats it before parsing.
 */
package org.cymetix.manager.object.action;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Icon;

import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Region;
import org.cymetix.manager.object.edit.VertexHandleButtonGroup;
import org.cymetix.manager.object.edit.VertexHandleManager;
import org.cymetix.manager.util.Clipboard;
import org.cymetix.manager.util.ToolButtonAction;

public class VertexPasteAction extends ToolButtonAction {

	private final VertexHandleManager vhManager;
	private final VertexEncompassAction.EncompassHighlightListener listener;
	
	public VertexPasteAction(String command,
			 				 Icon icon,
			 				 String tooltip,
			 				 VertexHandleManager vhManager,
			 				 VertexEncompassAction.EncompassHighlightListener listener) {
		super(command, icon, tooltip);
		this.vhManager = vhManager;
		this.listener = listener;
		setEnabled(canPaste());
	}
	
	public boolean canPaste() {
		return (Clipboard.getClipboard().getFactoid()
				.filter(factoid -> factoid.content!=null && factoid.content.startsWith("[Territory]"))
				.isPresent());
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		
		try {
			
			Factoid factoid = Clipboard.getClipboard().getFactoid().orElse(null);
			
			if (factoid==null || factoid.content==null || !factoid.content.startsWith("[Territory]"))
				return;
			
			// Parsing starts at the first '=' in the content, with the '=' included; only the
			// first parsed region's border is used.
			final List<Region.Editable> regions = Region.fromFactoidFormat(
					factoid.content.substring(factoid.content.indexOf("=")));
			
			// The border is reset and refilled in place on the first button group's region; then
			// the handles are resynced and the listener is notified as after an encompass.
			final Region.Editable editor_region = ((VertexHandleButtonGroup.Cyclic)vhManager.buttongroups().get(0)).getRegion();
			editor_region.resetBorder();
			editor_region.addBorderCoordinate(regions.get(0).getBorderAsCoordinates());
			
			vhManager.matchHandlesToData();
			
			listener.encompassPerformed();
		
		} catch (Exception ex) {
			// Any exception in parsing or editing is only printed, and the listener is then not
			// notified.
			ex.printStackTrace();
		}
	}

}
