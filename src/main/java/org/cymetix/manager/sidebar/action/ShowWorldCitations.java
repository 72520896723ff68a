/*
 * Shows the world pane switched to its citations view when fired. Like its siblings, it asks
 * SidebarActions about any open editor and does nothing if the user cancels.
 */
package org.cymetix.manager.sidebar.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;

import org.cymetix.manager.sidebar.WorldSidebar;
import org.cymetix.manager.util.HyperlinkButton;

public class ShowWorldCitations extends AbstractAction {

  public ShowWorldCitations () {
    configure();
  }

  private void configure () {

    enabled = true;

    putValue(Action.NAME, "Show world citations");
    putValue(Action.SMALL_ICON, new ImageIcon(
            getClass().getResource(
                    "/org/cymetix/manager/palette/iconset1/factoid_unselected.png")));

  }

  public void perform() {

    // Returns early when the user chooses to keep an open editor.
    if (SidebarActions.isEditorAlreadyOpen()) return;

    // The view is chosen through showCitations on a freshly built pane, and its return value is
    // what gets installed.
    SidebarActions.getSidebar().setSidebarPane(new WorldSidebar().showCitations());

  }

  public void actionPerformed(ActionEvent e) { perform(); }

  public JButton hyperlink() {
    return new HyperlinkButton (this);
  }

}
