/*
 * A GridBagConstraints preset that puts a component in the first cell and stretches it to take all
 * spare space.
 */
package org.cymetix.manager.sidebar.layout;

import java.awt.GridBagConstraints;

public class BasicBox extends GridBagConstraints {

  public BasicBox () {

    gridx = 0;
    gridy = 0;
    fill = GridBagConstraints.BOTH;
    weightx = 1.0;
    weighty = 1.0;
    
  }
  
}
