/*
 * Imports treaties from Wikipedia in two stages: fetchObjectNames reads treaty names from one list
 * page, then fetchFactoids reads one treaty's page per name. Each page can yield a type factoid, a
 * signing date, a signing location, a long alternative name and an entry-into-effect date, all
 * under one shared citation.
 */
package org.cymetix.manager.resource.importer.converted;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.importer.util.ImportList;
import org.cymetix.manager.resource.importer.util.ImportPlugin;
import org.cymetix.manager.resource.type.wiki.WikiCategory;
import org.cymetix.manager.resource.type.wiki.WikiListPage;
import org.cymetix.manager.resource.type.wiki.WikiPage;
import org.cymetix.manager.resource.type.wiki.WikiText;
import org.cymetix.model.organization.government.Treaty;

@DataSource.Cite("Wikipedia")
@ImportPlugin.ImportSource(name = "Wikipedia", icon = "/org/cymetix/manager/resource/collection/wikipedia.png", cite = "Wikipedia")
@ImportPlugin.Result(Treaty.class)
public class TreatyWikiImporter implements ImportPlugin.TwoStageFetch {

    private Preferences prefs = IOUtilities.getPreferences(TreatyWikiImporter.class);

    @Override
    public Preferences getProperties() {
        // Marks the store as initialised on the first call; later calls return it unchanged.
        if (!prefs.getBoolean("TreatyWikiImporter/init", false)) {
            prefs.putBoolean("TreatyWikiImporter/init", true);
        }
        return prefs;
    }

    public List<Name> fetchObjectNames() throws InterruptedException, IOException {
        // The capacity of 5000 only presizes the list; the page may return any number of names.
        List<Name> names = new ArrayList<Name>(5000);

        WikiListPage listPage = new WikiListPage(new URL("https://en.wikipedia.org/wiki/List_of_treaties"), "Name");
        names.addAll(listPage.parseNames());

        return names;
    }

    public ImportList fetchFactoids(Name objectName) throws InterruptedException, IOException {
        // Resolves to the "Wikipedia" citation declared on this class, since ImportSource is
        // retained at runtime.
        final Citation cite = Citation.lookup(getClass().getAnnotation(ImportPlugin.ImportSource.class).cite());
        WikiPage page = new WikiPage(objectName);
        ImportList factoids = new ImportList();
        System.out.println("Parsing " + objectName);

        // This factoid has no date, so it leaves the list's date range at its initial value.
        factoids.add(new Factoid(objectName, null, "type = " + getClass().getAnnotation(ImportPlugin.Result.class).value().getName(), cite));

        // DATES
        String[] fields = new String[] {"date_signed", "date_drafted", "date_effective", "created", "year"};
        // The regexes match a standalone three- or four-digit year, or a four-digit year followed
        // by BC.
        String[] categories = new String[] {"treaties concluded in", "in Europe", "\\b\\d{3,4}\\b", "\\b\\d{4}\\s{0,1}BC\\b"};
        // Field dates win; categories are searched only when no field yields a date, so at most
        // one signed factoid is added.
        page.findField(fields)
                .flatMap(WikiText::toDate)
                .or(() -> page.findCategory(categories).flatMap(WikiCategory::toDate))
                .ifPresent((date) -> factoids.add(new Factoid(objectName, date, "signed", cite)));

        // LOCATION
        page.findLocation("location_signed").ifPresent((location) -> {
            // The earliest date is the signed date if one was found; otherwise it is still
            // CalendarDate.NOW, the list's initial value.
            factoids.add(new Factoid(objectName, factoids.getEarliestDate(), "[Location] has location = " + location, cite));
        });

        // NAMES
        page.findField("long_name").ifPresent((WikiText text) -> factoids.add(new Factoid(objectName, null, "altname = " + text.toString(), cite)));

        // date_effective is also a signing field above, so one value can produce both a signed and
        // an enteredIntoEffect factoid.
        page.findField("date_effective", "condition_effective")
                .flatMap(WikiText::toDate)
                .ifPresent((date) -> factoids.add(new Factoid(objectName, date, "enteredIntoEffect", cite)));

        return factoids;
    }
}
