/*
 * Constraints that stack each sub-panel in the next row of column zero, spanning ten columns and
 * stretched only horizontally, with no bottom gap.
 */
package org.cymetix.manager.sidebar.layout;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public class TwoRowSubPanel extends GridBagConstraints {

  public TwoRowSubPanel () {
    
    gridx = 0;
    gridy = GridBagConstraints.RELATIVE;
    fill = GridBagConstraints.HORIZONTAL;
    gridwidth = 10;
    weightx = 1.0;
    insets = new Insets(5,5,0,5);
    
  }
  
}
