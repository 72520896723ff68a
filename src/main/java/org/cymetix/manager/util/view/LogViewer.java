/*
 * Shows the application log and its numbered rollovers in a read-only file browser, in a wide
 * dialog over the main frame. If building the paths fails, it shows an error dialog instead.
 */
package org.cymetix.manager.util.view;

import java.io.IOException;

import javax.swing.JOptionPane;

import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.util.DialogFrame;

/**
 * Utility for locating and displaying the application log.
 */
public class LogViewer {

	/**
	 * Launches the File Browser to show the application log, if found.
	 */
	public static void show() {
		FileBrowser fb = new FileBrowser();
		
		try {
			// The base log and then the .0 to .3 rollovers are each built from the log directory
			// and passed to the same browser, in that order.
			fb.setFile(new Source(IOUtilities.getLogPath() + "application.log"));
			fb.setFile(new Source(IOUtilities.getLogPath() + "application.log.0"));
			fb.setFile(new Source(IOUtilities.getLogPath() + "application.log.1"));
			fb.setFile(new Source(IOUtilities.getLogPath() + "application.log.2"));
			fb.setFile(new Source(IOUtilities.getLogPath() + "application.log.3"));
			
			fb.setEditable(false);

			DialogFrame.showWide(fb, ApplicationFrame.getApplicationFrame().getRootPane(), "Application Log");
		} catch (IOException ex) {
			// An IOException from the path lookup or the file setup lands here before any browser
			// dialog opens.
			JOptionPane.showMessageDialog(null, 
					"Could not identify application log files: " + ex.getMessage(), "File Error", JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
		}
	}
}
