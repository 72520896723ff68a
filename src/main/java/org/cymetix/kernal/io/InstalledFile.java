/*
 * Resolves a path relative to the installation directory and hands it out as a File, a fresh input
 * stream, an image or a Source. The File is built on the first toFile call and reused after that.
 * The static check method and InstallationStatus form a fluent chain. ifInstalled or
 * ifNotInstalled sets a flag, and then and thenInstall read that flag to decide whether to act.
 */
package org.cymetix.kernal.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.cymetix.kernal.util.BufferedImageWrapper;
import org.cymetix.manager.util.tools.UpdateAvailable;

public class InstalledFile {
	private final static Logger log = Logger.getLogger(InstalledFile.class.getSimpleName());
	
	private final String filename;
	/**
	 * Stays null until toFile first builds it; later calls return the same instance.
	 */
	private File file=null;
	
	/**
	 * 
	 * @param filename Required, relative to the installation path. A leading "/" is removed.
	 */
	public InstalledFile(String filename) {
		// The name is appended directly to the installed path, so "/img/a.png" is stored as
		// "img/a.png".
		if (filename.startsWith("/")) {
			filename = filename.substring(1);
		}
		this.filename=filename; 
	}
	
	public File toFile() throws IOException {
		if (file==null) {
			file = new File(IOUtilities.getInstalledPath()+filename);
		}
		return file;
	}
	
	/**
	 * Opens a new stream on every call without using the cached File; the caller must close it.
	 */
	public InputStream toInputStream() throws IOException {
		return new FileInputStream(IOUtilities.getInstalledPath()+filename);
	}
	
	/**
	 * 
	 * @return the image. If an error occurs or it cannot be found, empty
	 */
	public Optional<BufferedImageWrapper> toImage() {
		// ImageIO.read returns null when no reader recognises the file, and ofNullable turns that
		// into empty; any exception also gives empty.
		try {
			return Optional.ofNullable(ImageIO.read(toFile()))
					.map(i->new BufferedImageWrapper(i, filename).fixWebP(filename));
		} catch (Exception e) {
			return Optional.empty();
		}
	}
	
	public Source toSource() throws IOException {
		return new Source(toFile());
	}
	
	@Override
	public String toString() {
		try {
			return toFile().toString();
		} catch (Exception e) {
			return null;
		}
	}
	
	public boolean exists() throws IOException {
		return toFile().exists();
	}
	
	public static InstallationStatus check(String f) {
		try {
			// An IOException while resolving the path is reported as not installed.
			return new InstallationStatus(new InstalledFile(f).exists());
		} catch (IOException ex) {
			return new InstallationStatus(false);
		}
	}
	
	public static class InstallationStatus {
		private boolean isInstalled;
		/**
		 * Starts true, so calling then without ifInstalled or ifNotInstalled first always runs the
		 * task.
		 */
		private boolean keepGoing = true;
		private InstallationStatus(boolean b) {
			this.isInstalled  = b;
		}
		public boolean get() {
			return isInstalled;
		}
		public InstallationStatus ifInstalled() {
			keepGoing=isInstalled;
			return this;
		}
		public InstallationStatus ifNotInstalled() {
			keepGoing=!isInstalled;
			return this;
		}
		public InstallationStatus then(Runnable ftn) {
			if (!keepGoing) { return this; }
			try {
				// invokeAndWait cannot be called from the event thread, so there the task runs
				// directly; elsewhere the caller blocks until it finishes, and failures are only
				// logged.
				if (SwingUtilities.isEventDispatchThread()) {
					ftn.run();
				} else {
					SwingUtilities.invokeAndWait(ftn);
				}
			} catch (InterruptedException | InvocationTargetException ex) {
				log.log(Level.SEVERE, ex.getMessage(), ex);
			}
			return this;
		}
		public void thenInstall() {
			if (!keepGoing) { return ; }
			UpdateAvailable.installOptionalComponents();
		}
	}
	
}
