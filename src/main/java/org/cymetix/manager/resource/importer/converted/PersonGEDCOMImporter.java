/*
 * Imports every individual in a GEDCOM file as a group of factoids. The file is chosen through a
 * filter that accepts .ged and .gedcom files, and setSource must be called before fetchFactoids.
 * fetchFactoids parses the file with GEDCOM, copies each person's factoids into one ImportList and
 * reports progress after each person.
 */
package org.cymetix.manager.resource.importer.converted;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.filechooser.FileFilter;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.importer.util.ImportList;
import org.cymetix.manager.resource.importer.util.ImportListener;
import org.cymetix.manager.resource.importer.util.ImportPlugin;
import org.cymetix.manager.resource.importer.util.ImportPluginForSpecificSource;
import org.cymetix.manager.resource.type.GEDCOM;
import org.cymetix.model.demography.Person;

/**
 * Imports the people of a GEDCOM genealogy file: each individual with its birth to its parents
 * and its death.
 */
@ImportPlugin.ImportSource(name = "GEDCOM", icon = "/org/cymetix/manager/palette/iconset2/page_white.png", cite = "General Knowledge")
@ImportPlugin.Result(Person.class)
public class PersonGEDCOMImporter implements ImportPlugin.OneStageFetch, ImportPluginForSpecificSource {

	@Override
	public FileFilter[] getSourceTypesHandled() {
		return new FileFilter[] { new FileFilter() {
			@Override
			public boolean accept(File fileName) {
				// Lower-cased so ".GED" is accepted too. Directories always pass so the chooser
				// can move through folders.
				String name = fileName.getName().toLowerCase();
				return fileName.isDirectory() || name.endsWith(".ged") || name.endsWith(".gedcom");
			}

			@Override
			public String getDescription() {
				return "GEDCOM genealogy files";
			}
		} };
	}

	/**
	 * Null until setSource is called.
	 */
	private Source source = null;

	@Override
	public Source getSource() {
		return source;
	}

	@Override
	public void setSource(Source s) {
		source = s;
	}

	private Preferences prefs = IOUtilities.getPreferences(PersonGEDCOMImporter.class);

	@Override
	public Preferences getProperties() {
		return prefs;
	}

	@Override
	public ImportList fetchFactoids(ImportListener listener) throws InterruptedException, IOException {
		// The citation comes from the cite value in this class's ImportSource annotation.
		Citation cite = Citation.lookup(getClass().getAnnotation(ImportPlugin.ImportSource.class).cite());
		ImportList factoids = new ImportList();
		List<List<Factoid>> people = new GEDCOM(getSource()).toPersonFactoids(cite);
		int done = 0;
		for (List<Factoid> person : people) {
			// Checked once per person; an interruption throws and discards what was collected.
			if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
			person.forEach(factoids::add);
			done++;
			if (listener != null)
				listener.processedUnitOfData(100f * done / people.size(), factoids.size());
		}
		return factoids;
	}
}
