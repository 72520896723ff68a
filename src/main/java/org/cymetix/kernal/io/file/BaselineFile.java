/*
 * Loads a world XML file and tags its Source with the property baseline=true once the superclass
 * constructor has run.
 */
package org.cymetix.kernal.io.file;

import org.cymetix.api.world.World;
import org.cymetix.kernal.io.Source;

public class BaselineFile extends WorldXMLFile {

  public BaselineFile(World w, Source s) {
    super(w, s);

    // Mark the source of this XML file as a baseline for future reference
    s.setProperty("baseline", "true");
  }
}
