/*
 * Lets the user recentre the map on one object. When fired, it reads the application's shared
 * display position, looks up the object's state for the date that display is showing, and passes
 * that state to the display position as a new action.
 */
package org.cymetix.manager.sidebar.action;

import java.awt.event.ActionEvent;

import javax.swing.JButton;

import org.cymetix.api.object.RRObject;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.DisplayPositionAction;
import org.cymetix.manager.util.FactoidButton;
import org.cymetix.manager.util.HyperlinkButton;
import org.cymetix.manager.util.ToolButtonAction;
import org.cymetix.manager.util.ToolIcon;

public class CenterInMapAction extends ToolButtonAction {

  /**
   * Fixed at construction, so the action always refers to this one object.
   */
  RRObject object;
  
  public CenterInMapAction (RRObject object) {
    super("Center", new ToolIcon("159.png"));
    this.object = object;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    
    DisplayPosition dp =
            ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();

    // The state is taken at the display's own calendar date, so the result depends on the date
    // being shown when the action fires, not when it was built.
    dp.addAction(new DisplayPositionAction(object.stateOn(dp.getCalendarDate())));
    
  }

  /**
   * Each call returns a new button that wraps this same action.
   */
  public JButton hyperlink() {
    return new HyperlinkButton (this);
  }
  
  public JButton toButton() {
    return new FactoidButton(this);
  }

}
