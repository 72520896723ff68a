/*
 * Constraints that place sub-panels one after another along row 100 at natural size, with 5-pixel
 * gaps except on the right.
 */
package org.cymetix.manager.sidebar.layout;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public class MinimizedSubPanel extends GridBagConstraints {

  public MinimizedSubPanel () {

    gridx = GridBagConstraints.RELATIVE;
    gridy = 100;
    insets = new Insets(5,5,5,0);
    
  }
  
}
