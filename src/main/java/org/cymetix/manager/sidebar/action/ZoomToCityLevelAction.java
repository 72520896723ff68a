/*
 * Moves the map view to the object's coordinate as of the date the display is showing. It passes a
 * fixed second value of 0.000003 with that coordinate to the display position's new action.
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

public class ZoomToCityLevelAction extends ToolButtonAction {

  /**
   * Fixed at construction.
   */
  RRObject object;

  public ZoomToCityLevelAction (RRObject object) {
    super("Zoom to city level", new ToolIcon("063.png"));
    this.object = object;
  }

  @Override
  public void actionPerformed(ActionEvent e) {

    DisplayPosition dp =
      ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();

    // Only the coordinate is passed, not the whole state as in CenterInMapAction, together with
    // the constant 0.000003. This constant, with the label, is the only difference from
    // ZoomToNationLevelAction.
    dp.addAction(new DisplayPositionAction(object.stateOn(dp.getCalendarDate()).coordinate(), 0.000003));

  }

  public JButton hyperlink() {
    return new HyperlinkButton (this);
  }

}
