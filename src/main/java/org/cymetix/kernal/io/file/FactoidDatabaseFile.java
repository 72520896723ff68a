/*
 * Reads and writes a world's factoid database as a Java object stream of repeating records, each a
 * Name followed by its factoid list and then its void list. read collects the records into two
 * maps and hands them to the single registered listener, while write emits records in the same
 * order from the world's database. waitUntilDownloaded polls isInstalled for the installed
 * database file, and copyToBaseline moves the file into the model location.
 */
package org.cymetix.kernal.io.file;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;

import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.world.FactoidDatabase;
import org.cymetix.api.world.World;
import org.cymetix.kernal.io.InstalledFile;

public class FactoidDatabaseFile {

  final World world;
  final InstalledFile file;

  public FactoidDatabaseFile(World w, InstalledFile s) {
    world = w; file = s;
  }

  public InstalledFile getFile() { return file; }

  public synchronized void read() throws IOException, InvalidClassException, ClassNotFoundException {

    HashMap<Name, List<Factoid>> loadedFactoids = new HashMap<>();
    HashMap<Name, List<org.cymetix.api.data.Void>> loadedVoids = new HashMap<>();
    ObjectInputStream ois = new ObjectInputStream(file.toInputStream());

    // End of stream is the only loop exit; a record cut short after its factoid list keeps that
    // list but gets no voids entry.
    boolean moreToRead = true;
    while (moreToRead) {
      try {
        Name n = (Name)ois.readObject();
        List<Factoid> flist = (List<Factoid>)ois.readObject();
        loadedFactoids.put(n, flist);

        List<org.cymetix.api.data.Void> vlist = (List<org.cymetix.api.data.Void>)ois.readObject();
        loadedVoids.put(n, vlist);
      } catch (EOFException eof) { moreToRead = false; }
    }

    ois.close();

    // Without a listener, the loaded maps are simply dropped.
    if (listener != null) listener.dataFileIsReady(loadedFactoids, loadedVoids);
  }
  public synchronized void write() throws IOException, FactoidDatabase.FactoidDatabaseException {
    // Opening the output stream truncates any existing file, and the record order written below
    // must match the order read expects.
    FileOutputStream fos = new FileOutputStream(file.toFile());
    ObjectOutputStream oos = new ObjectOutputStream(fos);
    for (Name n : world.factoidDatabase().getObjectNames()) {
      oos.writeObject(n);
      oos.writeObject(world.factoidDatabase().getByObject(n));
      oos.writeObject(world.factoidDatabase().getVoidsByObject(n));
    }
    oos.close();
  }

  public synchronized void copyToBaseline() throws IOException {
    if (!System.getProperty("user.name").equals("baselineeditor")) {
      throw new IOException("You do not have permission\nto modify the baseline\n\"Reality\" world.");
    }

    // Write the factoid database to the baseline location under "model"!
    File origin = file.toFile();
    File destination = (new InstalledFile("model/database.obj")).toFile();
    // renameTo moves rather than copies, so on success the file no longer exists at its original
    // location; a false result becomes an IOException.
    boolean success = origin.renameTo(destination);
    if (!success) throw new IOException("Running Reality could not move " + origin + " to " + destination);
  }

// -----------------
// -- Isinstalled --
// -----------------

  private boolean isInstalled = false;
  public synchronized boolean isInstalled() {

    // The flag only ever changes from false to true, so once the file has been found it is never
    // checked again.
    if (!isInstalled) {
      try {
        InstalledFile test = new InstalledFile("model/database.obj");
        if (test.exists()) isInstalled = true;
      } catch (Exception e) {/* not yet available */}
    }

    return isInstalled;
  }

  /**
   * Both values are in seconds: 200 seconds of waiting at 5 seconds per try gives at most 40
   * checks.
   */
  public static final int MAXWAIT4DATABASE = 200;
  private static final int TIMEBETWEENRETRIES = 5;
  public synchronized void waitUntilDownloaded() throws FactoidDatabase.FactoidDatabaseException {
    int timeSpendWaiting = 0;
    while (timeSpendWaiting < MAXWAIT4DATABASE) {
      Object wait = new Object();
      // Nothing notifies this local object, so the wait is a plain 5-second pause; an interrupt
      // just ends the pause early, and this object's lock stays held throughout.
      synchronized(wait) { try { wait.wait(1000*TIMEBETWEENRETRIES); } catch (InterruptedException e) {} }
      if (isInstalled()) {
        if (listener != null) listener.dataFileIsDownloaded();
        return;
      }
      timeSpendWaiting+=TIMEBETWEENRETRIES;
    }

    throw new FactoidDatabase.FactoidDatabaseException();
  }

  private FactoidDatabaseFileListener listener = null;
  /**
   * Only one listener is kept; a second call replaces the first.
   */
  public void addDataListener(FactoidDatabaseFileListener listener) { this.listener = listener; }
  public interface FactoidDatabaseFileListener {
    void dataFileIsDownloaded();
    void dataFileIsReady(HashMap<Name, List<Factoid>> factoids, HashMap<Name, List<org.cymetix.api.data.Void>> voids);
  }
}
