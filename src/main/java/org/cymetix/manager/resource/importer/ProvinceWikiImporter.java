/*
 * Imports provinces from Wikipedia in two stages. fetchObjectNames gathers names from list pages
 * chosen by preference flags. fetchFactoids reads one article per name and turns its infobox
 * fields and population tables into factoids, all under the citation named by the class
 * annotation. Dates come from the page where one is found, otherwise the current date is used.
 * Preferences are per-class: getProperties seeds the flags on first use, and fetchObjectNames
 * reads them with a default of true.
 */
package org.cymetix.manager.resource.importer;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.resource.importer.util.ImportList;
import org.cymetix.manager.resource.importer.util.ImportPlugin;
import org.cymetix.manager.resource.type.wiki.WikiListPage;
import org.cymetix.manager.resource.type.wiki.WikiPage;
import org.cymetix.manager.resource.type.wiki.WikiText;
import org.cymetix.model.organization.government.Province;

@ImportPlugin.ImportSource(
	name = "Wikipedia",
	icon = "/org/cymetix/manager/resource/collection/wikipedia.png",
	cite = "Wikipedia")
@ImportPlugin.Result(Province.class)
public class ProvinceWikiImporter implements ImportPlugin.TwoStageFetch
{
	private Preferences prefs = IOUtilities.getPreferences(ProvinceWikiImporter.class);
	
	@Override
	public Preferences getProperties()
	{
		// Seeds the source flags only on the first call, so values changed later are kept.
		if( !prefs.getBoolean("ProvinceWikiImporter/init", false) )
		{
			prefs.putBoolean("ProvinceWikiImporter/init", true);
			prefs.putBoolean("ProvinceWikiImporter/US States", true);
			prefs.putBoolean("ProvinceWikiImporter/Ancient", true);
		}
		return prefs;
	}

	@Override
	public List<Name> fetchObjectNames() throws InterruptedException, IOException
	{
		ArrayList<Name> names = new ArrayList<Name>(5_000);

		// The default of true means the US states list is read even if getProperties was never
		// called.
		if( prefs.getBoolean("ProvinceWikiImporter/US States", true) )
		{
			WikiListPage statesPage = new WikiListPage(new URL("http://en.wikipedia.org/wiki/List_of_U.S._states"));
			names.addAll(statesPage.parseNames());
		}

		if( prefs.getBoolean("ProvinceWikiImporter/Ancient", true) )
		{
		}
	
		return names;
	}

	@Override
	public ImportList fetchFactoids(Name objectName) throws InterruptedException, IOException
	{
		Citation cite = Citation.lookup(getClass().getAnnotation(ImportPlugin.ImportSource.class).cite());
		// The page is looked up by the object name. Each findField call below passes several
		// alternative field names.
		WikiPage page = new WikiPage(objectName);
		ImportList factoids = new ImportList();
		
		// Basic data
		factoids.add(new Factoid(objectName, null, "type = " + getClass().getAnnotation(ImportPlugin.Result.class).value().getName(), cite));

		/* Area. */	
		page.findField("area_total_km2", "area_total_sq_mi")
			.flatMap(WikiText::toLong)
			.ifPresent(area -> factoids.add(new Factoid(objectName, CalendarDate.NOW, "[Territory] has area = " + area, cite)));

		/* Founding date. */
		Optional<CalendarDate> foundingDate = page.findField("AdmittanceDate", "established").flatMap(WikiText::toDate);
		// The founding factoid is dated at the parsed date. foundingDate is held in a variable
		// because the capital factoid below reuses it.
		foundingDate.ifPresent(date -> factoids.add(new Factoid(objectName, date, "[Governed] founded ", cite)));
		page.findField("Capital", "capital").flatMap(WikiText::toLocation).ifPresent(capital ->
			{
				// TODO: What about provinces with multiple capitals?
				if( capital.startsWith("[") )
				{
					// Only capital text starting with "[" produces a factoid. It is dated at the
					// founding date, or at the current date if there is none.
					factoids.add(new Factoid(objectName, foundingDate.orElse(CalendarDate.NOW.toEditableDate()), "[Government] established capital at " + capital, cite));
				}
			});

		/* Population */
		// top-level infobox items
		CalendarDate populationAsOf = page.findField("population_as_of").flatMap(WikiText::toDate).orElse(CalendarDate.NOW.toEditableDate());
		page.findField("2000Pop").flatMap(WikiText::toLong).ifPresent(pop -> factoids.add(new Factoid(objectName, new CalendarDate.Editable(2010), "[Population] has population = " + pop, cite)));
		// Dated at population_as_of when that field is present, else now; the density factoid
		// shares the same date.
		page.findField("population_total", "population_urban", "population_metro", "Einwohner").flatMap(WikiText::toLong).ifPresent(pop -> factoids.add(new Factoid(objectName, populationAsOf, "[Population] has population = " + pop, cite)));
		page.findField("population_density_km2", "population_density_sq_mi").flatMap(WikiText::toDouble).ifPresent(popdensity -> factoids.add(new Factoid(objectName, populationAsOf, "[Population] has density = " + popdensity, cite)));
		

		/* Population (from table {{Historical Populations}}) */
		try
		{
			// The table is flattened into alternating year and population cells. Any exception,
			// such as a failed parse, ends reading at that point, and factoids already added stay
			// in the list.
			String[] popTable = page.findBlock("Historical Populations", "Historical populations", "historical populations").toArray();
			for(int i = 0; i < popTable.length; i+=2)
			{
				// A letter-led cell is skipped by stepping back one, so the loop's +2 moves ahead
				// by just one. For "1800","5000","note","1810","7000": i=2 hits "note", becomes 1,
				// then 3, and reads 1810 and 7000.
				if( Character.isLetter(popTable[i].charAt(0)) )
				{
					i--;
					continue;
				}
				CalendarDate popDate = new CalendarDate.Editable(Integer.parseInt(popTable[i].trim()));
				long popVal = Long.parseLong(popTable[i+1].trim());
				factoids.add(new Factoid(objectName, popDate, "[Population] has population = " + popVal, cite));
			}
		}
		catch(Exception e) { }

		/* Population (from US Census Table {{USCensusPop}}) */
		try
		{
			// Each census cell holds a year and a count joined by "=", so "1900 = 12345" gives
			// year 1900 and population 12345. Letter-led cells are skipped, and as above any
			// exception ends the table but keeps earlier factoids.
			String[] popTable = page.findBlock("USCensusPop").toArray();
			for(int i = 0; i < popTable.length; i++)
			{
				if( Character.isLetter(popTable[i].charAt(0)) ) continue;

				String[] popData = popTable[i].split("=");
				CalendarDate popDate = new CalendarDate.Editable(Integer.parseInt(popData[0].trim()));
				long popVal = Long.parseLong(popData[1].trim());
				factoids.add(new Factoid(objectName, popDate, "[Population] has population = " + popVal, cite));
			}
		}
		catch(Exception e) { }

		return factoids;
	}
}
