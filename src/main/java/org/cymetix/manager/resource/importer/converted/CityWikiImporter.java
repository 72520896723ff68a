/*
 * Imports cities from Wikipedia in two stages. fetchObjectNames gathers candidate city names from
 * alphabetical list pages, ancient-city lists and categories, and a fixed name list, with each
 * group switched on by a boolean preference. fetchFactoids then loads one city's page and turns
 * its coordinates, infobox fields and population tables into factoids, all cited to the source
 * named in the class annotation. getProperties writes the default flags once; fetchObjectNames
 * reads each flag with a default of true, so every group is fetched even if getProperties was
 * never called.
 */
package org.cymetix.manager.resource.importer.converted;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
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
import org.cymetix.model.world.location.City;

/**
 * fetchFactoids reads both annotations at run time: the ImportSource cite value selects the
 * Citation, and the Result class name becomes the text of the "type = " factoid.
 */
@ImportPlugin.ImportSource(name = "Wikipedia", icon = "/org/cymetix/manager/resource/collection/wikipedia.png", cite = "Wikipedia")
@ImportPlugin.Result(City.class)
public class CityWikiImporter implements ImportPlugin.TwoStageFetch
{
    /**
     * Shared by getProperties, which seeds it, and fetchObjectNames, which reads the group flags
     * from it.
     */
    private Preferences prefs = IOUtilities.getPreferences(CityWikiImporter.class);

    @Override
    public Preferences getProperties()
    {
        // The init flag makes the defaults get written only on the first call, so a group the user
        // has later switched off stays off.
        if (!prefs.getBoolean("CityWikiImporter/init", false))
        {
            prefs.putBoolean("CityWikiImporter/init", true);
            prefs.putBoolean("CityWikiImporter/Modern Cities", true);
            prefs.putBoolean("CityWikiImporter/Small Cities", true);
            prefs.putBoolean("CityWikiImporter/Ancient Cities", true);
        }
        return prefs;
    }

    @Override
    public List<Name> fetchObjectNames() throws InterruptedException, IOException
    {
        // 5000 is only the starting capacity; the list grows past it as pages are added.
        ArrayList<Name> names = new ArrayList<Name>(5000);

        if (prefs.getBoolean("CityWikiImporter/Modern Cities", true))
        {
            // Runs 26 times, one page per letter: i = 0 gives 'A' and i = 25 gives 'Z', appended
            // after "cityname:_" in the URL.
            for (int i = 0; i < 26; i++)
            {
                char alpha = (char) ('A' + i);
                WikiListPage citiesPage = new WikiListPage(new URL(
                        "http://en.wikipedia.org/wiki/List_of_towns_and_cities_with_100,000_or_more_inhabitants/cityname:_"
                                + alpha));
                // addAll keeps duplicates, so a name that appears on several pages or groups is
                // returned more than once.
                names.addAll(citiesPage.parseNames());
            }
        }
        if (prefs.getBoolean("CityWikiImporter/Small Cities", true))
        {
            for (int i = 0; i < 26; i++)
            {
                char alpha = (char) ('A' + i);
                WikiListPage citiesPage = new WikiListPage(new URL(
                        "http://en.wikipedia.org/wiki/List_of_towns_and_cities_with_100,000_or_more_inhabitants/cityname:_"
                                + alpha));
                names.addAll(citiesPage.parseNames());
            }
        }
        if (prefs.getBoolean("CityWikiImporter/Ancient Cities", true))
        {
            String[] cityGroups = { "http://en.wikipedia.org/wiki/Category:Ancient_cities",
                    "http://en.wikipedia.org/wiki/List_of_ancient_Greek_cities",
                    "http://en.wikipedia.org/wiki/Cities_of_the_Ancient_Near_East",
                    "http://en.wikipedia.org/wiki/List_of_ancient_Thracian_cities",
                    "http://en.wikipedia.org/wiki/List_of_ancient_Indian_cities",
                    "http://en.wikipedia.org/wiki/List_of_ancient_Egyptian_sites",
                    "http://en.wikipedia.org/wiki/Historical_capitals_of_China",
                    "http://en.wikipedia.org/wiki/Category:Achaemenid_cities",
                    "http://en.wikipedia.org/wiki/Category:Sumerian_cities",
                    "http://en.wikipedia.org/wiki/Category:Hittite_cities",
                    "http://en.wikipedia.org/wiki/Category:Phoenician_cities",
                    "http://en.wikipedia.org/wiki/Category:Ancient_Assyrian_cities" };

            // There is no catch here, so an IOException from any page ends the whole fetch and
            // discards the names gathered so far.
            for (String city : cityGroups)
            {
                WikiListPage citiesPage = new WikiListPage(new URL(city));
                names.addAll(citiesPage.parseNames());
            }
            
            // These names are added as plain Name objects without fetching any page; fetchFactoids
            // later looks up each one's page by exactly this spelling.
            String[] tertius_cities = {"Akkad", "Alexandria", "Amarna", "Antioch", "Anuradhapura", "Anyang",
                "Amasia", "Arigentum", "Argos", "Aror", "Assur", "Asyut", "Athens", "Avaris",
                "Ayodhya", "Bablyon", "Balkh", "Benares", "Broach", "Calah", "Carthage",
                "Changan", "Champa", "Changsha", "Chengchow", "Chicheng",
                "Cirta", "Corcyra", "Cordova", "Corinth", "Croton", "Ctesiphon", "Cuicuilco", "Cyrene",
                "Dantapura", "Damascus", "Dur-Kurigalzu", "Duras",
                "Ebla", "Ecbatana", "Elis", "Erech", "Ephesus",
                "Fenghsiang",
                "Gela", "Gortyn",
                "Hastinapura", "Hazor", "Heliopolis", "Heracleopolis", "Hsintien", "Hsueh",
                "Isin", "Izapa",
                "Jerusalem",
                "Kausambi", "Kaifeng", "Kerch", "Kerma", "Khattushash", "Kolhapur", "Kingchow", "Knossos", "Kolkai", "Kweiteh",
                "Lagash", "Lintzu", "Loyang", "Lucheng",
                "Madurai", "Mari", "Marib", "Memphis", "Meroe", "Messina", "Miletus", "Mohenjo-daro", "Mycenae",
                "Nanking", "Napata", "Nekhen", "Ninevah", "Nippur", "Nippur",
                "Olbia",
                "Patna", "Paithan", "Pergamum", "Persepolis", "Peshwar", "Pingcheng", "Pyongyang",
                "Rajagriha", "Rayy", "Rhodes", "Rome",
                "Saba", "Sais", "Samaria", "Sardis", "Selucia", "Setubal", "Seville", "Sian", "Sidon", "Soochow", "Sopara", "Sparta", "Sravasti", "Srinagar", "Susa", "Syracuse",
                "Taiyuan", "Taxila", "Tanis", "Tarentum", "Thebes", "Tosali", "Trichinopoly", "Tres Zapotes", "Tyre",
                "Ugarit", "Ujjain", "Ur", 
                "Vaisali", "Van", "Vienne, Isere", 
                "Yenhsiatu",
                "Washshukani",
            };
            for(String tertius_city : tertius_cities)
            {
                names.add(new Name(tertius_city));
            }
        }

        return names;
    }

    @Override
    public ImportList fetchFactoids(Name objectName) throws InterruptedException, IOException
    {
        // Looked up again on every call, from the cite value of the class annotation.
        Citation cite = Citation.lookup(getClass().getAnnotation(ImportPlugin.ImportSource.class).cite());
        WikiPage page = new WikiPage(objectName);

        ImportList factoids = new ImportList();
        // A null date makes the type factoid undated; getName() gives the fully qualified class
        // name of the Result type.
        factoids.add(new Factoid(objectName, null, "type = "
                + getClass().getAnnotation(ImportPlugin.Result.class).value().getName(), cite));

        // Only the first alternative spelling is used, and only when it differs from the reference
        // spelling.
        if (objectName.hasOtherSpellings()
                && !objectName.getReferenceSpelling().equals(objectName.getOtherSpellings().iterator().next()))
            factoids.add(new Factoid(objectName, null,
                    "altname = " + objectName.getOtherSpellings().iterator().next(), cite));

        // The location is dated 1 January of the current year, not the date of any specific
        // source.
        page.findCoordinate().ifPresent(
                c -> factoids.add(new Factoid(objectName, new CalendarDate.Editable(CalendarDate.NOW.year(), 1, 1),
                        "[Territory] has location = " + c.toFactoidFormat(), cite)));

        // The area is written as a bare long with no unit label in the factoid text.
        page.findField("area_total_km2", "area_total_sq_mi").flatMap(WikiText::toLong)
                .ifPresent(f -> factoids.add(new Factoid(objectName, CalendarDate.NOW, "[Territory] has area = " + f, cite)));
        
        // The founding factoid is dated at the parsed founding date; the title and the date go
        // inside an HTML-style comment in the text, e.g. "[Government] founded <!-- Founded 1850
        // -->" if the date prints as 1850.
        page.findField("established_date", "established").flatMap(WikiText::toDate).ifPresent(foundingDate -> 
        {
            // A missing established_title gives empty text. Comment markers are stripped,
            // including the escaped "&lt;!--" form, so the title cannot close the <!-- --> wrapper
            // early.
            String foundingMethod = page.findField("established_title").orElse(new WikiText("")).stripMalformedCharacters()
                .toString().replace("&lt;!--", "").replace("-->", "");
            factoids.add(new Factoid(objectName, foundingDate, "[Government] founded <!-- " + foundingMethod + " " + foundingDate + " -->", cite));
        });
        
        // Shared by the population and density factoids; it falls back to the current date when
        // the field is missing or does not parse as a date.
        CalendarDate populationAsOf = page.findField("population_as_of").flatMap(WikiText::toDate).orElse(CalendarDate.NOW);
        
        // At most one population factoid comes from these fields, because findField yields a
        // single optional value.
        page.findField("population_total", "population_urban", "population_metro", "Einwohner").flatMap(WikiText::toLong)
            .ifPresent(pop -> factoids.add(new Factoid(objectName, populationAsOf, "[Population] has population = " + pop, cite)));
        
        page.findField("population_density_km2", "population_density_sq_mi").flatMap(WikiText::toDouble)
            .ifPresent(popdensity -> factoids.add(new Factoid(objectName, populationAsOf, "[Population] has density = " + popdensity, cite)));
        
        // Any exception, such as an empty cell, a non-numeric cell or an unpaired last cell, ends
        // the scan; factoids already added from this table are kept.
        try
        {
            // Cells are read as alternating year and population, e.g. {"1900", "5000", "1950",
            // "12000"} gives 1900 = 5000 at i = 0 and 1950 = 12000 at i = 2.
            String[] popTable = page.findBlock("Historical Populations", "Historical populations", "historical populations").toArray();
            for(int i = 0; i < popTable.length; i += 2)
            {
                // A text entry shifts the year/population pairs by one cell
                if(Character.isLetter(popTable[i].charAt(0)))
                {
                    // Together with the loop's i += 2, this moves ahead by a single cell: for
                    // {"Year", "1900", "5000"}, i goes from 0 to -1 and then to 1, which reads the
                    // pair 1900 = 5000.
                    i--;
                    continue;
                }
                
                CalendarDate popDate = new CalendarDate.Editable(Integer.parseInt(popTable[i].trim()));
                long popVal = Long.parseLong(popTable[i + 1].trim());
                factoids.add(new Factoid(objectName, popDate, "[Population] has population = " + popVal, cite));
            }
        } 
        catch(Exception e)
        {
        }
        
        // Same silent handling as above: a malformed entry stops the census scan and keeps earlier
        // factoids.
        try
        {
            
            // Each cell is a "year=population" pair, e.g. "1900=5000" gives a 1900-dated
            // population of 5000.
            String[] popTable = page.findBlock("USCensusPop").toArray();
            for(int i = 0; i < popTable.length; i++)
            {
                // Cells that begin with a letter are skipped one at a time, since here every cell
                // holds a complete pair.
                if(Character.isLetter(popTable[i].charAt(0)))
                {
                    continue;
                }
                
                String[] popData = popTable[i].split("=");
                CalendarDate popDate = new CalendarDate.Editable(Integer.parseInt(popData[0].trim()));
                long popVal = Long.parseLong(popData[1].trim());
                factoids.add(new Factoid(objectName, popDate, "[Population] has population = " + popVal, cite));
            }
        } 
        catch(Exception e)
        {
        }
        
        return factoids;
    }

}
