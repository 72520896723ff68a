/*
 * Moves the map view to the object's coordinate as of the date the display is showing. It passes a
 * fixed second value of 0.0004 with that coordinate to the display position's new action.
 */
package org.cymetix.manager.sidebar.action;

import java.awt.event.ActionEvent;

import javax.swing.JButton;

import org.cymetix.api.object.RRObject;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.DisplayPositionAction;
import org.cymetix.manager.util.HyperlinkButton;
import org.cymetix.manager.util.ToolButtonAction;
import org.cymetix.manager.util.ToolIcon;

public class ZoomToNationLevelAction extends ToolButtonAction {

  /**
   * Fixed at construction.
   */
  RRObject object;

  public ZoomToNationLevelAction (RRObject object) {
    super("Zoom to nation level", new ToolIcon("063.png"));
    this.object = object;
  }

  @Override
  public void actionPerformed(ActionEvent e) {

    DisplayPosition dp =
      ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();

    // The coordinate comes from the object's state on the display's current date, so the target
    // follows the date being shown when the action fires.
    dp.addAction(new DisplayPositionAction(object.stateOn(dp.getCalendarDate()).coordinate(), 0.0004));

  }

  public JButton hyperlink() {
    return new HyperlinkButton (this);
  }

}
