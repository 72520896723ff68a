/*
 * Imports ships from Wikipedia in two stages. fetchObjectNames walks the enabled category trees
 * down to three subcategory levels and collects page names, returning null rather than a partial
 * list once the thread is interrupted. fetchFactoids loads one page, returns an empty list for
 * pages that look like settlements or people, or for names already held by a non-ship object, and
 * otherwise turns ship infobox fields into factoids cited to the annotation's source.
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
import org.cymetix.manager.resource.type.wiki.WikiText;
import org.cymetix.model.technology.vehicle.Ship;

@ImportPlugin.ImportSource(name = "Wikipedia", icon = "/org/cymetix/manager/resource/collection/wikipedia.png", cite = "Wikipedia")
@ImportPlugin.Result(Ship.class)
public class ShipAWOISWrecksImporter implements ImportPlugin.TwoStageFetch
{
    /**
     * getProperties seeds it under "ShipWikiImporter/" keys; fetchObjectNames reads only the
     * Ancient flag.
     */
    private Preferences prefs = IOUtilities.getPreferences(ShipAWOISWrecksImporter.class);

    @Override
    public Preferences getProperties()
    {
        if (!prefs.getBoolean("ShipWikiImporter/init", false))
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
        ArrayList<Name> names = new ArrayList<Name>(5000);

        // An interrupt is reported by returning null, not by throwing InterruptedException, so
        // callers must handle a null result.
        if (Thread.currentThread().isInterrupted())
            return null;

        if (prefs.getBoolean("ShipWikiImporter/Ancient", true))
        {
            // Both categories come under the Ancient flag; the names are category titles, not full
            // URLs.
            String[] groups = {
                    "15th-century_ships",
                    "16th-century_ships",
            };

            // Walks each category down to three levels of subcategories
            for (WikiCategoryPage cat : WikiCategoryPage.getCategoriesAsPages(groups))
            {
                // An IOException anywhere in one category's tree drops the rest of that tree but
                // keeps names already added from it, and the loop moves on to the next category.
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

                    // Checked once per top-level category, after its whole tree; a category whose
                    // tree failed with IOException skips this check.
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
        Citation cite = Citation.lookup(getClass().getAnnotation(ImportPlugin.ImportSource.class).cite());
        WikiPage page = new WikiPage(objectName);

        ImportList factoids = new ImportList();

        // Settlement pages are rejected before any factoid is added, so the caller gets an empty
        // list.
        if (page.containsText("{{Infobox settlement"))
            return factoids;

        if (page.containsText("{{Persondata"))
            return factoids;

        // A name not yet in the current world (null) goes ahead; a name held by an object of
        // another type is left alone.
        RRObject o = Directory.getCurrentWorld().object(objectName);
        if (o != null && o.type() != Ship.TYPE)
            return factoids;

        factoids.add(new Factoid(objectName, null, "type = "
                + getClass().getAnnotation(ImportPlugin.Result.class).value().getName(), cite));

        if (objectName.hasOtherSpellings()
                && !objectName.getReferenceSpelling().equals(objectName.getOtherSpellings().iterator().next()))
            factoids.add(new Factoid(objectName, null,
                    "altname = " + objectName.getOtherSpellings().iterator().next(), cite));

        // Each name listed in the field becomes its own altname factoid, taken from its reference
        // spelling.
        page.findField("ship name").ifPresent(
                f -> f.toNames().forEach(
                        n -> factoids.add(new Factoid(objectName, null, "altname = " + n.getReferenceSpelling(), cite))));
        page.findField("ship nickname").ifPresent(
                f -> f.toNames().forEach(
                        n -> factoids.add(new Factoid(objectName, null, "altname = " + n.getReferenceSpelling(), cite))));

        page.findCoordinate().ifPresent(
                c -> factoids.add(new Factoid(objectName, CalendarDate.NOW, "[Location] has location = "
                        + c.toFactoidFormat(), cite)));

        // Any exception while reading or adding the ship class only leaves out the subtype
        // factoid; the other fields are still read.
        try
        {
            page.findField("ship class").ifPresent(f -> factoids.add(new Factoid(objectName, null, "subtype = " + f, cite)));
        }
        catch (Exception e)
        {
        }

        // Construction factoids need both the ordered and launched dates to parse; begin
        // construction reuses the order date, e.g. ordered 1500 and launched 1502 give ordered
        // 1500, begin 1500, finish 1502.
        page.findField("ship ordered").flatMap(WikiText::toDate).ifPresent(startDate ->
        {
            factoids.add(new Factoid(objectName, startDate, "[Operator] ordered", cite));

            page.findField("ship launched").flatMap(WikiText::toDate).ifPresent(completionDate ->
            {
                factoids.add(new Factoid(objectName, startDate, "[Builder] begin construction", cite));
                factoids.add(new Factoid(objectName, completionDate, "[Builder] finish construction", cite));
            });
        });

        page.findField("ship fate").flatMap(WikiText::toDate).ifPresent(endDate ->
        {
            // get() cannot fail here, because this runs only after the same field gave a date; the
            // full fate text goes into the comment.
            String fate = page.findField("ship fate").get().stripMalformedCharacters().toString();
            factoids.add(new Factoid(objectName, endDate, "[Operator] retired <!-- " + fate + " -->", cite));
        });

        // The field is parsed with unit argument "m", and the factoid adds an "m" suffix to the
        // number; beam and draught follow the same pattern below.
        page.findField("ship length").flatMap(f -> f.toDouble("m"))
                .ifPresent(h -> factoids.add(new Factoid(objectName, CalendarDate.NOW, "[Structure] has length = "
                        + h + "m", cite)));

        page.findField("ship beam").flatMap(f -> f.toDouble("m"))
                .ifPresent(h -> factoids.add(new Factoid(objectName, CalendarDate.NOW, "[Structure] has beam = "
                        + h + "m", cite)));

        page.findField("ship draught", "ship draft").flatMap(f -> f.toDouble("m"))
                .ifPresent(h -> factoids.add(new Factoid(objectName, CalendarDate.NOW, "[Structure] has draught = "
                        + h + "m", cite)));

        return factoids;
    }

}
