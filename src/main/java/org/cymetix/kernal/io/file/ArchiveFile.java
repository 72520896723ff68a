/*
 * Creates timestamped archive copies of a factoids file under the world's factoids/archive folder
 * and recovers the archive time from the file name. Construction copies the full text of the given
 * file's source into the new archive source.
 */
package org.cymetix.kernal.io.file;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.cymetix.api.world.World;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.WorldManagementUtilities;

/** An archived copy of a MyFactoidsFile, named after the time it was archived. */
public class ArchiveFile extends WorldXMLFile {

  /** Parse an existing archives file. */
  public ArchiveFile(World w, Source s) throws IOException { super(w, s); }
  /** Create a new archives file holding a copy of the given factoids file. */
  public ArchiveFile(World w, MyFactoidsFile my) throws IOException {
    super(w, null);

    // The name embeds the creation time in milliseconds, which getDate later parses back out.
    String filename = "Archive_" + System.currentTimeMillis() + ".xml";

    // Only local FILE and USERHOME sources are given an archive path and directory here.
    switch (world.persistence().source().getProtocol()) {
    case FILE:
    case USERHOME:
      // Make sure, if a local file, that the */factoids/archive dir exists!
      WorldManagementUtilities.validateWorldDirectoryStructure(world);
      source = new Source(world.persistence().source() + "factoids" + File.separator + "archive" + File.separator + filename);
      try {
        File dir = new Source(world.persistence().source() + "factoids" + File.separator + "archive").toFile();
        if (!dir.exists() || !dir.isDirectory()) {
          // mkdir creates only the last directory level, and its boolean result is not checked.
          dir.mkdir();
        }
      } catch (Exception e) { throw new IOException("Can not create the archives directory."); }
      break;
    }

    IOUtilities.writeStringToFile(source, IOUtilities.loadFileAsString(my.source));
  }

  /** Use this ArchiveFile to determine the date that it was archived. */
  public final Date getDate() {
    Date d = new Date();

    try {
      String f = source.getValue();
      // Takes the digits between "Archive_" and ".xml", so a file named Archive_12345.xml gives
      // 12345 ms after the epoch.
      d.setTime(Long.parseLong(f.substring(f.indexOf("Archive_") + "Archive_".length(), f.indexOf(".xml"))));
    } catch (Exception e) {
      // A name that does not parse falls back to the file's last-modified time, and then to the
      // current time.
      try {
        d.setTime(source.toFile().lastModified());
      } catch (Exception e1) { d.setTime(System.currentTimeMillis()); }
    }

    return d;
  }
}
