/*
 * Writes the world's object types to JSON files in a folder. The interactive entry point picks the
 * folder on the calling thread. It then runs the file-writing overload on its own thread and
 * reports the outcome through dialogs on the Swing event thread. The file-writing overload can
 * also be called directly and returns the files it wrote.
 */
package org.cymetix.manager.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.JSONExporter;
import org.cymetix.kernal.io.Source;

/**
 * Exports the objects of a world as JSON, one file per object type that has objects, named after
 * the type's lower-cased short name plus ".json". The writing is done by
 * {@link JSONExporter#exportObjectsAsJSON(RRObjectType, Source)}, which reads the current world.
 */
public class WorldExporter
{
	/**
	 * Asks for a folder and exports the world into it on a background thread, telling the user
	 * when it is done or when it failed.
	 */
	public static void export(World world)
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Export World \"" + world.name() + "\" as JSON");
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setAcceptAllFileFilterUsed(false);
		// Cancelling or closing the chooser ends the export without writing anything.
		if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
			return;

		final File folder = chooser.getSelectedFile();

		// The writing runs off the event thread so the interface stays responsive; an IOException
		// leads to the error dialog.
		new Thread(() -> {
			try
			{
				List<File> files = export(world, folder);
				// Dialogs are shown through invokeLater because Swing components may only be
				// touched on the event thread.
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
						files.size() + " object type files were written to\n" + folder.getAbsolutePath(),
						"Export Complete", JOptionPane.INFORMATION_MESSAGE));
			}
			catch (IOException e)
			{
				e.printStackTrace();
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
						e.getMessage(), "Export Error", JOptionPane.ERROR_MESSAGE));
			}
		}, "World Exporter").start();
	}

	/**
	 * Writes one JSON file for each object type of the world that has at least one object.
	 *
	 * @return the files written
	 */
	public static List<File> export(World world, File folder) throws IOException
	{
		// An existing folder is used as it is. A missing one is created together with its parents,
		// and if that fails the export stops before any file is written.
		if (!folder.isDirectory() && !folder.mkdirs())
			throw new IOException("Can not create the export folder " + folder.getAbsolutePath());

		List<File> written = new ArrayList<>();
		for (RRObjectType type : Directory.ObjectTypes.getAll())
		{
			// findAny needs only one object, so types with no objects are skipped without counting
			// their objects.
			if (world.objects(type).findAny().isEmpty())
				continue;

			// For example, a type whose short name is "City" goes into city.json.
			File f = new File(folder, type.shortName().toLowerCase() + ".json");
			JSONExporter.exportObjectsAsJSON(type, new Source(f));
			written.add(f);
		}
		return written;
	}
}
