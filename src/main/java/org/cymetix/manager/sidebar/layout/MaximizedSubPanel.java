/*
 * Constraints for a sub-panel in the top-left cell, spanning ten columns and growing both ways,
 * with 5-pixel gaps on every side except the bottom.
 */
package org.cymetix.manager.sidebar.layout;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public class MaximizedSubPanel extends GridBagConstraints {

  public MaximizedSubPanel () {

    gridx = 0;
    gridy = 0;
    fill = GridBagConstraints.BOTH;
    gridwidth = 10;
    weightx = 1.0;
    weighty = 1.0;
    insets = new Insets(5,5,0,5);

  }
  
}
