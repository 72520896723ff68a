/*
 * Option pane look-and-feel delegate built on FlatLaf's that shows the dialog's button labels in
 * upper case.
 */
package org.cymetix.manager.util;

import com.formdev.flatlaf.ui.FlatOptionPaneUI;

import java.awt.Component;
import java.awt.Container;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class ToolOptionPaneUI extends FlatOptionPaneUI
{
  /**
   * Static factory that Swing's UIManager calls by reflection when this class is registered as the
   * option pane UI.
   */
  public static ComponentUI createUI( JComponent component ) {
    return new ToolOptionPaneUI();
  }

  @Override
    protected Container createButtonArea() {

    Container area = super.createButtonArea();
    Component[] userComponents = area.getComponents();
    for(Component component: userComponents){
      if ( component instanceof JButton ) {
        JButton button = (JButton) component;
        // Read before setText because a JButton with no explicit action command reports its text
        // as the command. Setting it back keeps listeners seeing the original mixed-case label.
        // Locale.ROOT keeps the upper-casing the same in every locale.
        String actionCommand = button.getActionCommand();
        String text = button.getText();
        if (text != null) {
          // Upper-case the label but keep the original action command.
          button.setText(text.toUpperCase(Locale.ROOT));
          button.setActionCommand(actionCommand);
        }
      }
    }

    return area;
  }
}
