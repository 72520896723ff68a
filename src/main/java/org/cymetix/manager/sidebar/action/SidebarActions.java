/*
 * Static helpers that find the sidebar and display position through the application frame
 * singleton. They also guard against losing work in an open editor, and every sidebar action calls
 * this guard before replacing the pane.
 */
package org.cymetix.manager.sidebar.action;

import javax.swing.JOptionPane;

import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.create.ObjectCreator;
import org.cymetix.manager.object.create.ObjectImporterByLocation;
import org.cymetix.manager.object.edit.FactoidEditorSidebar;
import org.cymetix.manager.sidebar.Sidebar;

public class SidebarActions {
  
  static public Sidebar getSidebar () {
    // The cast assumes the control registered under Sidebar.class is a Sidebar.
    Sidebar s = (Sidebar) ApplicationFrame.getApplicationFrame()
                                          .getDisplay()
                                          .getWorldControlLayer()
                                          .getWorldControl(Sidebar.class);
    return s;
  }
  
  static public DisplayPosition getDisplayPosition () {
    DisplayPosition dp = ApplicationFrame.getApplicationFrame()
                                         .getDisplay()
                                         .getDisplayPosition();
    return dp;
  }
  
  /**
   * Returns true only when the pane is an editor, creator or importer and the user picks cancel.
   * Any other pane or answer returns false, so the caller goes on to replace the pane.
   */
  static public boolean isEditorAlreadyOpen () {
    Sidebar s = getSidebar(); 
    if ( (s.getSidebarPane() instanceof FactoidEditorSidebar) ||
         (s.getSidebarPane() instanceof ObjectCreator) ||
         (s.getSidebarPane() instanceof ObjectImporterByLocation)
       ) {
      // The dialog is shown only for those three pane types, and only its cancel result blocks the
      // caller.
      if (ApplicationFrame.getApplicationFrame().getWorldControlLayer().checkWithUserAboutHowToHandleAnOpenEditor() == JOptionPane.CANCEL_OPTION)
        return true;      
    }
    return false;
  }

}
