/*
 * Shows the world pane listing types, or focused on one type if one was given. The no-argument
 * constructor sets the label and icon, and the typed constructor chains to it before storing the
 * type.
 */
package org.cymetix.manager.sidebar.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.manager.sidebar.WorldSidebar;
import org.cymetix.manager.util.HyperlinkButton;

public class ShowWorldTypes extends AbstractAction {

  /**
   * Null selects the list of all types; otherwise perform opens that single type.
   */
  private RRObjectType type = null;
  
  public ShowWorldTypes () {

    enabled = true;

    putValue(Action.NAME, "Show world types");
    putValue(Action.SMALL_ICON, new ImageIcon(
            getClass().getResource(
                    "/org/cymetix/manager/palette/iconset1/factoid_unselected.png")));

  }

  public ShowWorldTypes (RRObjectType type) {
    // Runs the label and icon setup first so both constructors end up configured the same way.
    this();
    this.type = type;
  }

  public void perform() {

    if (SidebarActions.isEditorAlreadyOpen()) return;

    // Decides between showTypes and showType(type) once per call, always on a new pane.
    if (type == null)
      SidebarActions.getSidebar().setSidebarPane(new WorldSidebar().showTypes());
    else
      SidebarActions.getSidebar().setSidebarPane(new WorldSidebar().showType(type));

  }

  public void actionPerformed(ActionEvent e) { perform(); }
  
  public JButton hyperlink() {
    return new HyperlinkButton (this);
  }

}
