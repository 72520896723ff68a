/*
 * Imports buildings from Wikipedia in two stages: fetchObjectNames crawls fourteen categories and
 * up to three levels of their subcategories to collect page names, then fetchFactoids is called
 * once per name. fetchFactoids first rejects pages that look like settlements, people, volcanoes,
 * or objects that already exist with a non-Building type. It then emits type, alternate-name,
 * location, subtype, date, floor and height factoids, and stops early when no coordinate is found.
 * determineSubtype picks a subtype by applying a series of rules in which later matches replace
 * earlier ones.
 */
package org.cymetix.manager.resource.importer.converted;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.resource.importer.util.ImportList;
import org.cymetix.manager.resource.importer.util.ImportPlugin;
import org.cymetix.manager.resource.type.wiki.WikiCategory;
import org.cymetix.manager.resource.type.wiki.WikiCategoryPage;
import org.cymetix.manager.resource.type.wiki.WikiPage;
import org.cymetix.manager.resource.type.wiki.WikiText;
import org.cymetix.model.world.structure.Building;

@ImportPlugin.ImportSource(name = "Wikipedia", icon = "/org/cymetix/manager/resource/collection/wikipedia.png", cite = "Wikipedia")
@ImportPlugin.Result(Building.class)
public class BuildingWikiImporter implements ImportPlugin.TwoStageFetch
{

	private Preferences prefs = IOUtilities.getPreferences(BuildingWikiImporter.class);

	@Override
	public Preferences getProperties()
	{
		// The defaults are written only on the first call, guarded by the init flag.
		if (prefs.getBoolean("BuildingWikiImporter/init", false) == false)
		{
			prefs.putBoolean("BuildingWikiImporter/init", true);

			// defaults

			prefs.putBoolean("BuildingWikiImporter/Tallest", true);
			prefs.putBoolean("BuildingWikiImporter/Largest", true);
			prefs.putBoolean("BuildingWikiImporter/Ancient", true);
		}

		return prefs;
	}

	@Override
	public List<Name> fetchObjectNames() throws InterruptedException, IOException
	{
		ArrayList<Name> names = new ArrayList<Name>(5000);

		// An interruption returns null, not an empty list.
		if (Thread.currentThread().isInterrupted())
			return null;

		// This flag alone decides whether the category crawl runs.
		if (prefs.getBoolean("BuildingWikiImporter/Ancient", true))
		{
			String[] buildingGroups = new String[] {
						"World_Heritage_Sites_in_Europe",
						"World_Heritage_Sites_in_the_Americas",
						"World_Heritage_Sites_in_Asia",
						"World_Heritage_Sites_in_Africa",
						"Buildings and structures completed in the 10th century",
						"Buildings and structures completed in the 11th century",
						"Buildings and structures completed in the 12th century",
						"Buildings and structures completed in the 13th century",
						"Buildings and structures completed in the 14th century",
						"Buildings and structures completed in the 15th century",
						"Buildings and structures completed in the 16th century",
						"Buildings and structures completed in the 17th century",
						"Buildings and structures completed in the 18th century",
						"Buildings and structures completed in the 19th century",
			};

			// Names are added in crawl order with no deduplication, so a page listed under several
			// categories appears once per category.
			for (WikiCategoryPage cat : WikiCategoryPage.getCategoriesAsPages(buildingGroups))
			{
				// An IOException at any depth abandons the rest of this category's tree, keeps the
				// names already added, and continues with the next top-level category.
				try
				{
					System.out.println("fetching page: " + cat.getURL());
					names.addAll(cat.parseNames());

					for (WikiCategoryPage subcat : cat.getSubCategoriesAsPages())
					{
						System.out.println("fetching subpage: " + subcat.getURL());
						names.addAll(subcat.parseNames());

						for (WikiCategoryPage subsubcat : subcat.getSubCategoriesAsPages())
						{
							System.out.println("fetching subsubpage: " + subsubcat.getURL());
							names.addAll(subsubcat.parseNames());

							for (WikiCategoryPage subsubsubcat : subsubcat.getSubCategoriesAsPages())
							{
								System.out.println("fetching subsubsubpage: " + subsubsubcat.getURL());
								names.addAll(subsubsubcat.parseNames());
							}
						}
					}

					// Interruption is checked only after a whole top-level tree has been crawled,
					// so a large tree runs to completion before the method returns.
					if (Thread.currentThread().isInterrupted())
						return null;
				}
				catch (IOException e)
				{
				}
			}

		}

		return names;
	}

	@Override
	public ImportList fetchFactoids(Name objectName) throws InterruptedException, IOException
	{
		Citation cite = Citation.lookup(this.getClass().getAnnotation(ImportPlugin.ImportSource.class).cite());
		WikiPage page = new WikiPage(objectName);
		ImportList factoids = new ImportList();

		// negative filters

		if (page.containsText("{{Infobox settlement"))
		{
			// A rejected page returns an empty list, so not even a type factoid is recorded for
			// it.
			return factoids;
		}
		else if (page.containsText("{{Persondata"))
		{
			return factoids;
		}
		else if (objectName.getReferenceSpelling().contains("volcano"))
		{
			// This check is case-sensitive and matches only the lowercase "volcano" in the name.
			return factoids;
		}
		else
		{
			RRObject o;

			// A name with no existing object passes; an existing object passes only if it is
			// already a Building.
			o = Directory.getCurrentWorld().object(objectName);

			if (o != null)
			{
				if (o.type() != Building.TYPE)
					return factoids;
			}
		}

		// positive filters

		factoids.add(new Factoid(objectName, null, "type = " + this.getClass().getAnnotation(ImportPlugin.Result.class).value().getName(), cite));

		// Only the first alternative spelling is recorded, and only when it differs from the
		// reference spelling.
		if (objectName.hasOtherSpellings())
			if (objectName.getReferenceSpelling().equals(objectName.getOtherSpellings().iterator().next()) == false)
				factoids.add(new Factoid(objectName, null, "altname = " + objectName.getOtherSpellings().iterator().next(), cite));

		// Every name in former_names, and below that in alternate_names, becomes a separate
		// altname factoid.
		page.findField("former_names")
		    .ifPresent(field -> field.toNames()
		                             .forEach(n -> factoids.add(new Factoid(objectName, null, "altname = " + n.getReferenceSpelling(), cite))));

		page.findField("alternate_names")
		    .ifPresent(field -> field.toNames()
		                             .forEach(n -> factoids.add(new Factoid(objectName, null, "altname = " + n.getReferenceSpelling(), cite))));

		// location

		Optional<Coordinate> coord = page.findCoordinate();
		// Without a coordinate the result holds only the type and altname factoids; subtype, dates
		// and dimensions are skipped.
		if (coord.isPresent() == false)
		{
			return factoids;
		}
		else
		{
			// Location, floors and height are stamped with CalendarDate.NOW because the infobox
			// gives no date for them.
			coord.ifPresent(c -> factoids.add(new Factoid(objectName, CalendarDate.NOW, "[Location] has location = " + c.toFactoidFormat(), cite)));
		}

		// subtype (ie asset) determination

		determineSubtype(page, objectName).ifPresent(subtype ->	factoids.add(new Factoid(objectName, null, "subtype = " + subtype, cite)));

		// temporal properties

		page.findField("start_date").flatMap(WikiText::toDate)
		    .ifPresent(startDate ->
		    {
			    // start_date alone yields a single built factoid. When completion_date also
			    // parses, begin and finish construction are added as well, giving three factoids.
			    // A completion_date without a start_date is ignored.
			    factoids.add(new Factoid(objectName, startDate, "[Structure] built", cite));

			    page.findField("completion_date").flatMap(WikiText::toDate)
			        .ifPresent(completionDate ->
			        {
				        factoids.add(new Factoid(objectName, startDate, "[Structure] begin construction", cite));
				        factoids.add(new Factoid(objectName, completionDate, "[Structure] finish construction", cite));
			        });
		    });

		// use dates found in "completed in xxx" categories.
		page.findCategory("Buildings and structures completed in")
		    .flatMap(c -> c.toDate())
		    .filter(date -> date.year() > 900 && date.year() < 2050)
		    .ifPresent(date -> factoids.add(new Factoid(objectName, date, "[Structure] built", cite)));

		// Demolition is independent of the construction dates and is recorded whenever the field
		// parses.
		page.findField("demolition_date").flatMap(WikiText::toDate)
		    .ifPresent(demolishDate -> factoids.add(new Factoid(objectName, demolishDate, "[Structure] destroyed", cite)));

		// structural properties

		page.findField("floor_count").flatMap(WikiText::toLong)
		    .ifPresent(floors -> factoids.add(new Factoid(objectName, CalendarDate.NOW, "[Structure] has floors = " + floors, cite)));

		// The candidate field names are passed together to findField, and the value found is
		// converted with the unit "m" before being written with an "m" suffix.
		page.findField("height", "roof", "top_floor", "antenna_spire").flatMap(f -> f.toDouble("m"))
			.ifPresent(height -> factoids.add(new Factoid(objectName, CalendarDate.NOW, "[Structure] has height = " + height + "m", cite)));

		// resolution
		return factoids;
	}

	/**
	 * Later rules overwrite earlier ones. For example, a 40-floor page with a venue infobox whose
	 * name contains "Hotel" goes from Commercial Skyscraper to Stadium and ends as Hotel.
	 */
	private Optional<String> determineSubtype(WikiPage page, Name objectName)
	{
		String subtype = null;

		// A missing or unparsable floor count becomes Long.MIN_VALUE so that both thresholds fail:
		// more than 30 floors gives Skyscraper and 16 to 30 gives Office Building.
		Long floors = page.findField("floor_count").flatMap(WikiText::toLong).orElse(Long.MIN_VALUE);

		if (floors > 30)
			subtype = "Commercial Skyscraper";
		else if (floors > 15)
			subtype = "Commercial Office Building";

		if (page.containsText("{{Infobox church"))
		{
			subtype = "Church";
		}

		// Both spellings, in the infobox and in the name, map to Church, as does "Abbey".
		if (page.containsText("{{Infobox monastary")
		    || page.containsText("{{Infobox monastery")
		    || objectName.getReferenceSpelling().contains("Monastary")
		    || objectName.getReferenceSpelling().contains("Monastery")
		    || objectName.getReferenceSpelling().contains("Abbey"))
		{
			subtype = "Church";
		}

		if (page.containsText("{{Infobox station"))
		{
			subtype = "Rail Station";
		}

		if (page.containsText("{{Infobox venue"))
		{
			subtype = "Stadium";
		}

		String[] literals = {
					"Theater",
					"Castle",
					"Cathedral",
					"Hotel",
					"Hospital",
					"Bank",
					"Airport",
					"Stadium",
					"Library",
					"Bridge",
					"School",
					"Fort",
					"Palace",
					"Museum",
		};

		// The matching is a case-sensitive substring test and the last match in array order wins,
		// so "Castle Museum" becomes Museum and "Fortress" matches Fort.
		for (String literal : literals)
			if (objectName.getReferenceSpelling().contains(literal))
				subtype = literal;

		// if the type wasn't understood, try a few categories.
		if (subtype == null)
		{
			// Categories are consulted only when no earlier rule matched; the last literal in
			// array order found in any category wins.
			List<WikiCategory> categories = page.findCategories();
			for (String literal : literals)
			{
				for (WikiCategory category : categories)
					if (category.contains(literal))
						subtype = literal;
			}
		}

		// An empty result means no subtype factoid is added.
		return Optional.ofNullable(subtype);
	}

}
