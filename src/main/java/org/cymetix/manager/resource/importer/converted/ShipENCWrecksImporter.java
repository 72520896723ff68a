/*
 * Imports ships from Wikipedia in two stages. fetchObjectNames collects article names from two
 * ship category pages and up to three levels of their subcategories. fetchFactoids is then called
 * per name and turns that article's ship infobox fields into factoids. Pages about settlements or
 * people, and names already taken by a non-ship object, yield an empty list. The "Ancient"
 * preference decides whether the category walk runs at all.
 */
package org.cymetix.manager.resource.importer.converted;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.resource.importer.util.ImportList;
import org.cymetix.manager.resource.importer.util.ImportPlugin;
import org.cymetix.manager.resource.type.wiki.WikiCategoryPage;
import org.cymetix.manager.resource.type.wiki.WikiPage;
import org.cymetix.model.technology.vehicle.Ship;

/**
 * Imports ships from Wikipedia category pages and ship infoboxes
 */
@ImportPlugin.ImportSource(name = "Wikipedia", icon = "/org/cymetix/manager/resource/collection/wikipedia.png", cite = "Wikipedia")
@ImportPlugin.Result(value = Ship.class)
public class ShipENCWrecksImporter implements ImportPlugin.TwoStageFetch {

	private Preferences prefs = IOUtilities.getPreferences(ShipENCWrecksImporter.class);

	@Override
	public Preferences getProperties() {
		// The first call stores defaults, with the three category flags all set to true.
		if (!prefs.getBoolean("ShipWikiImporter/init", false)) {
			prefs.putBoolean("ShipWikiImporter/init", true);
			prefs.putBoolean("ShipWikiImporter/Tallest", true);
			prefs.putBoolean("ShipWikiImporter/Largest", true);
			prefs.putBoolean("ShipWikiImporter/Ancient", true);
		}
		return prefs;
	}

	/**
	 * Search for Wikipedia article names of notable ships
	 */
	@Override
	public List<Name> fetchObjectNames() throws InterruptedException, IOException {
		// 5000 is only the initial capacity. Names are appended without removing repeats, so an
		// article listed in several categories appears more than once.
		ArrayList<Name> names = new ArrayList<>(5000);

		// An interrupt before the walk starts returns null rather than an empty list.
		if (Thread.currentThread().isInterrupted()) return null;

		//Fetch names of ancient ships
		if (prefs.getBoolean("ShipWikiImporter/Ancient", true)){
		// The two century categories are the roots of the walk.
		for (WikiCategoryPage cat : WikiCategoryPage.getCategoriesAsPages(new String[] { "15th-century_ships", "16th-century_ships" })) {
			// An IOException anywhere in one root's tree is swallowed and abandons the rest of
			// that tree. Names already added are kept, and the walk moves on to the next root.
			try{
			System.out.println("fetching page: " + cat.getURL());
			names.addAll(cat.parseNames());

			for (WikiCategoryPage subcat : cat.getSubCategoriesAsPages()) {
				System.out.println("fetching subpage: " + subcat.getURL());
				names.addAll(subcat.parseNames());

				for (WikiCategoryPage subsubcat : subcat.getSubCategoriesAsPages()) {
					System.out.println("fetching subsubpage: " + subsubcat.getURL());
					names.addAll(subsubcat.parseNames());
					for (WikiCategoryPage subsubsubcat : subsubcat.getSubCategoriesAsPages()) {
						System.out.println("fetching subsubsubpage: " + subsubsubcat.getURL());
						names.addAll(subsubsubcat.parseNames());
					}
				}
			}
			
				// Interruption is checked only after a whole root tree has been fetched.
				if (Thread.currentThread().isInterrupted()) return null;
			}catch(IOException e){}
		}
		}
		return names;
	}

	/**
	 * Search for Wikipedia article containing information about object
	 */
	@Override
	public ImportList fetchFactoids(Name objectName) throws InterruptedException, IOException {
		Citation cite = Citation.lookup(getClass().getAnnotation(ImportPlugin.ImportSource.class).cite());

		WikiPage page = new WikiPage(objectName);
		ImportList factoids = new ImportList();
		
		//skip pages about settlements and people
		if(page.containsText("{{Infobox settlement")) return factoids;
		if(page.containsText("{{Persondata")) return factoids;
		
		RRObject o = Directory.getCurrentWorld().object(objectName);
		// A name already held by a non-ship object gets no factoids.
		if(o != null && o.type() != Ship.TYPE){	return factoids; }
		
		//write type
		factoids.add(new Factoid(objectName, null, "type = " + getClass().getAnnotation(ImportPlugin.Result.class).value().getName(), cite));
		
		if(objectName.hasOtherSpellings()){
			// The first alternate spelling is written as an altname only when it differs from the
			// reference spelling.
			if(!objectName.getReferenceSpelling().equals(objectName.getOtherSpellings().iterator().next())){
				factoids.add(new Factoid(objectName, null, "altname = " + objectName.getOtherSpellings().iterator().next(), cite));
			}
		}
		
		//write alternate names
		page.findField("ship name").ifPresent(f ->{
			f.toNames().forEach( n -> {
				factoids.add(new Factoid(objectName, null, "altname = " + n.getReferenceSpelling(), cite));
			});
		});
		page.findField("ship nickname").ifPresent(f -> {
			f.toNames().forEach(n -> {
				factoids.add(new Factoid(objectName, null, "altname = " + n.getReferenceSpelling(), cite));
			});
		});
		
		//write starting location
		//TODO: add Date of location statement if we can extract it
		page.findCoordinate()
				.ifPresent(c -> factoids.add(new Factoid(objectName, CalendarDate.NOW, "[Location] has location = " + c.toFactoidFormat(), cite)));
		
		//write subtype
		try{
			// Errors while reading the class field are ignored, so a bad value only loses the
			// subtype.
			page.findField("ship class").ifPresent(f -> factoids.add(new Factoid(objectName, null, "subtype = " + f, cite)));
		}catch (Exception e){}
		
		//write ship design and existence
		page.findField("ship ordered").flatMap(f -> f.toDate()).ifPresent(startDate -> {
			factoids.add(new Factoid(objectName, startDate, "[Operator] ordered", cite));
			
			//write duration of design
			page.findField("ship launched").flatMap(f -> f.toDate()).ifPresent(completionDate -> {
				factoids.add(new Factoid(objectName, startDate, "[Builder] begin construction", cite));
				factoids.add(new Factoid(objectName, completionDate, "[Builder] finish construction", cite));
			});
		});
		
		//write ship destruction
		page.findField("ship fate").flatMap(f -> f.toDate()).ifPresent(endDate -> {
			// The fate field is read again so that its text, stripped of malformed characters, is
			// kept inside a comment marker in the retirement factoid.
			String fate = page.findField("ship fate").get().stripMalformedCharacters().toString();
			factoids.add(new Factoid(objectName, endDate, "[Operator] retired" + " <!-- " + fate + " -->", cite));
		});
		
		//write ship length
		page.findField("ship length").flatMap(f -> f.toDouble("m")).ifPresent(height -> {
			factoids.add(new Factoid(objectName, CalendarDate.NOW, "[Structure] has length = " + height + "m", cite));
		});
		
		//write ship beam
		page.findField("ship beam").flatMap(f -> f.toDouble("m")).ifPresent(height -> {
			factoids.add(new Factoid(objectName, CalendarDate.NOW, "[Structure] has beam = " + height + "m", cite));
		});
		
		//write ship draught
		page.findField("ship draught", "ship draft").flatMap(f -> f.toDouble("m")).ifPresent(height -> {
			factoids.add(new Factoid(objectName, CalendarDate.NOW, "[Structure] has draught = " + height + "m", cite));
		});

		return factoids;
	}

}
