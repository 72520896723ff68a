/*
 * Imports ships from Wikipedia in two stages. When the Ancient flag is on, fetchObjectNames crawls
 * two century categories and three levels of their subcategories and collects every page name; it
 * returns null once the thread is interrupted. fetchFactoids reads one article and rejects pages
 * that look like settlements or people, and names that exist in the current world with another
 * type. Otherwise it builds factoids for type, alternative names, location, class, construction,
 * fate and dimensions. Preferences are per-class and are seeded on the first getProperties call.
 */
package org.cymetix.manager.resource.importer;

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
import org.cymetix.manager.resource.type.wiki.WikiText;
import org.cymetix.model.technology.vehicle.Ship;

/**
 * Imports a ship from Wikipedia articles.
 */
@ImportPlugin.ImportSource(
	name = "Wikipedia",
	icon = "/org/cymetix/manager/resource/collection/wikipedia.png",
	cite = "Wikipedia")
@ImportPlugin.Result(Ship.class)
public class ShipWikiImporter implements ImportPlugin.TwoStageFetch
{
	private Preferences prefs = IOUtilities.getPreferences(ShipWikiImporter.class);
	
	@Override
	public Preferences getProperties()
	{
		if( !prefs.getBoolean("ShipWikiImporter/init", false) )
		{
			prefs.putBoolean("ShipWikiImporter/init", true);
			prefs.putBoolean("ShipWikiImporter/Tallest", true);
			prefs.putBoolean("ShipWikiImporter/Largest", true);
			prefs.putBoolean("ShipWikiImporter/Ancient", true);
		}
		return prefs;
	}

	@Override
	public List<Name> fetchObjectNames() throws InterruptedException, IOException
	{
		ArrayList<Name> names = new ArrayList<Name>(5_000);
		// Interruption yields null instead of a list or an exception, so callers must check for
		// null.
		if( Thread.currentThread().isInterrupted() ) return null;

		
		if( prefs.getBoolean("ShipWikiImporter/Ancient", true) )
		{
			String[] groups = new String[] { "15th-century_ships", "16th-century_ships" };
			for(WikiCategoryPage cat: WikiCategoryPage.getCategoriesAsPages(groups))
			{
				try
				{
					System.out.println("fetching page: " + cat.getURL());
					// The crawl stops three levels below each top category, so deeper
					// subcategories are not visited. A name listed in several categories is added
					// each time.
					names.addAll(cat.parseNames());
					for(WikiCategoryPage subcat: cat.getSubCategoriesAsPages())
					{
						System.out.println("fetching subpage: " + subcat.getURL());
						names.addAll(subcat.parseNames());
						for(WikiCategoryPage subsubcat: subcat.getSubCategoriesAsPages())
						{
							System.out.println("fetching subsubpage: " + subsubcat.getURL());
							names.addAll(subsubcat.parseNames());
							for(WikiCategoryPage subsubsubcat: subsubcat.getSubCategoriesAsPages())
							{
								System.out.println("fetching subsubsubpage: " + subsubsubcat.getURL());
								names.addAll(subsubsubcat.parseNames());
							}
						}
					}
					// Checked only after a whole top-category tree is read, so interruption takes
					// effect between trees. An IOException abandons the rest of that tree but
					// keeps names already added.
					if( Thread.currentThread().isInterrupted() ) return null;
				}
				catch(IOException io) { /* skip Wikipedia categories that don't exist */ }
			}
		}

		return names;
	}


	@Override
	public ImportList fetchFactoids(Name objectName) throws InterruptedException, IOException
	{
		Citation cite = Citation.lookup(getClass().getAnnotation(ImportPlugin.ImportSource.class).cite());
		WikiPage page = new WikiPage(objectName);
		// Returning this list while still empty, as the filters below do, means the page adds
		// nothing.
		ImportList factoids = new ImportList();

		/*
		 * Filter out non-ships
		 */
		// Filter 1: Exclude places masquerading as ships
		if( page.containsText("{{Infobox settlement") ) return factoids;

		// Filter 2: Exclude people masquerading as ships
		if( page.containsText("{{Persondata") ) return factoids;

		// Filter 3: Exclude non-ships that exist with specific type
		RRObject o = Directory.getCurrentWorld().object(objectName);
		// Names absent from the world pass this check; a present object must have exactly the
		// Ship.TYPE reference.
		if( o != null && o.type() != Ship.TYPE ) return factoids;

		// Basic data
		factoids.add(new Factoid(objectName, null, "type = " + getClass().getAnnotation(ImportPlugin.Result.class).value().getName(), cite));

		// alternative spellings
		if( objectName.hasOtherSpellings() && !objectName.getReferenceSpelling().equals(objectName.getOtherSpellings().iterator().next()) )
		{
			// Only the first other spelling is checked and recorded, and only when it differs from
			// the reference spelling.
			factoids.add(new Factoid(objectName, null, "altname = " + objectName.getOtherSpellings().iterator().next(), cite));
		}
		
		// ship name
		page.findField("ship name").ifPresent(f -> f.toNames().forEach(n -> factoids.add(new Factoid(objectName, null, "altname = " + n.getReferenceSpelling(), cite))));

		// ship nicknames
		page.findField("ship nickname").ifPresent(f -> f.toNames().forEach(n -> factoids.add(new Factoid(objectName, null, "altname = " + n.getReferenceSpelling(), cite))));		
		
		// ship location
		page.findCoordinate().ifPresent(c -> factoids.add(new Factoid(objectName, CalendarDate.NOW, "[Location] has location = " + c.toFactoidFormat(), cite)));
		
		// ship class
		try
		{
			// The subtype is the field's text as produced by its toString.
			page.findField("ship class").ifPresent(f -> factoids.add(new Factoid(objectName, null, "subtype = " + f, cite)));
		}
		catch(Exception e) { }
		
		// construction dates
		page.findField("ship ordered").flatMap(WikiText::toDate).ifPresent(startDate ->
		{
			factoids.add(new Factoid(objectName, startDate, "[Operator] ordered", cite));
			// Construction factoids need both dates: the start reuses the order date and the
			// finish is the launch date.
			page.findField("ship launched").flatMap(WikiText::toDate).ifPresent(completionDate ->
			{
				factoids.add(new Factoid(objectName, startDate, "[Builder] begin construction", cite));
				factoids.add(new Factoid(objectName, completionDate, "[Builder] finish construction", cite));
			});
		});
		// fate
		page.findField("ship fate").flatMap(WikiText::toDate).ifPresent(endDate ->
		{
			// Fetched again for its raw text, because the outer flatMap passed on only the parsed
			// date; the field is known to be present here. The text is placed inside a "<!-- -->"
			// marker in the factoid string.
			String fate = page.findField("ship fate").get().stripMalformedCharacters().toString();
			factoids.add(new Factoid(objectName, endDate, "[Operator] retired <!-- " + fate + " -->", cite));
		});
		
		// dimensions
		page.findField("ship length").flatMap(f -> f.toDouble("m")).ifPresent(height -> factoids.add(new Factoid(objectName, CalendarDate.NOW, "[Structure] has length = " + height + "m", cite)));
		// Each dimension is parsed with unit "m", written with an "m" suffix and dated now.
		page.findField("ship beam").flatMap(f -> f.toDouble("m")).ifPresent(height -> factoids.add(new Factoid(objectName, CalendarDate.NOW, "[Structure] has beam = " + height + "m", cite)));
		page.findField("ship draught", "ship draft").flatMap(f -> f.toDouble("m")).ifPresent(height -> factoids.add(new Factoid(objectName, CalendarDate.NOW, "[Structure] has draught = " + height + "m", cite)));

		return factoids;
	}
}
