/*
 * Replaces the sidebar pane with a chat pane for the given object, unless an open editor should be
 * kept. Each instance remembers one object at construction; perform builds a new pane every time
 * it runs.
 */
package org.cymetix.manager.sidebar.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;

import org.cymetix.api.object.RRObject;
import org.cymetix.manager.object.view.ChatSidebar;
import org.cymetix.manager.util.HyperlinkButton;

public class ShowDialogChat extends AbstractAction {

  /**
   * Stays null when the no-argument constructor is used, and is passed to ChatSidebar unchanged.
   */
  RRObject o = null;

  public ShowDialogChat () {
    configure();
  }

  public ShowDialogChat (RRObject o) {
    configure();
    this.o = o;
  }

  private void configure () {

    enabled = true;

    putValue(Action.NAME, "Show dialog chat...");
    putValue(Action.SMALL_ICON, new ImageIcon(
            getClass().getResource(
                    "/org/cymetix/manager/palette/iconset1/factoid_unselected.png")));

  }

  public void perform() {

    // If the user cancels on an open editor, nothing is shown and the current pane stays.
    if (SidebarActions.isEditorAlreadyOpen()) return;

    SidebarActions.getSidebar().setSidebarPane(new ChatSidebar(o));

  }

  public void actionPerformed(ActionEvent e) { perform(); }
  
  public JButton hyperlink() {
    return new HyperlinkButton (this);
  }

}
