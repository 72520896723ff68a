/*
 * Shows a JavaFX directory chooser on the JavaFX application thread and turns an accepted folder
 * into a World, which it reports to a WorldListener on the Swing event thread. The chooser reopens
 * after each failed check until the user cancels, in which case the listener is never called, or
 * picks a folder that passes every check.
 */
package org.cymetix.manager.util.selector;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.api.world.WorldListener;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.WorldManagementUtilities;

public class WorldFileSelector {
	
	public static void open(WorldListener completionListener) {
		Platform.runLater(() -> {
			
			DirectoryChooser chooser = new DirectoryChooser();
			chooser.setTitle("Select Directory");
			
			//Set the initial selected file
			File initialDirectory;
			try {
				initialDirectory = new File(IOUtilities.getSuggestedUserPath());
			} catch (Exception e) {
				initialDirectory = new File(System.getProperty("user.home", "/"));
			}
			// Falls back to the home directory when the suggested path is not an existing
			// directory, and sets no initial directory if that is not one either.
			if (!initialDirectory.isDirectory()) {
				initialDirectory = new File(System.getProperty("user.home", "/"));
			}
			if (initialDirectory.isDirectory()) {
				chooser.setInitialDirectory(initialDirectory);
			}
			
			while (true) {
				File f = chooser.showDialog(null);
				if (f == null) {
					return;
				}
				try {
					//Check that the file is valid...
					if (!f.exists() || !f.canRead() || !f.canWrite()) {
						throw new IOException("Can not use directory for the user's directory: " + f.getAbsolutePath());
					}
					
					//Check that the world name is valid
					String worldname = WorldManagementUtilities.determineWorldName(f);
					// Name and folder-structure checks throw to the catch blocks below, which show
					// an error and let the loop reopen the chooser.
					WorldManagementUtilities.validateWorldName(worldname);

					//Check that we have the right folders
					WorldManagementUtilities.validateWorldDirectoryStructure(f);
					final World w = new World(worldname, null, new Source(f));

					// jump back to the Swing thread to complete the event
					SwingUtilities.invokeLater(() -> completionListener.worldChanged(new WorldEvent.WorldIdentifiedEvent(w)));

					return;
				} catch (SecurityException ex) {
					showSetupError("You have not granted Running Reality\npermission to open or modify files on your\ncomputer. See your Java\n preferences.");
				} catch (IOException ex) {
					showSetupError("There was a problem with the selected directory.");
				} catch (Exception ex) {
					//Just in case...
					showSetupError(ex.getMessage());
				}
			}
		});
	}
	
	private static void showSetupError(String message) {
		try {
			// invokeAndWait holds the JavaFX thread until the dialog closes, so the chooser only
			// reopens afterward; an exception thrown by the dialog comes back wrapped and is
			// rethrown unchecked.
			SwingUtilities.invokeAndWait(() -> {
				JOptionPane.showMessageDialog(null, message, "Setup Error", JOptionPane.ERROR_MESSAGE);
			});
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		}
	}

}
