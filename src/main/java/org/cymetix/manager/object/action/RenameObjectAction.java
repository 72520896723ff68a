/*
 * Opens a factoid editor set up for a new altname metadata factoid on the object by sending a
 * pane-switch event to the registered sidebar listener. It reuses the object, listener field and
 * icon from AddFactoidAction, and its chaining methods return this subtype.
 */
package org.cymetix.manager.object.action;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JButton;

import org.cymetix.api.object.RRObject;
import org.cymetix.manager.object.edit.FactoidEditorSidebar;
import org.cymetix.manager.sidebar.SidebarEvent;
import org.cymetix.manager.sidebar.SidebarListener;
import org.cymetix.manager.sidebar.action.SidebarActions;
import org.cymetix.manager.util.HyperlinkButton;
import org.cymetix.manager.util.tools.Tips;

public class RenameObjectAction extends AddFactoidAction {

    String proposedName = null;

    public RenameObjectAction(RRObject object) {
        super(object);
        this.putValue(Action.NAME, "Rename object");
        this.putValue(Action.SMALL_ICON, FACTOID_ICON);
    }

    public RenameObjectAction(RRObject object, String proposedName) {
        super(object);
        this.proposedName = proposedName;

        this.putValue(Action.NAME, "Rename object");
        this.putValue(Action.SMALL_ICON, FACTOID_ICON);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Counted as an add-factoid tip even when no listener is registered.
        Tips.performedAction(Tips.Tip.ADD_FACTOID);
        // Without a listener the action does nothing beyond recording the tip.
        if(editorActionListener != null) {

            // The editor is built lazily by the supplier when the sidebar switches panes.
            editorActionListener.actionPerformed(new SidebarEvent.SidebarSwitchPaneEvent(() -> {
                FactoidEditorSidebar fes = new FactoidEditorSidebar(object, SidebarActions.getDisplayPosition());
                return fes.configureForNewMetaDataFactoid("altname");
            }));
        }
    }

    public JButton hyperlink() {
        return new HyperlinkButton(this);
    }

    @Override
    public RenameObjectAction addListener(SidebarListener listener) {
        this.editorActionListener = listener;
        return this;
    }

    @Override
    public RenameObjectAction active(boolean isWorldEditable) {
        // The enabled state simply follows whether the world is editable.
        this.setEnabled(isWorldEditable);
        return this;
    }

}
