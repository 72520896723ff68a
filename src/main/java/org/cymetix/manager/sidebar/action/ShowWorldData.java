/*
 * Shows the world pane in its default view when fired. Before swapping panes, it asks
 * SidebarActions whether an open editor may be replaced, and it does nothing if the user cancels.
 */
package org.cymetix.manager.sidebar.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;

import org.cymetix.manager.sidebar.WorldSidebar;
import org.cymetix.manager.util.HyperlinkButton;

public class ShowWorldData extends AbstractAction {

  public ShowWorldData () {
    configure();
  }

  private void configure() {
    
    enabled = true;

    putValue(Action.NAME, "Show world data...");
    putValue(Action.SMALL_ICON, new ImageIcon(
            getClass().getResource(
                    "/org/cymetix/manager/palette/iconset1/factoid_unselected.png")));
    
  }

  public void perform() {
    
    // Returns early when the user chooses to keep an open editor.
    if (SidebarActions.isEditorAlreadyOpen()) return;
    
    // Unlike ShowWorldTypes or ShowWorldCitations, no show call is made, so the pane opens in its
    // default view.
    SidebarActions.getSidebar().setSidebarPane(new WorldSidebar());
    
  }

  public void actionPerformed(ActionEvent e) { perform(); }

  public JButton hyperlink() {
    return new HyperlinkButton (this);
  }

}
