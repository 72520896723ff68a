/*
 * Imports people from Wikipedia in two stages: toNames collects candidate person names from birth
 * category pages across a year range kept in preferences, and toFactoids later turns one such name
 * into factoids read from that person's page. The static parseInfoBox performs the same extraction
 * for a page already held in a ParsePublisher's metadata. Both extractors submit in a fixed order:
 * type, other spellings, birth and death, places, marriage, occupation, offices and religion, then
 * a chain of fallback location searches. The fallbacks consult parser.meta's location count and
 * dates, so their outcome depends on what was submitted earlier in the same run. parseTitle turns
 * a title field into a bracketed role string and records any place it resolves into a list the
 * caller supplies.
 */
package org.cymetix.manager.resource.collection.wiki;

import java.io.IOException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.type.BasicSource;
import org.cymetix.manager.resource.type.wiki.WikiCategoryPage;
import org.cymetix.manager.resource.type.wiki.WikiListPage;
import org.cymetix.manager.resource.type.wiki.WikiPage;
import org.cymetix.manager.resource.type.wiki.WikiText;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.government.relationship.Capital;
import org.cymetix.model.world.location.City;

/**
 * A DataSource that reads in lists of people from the website Wikipedia
 * (http://en.wikipedia.org). This will automatically find and parse data from
 * infoboxes.
 */
@DataSource.Cite("Wikipedia")
@DataSource.Result(Person.class)
public class PersonWikiImporter extends BasicSource
        implements
            DataSource.ThatCanCreateFactoidsInTwoStages
{
    /**
     * Takes no arguments; the preferences field below is initialised as part of construction,
     * after the superclass constructor returns.
     */
    public PersonWikiImporter()
    {
        super(new Source("https://www.wikipedia.com"), "People");
    }

    /**
     * One preferences node shared by getProperties and toNames; every key used in this class is
     * written with the "PersonWikiImporter/" prefix.
     */
    private Preferences prefs = IOUtilities
            .getPreferences(PersonWikiImporter.class);

    /**
     * Seeds the year range once and returns the same node each time. Because the init flag is
     * stored, later calls leave any edited range alone; on the very first call the range becomes
     * 1100 to 1199, one century.
     */
    public Preferences getProperties()
    {
        if (!prefs.getBoolean("PersonWikiImporter/init", false))
        {
            // The flag is put before the defaults; nothing here calls flush, so when the values
            // reach the backing store is left to the Preferences implementation.
            prefs.putBoolean("PersonWikiImporter/init", true);

            // These seeded values differ from the 1500 and 1599 fallbacks in toNames, which apply
            // only if the keys were never written, for instance when toNames runs before
            // getProperties has been called.
            prefs.putInt("PersonWikiImporter/Start Year", 1100);
            prefs.putInt("PersonWikiImporter/Finish Year", 1199);

        }
        return prefs;
    }

    /**
     * Gathers names for every year in the stored range, reading up to three birth category pages
     * per year: a century page on multiples of 100, a decade page on multiples of 10, and a year
     * page every year. Pages that fail to load are skipped silently, so the result can be partial.
     * Returns null instead of a list when the thread is interrupted.
     */
    @Override
    public List<Name> toNames() throws IOException
    {
        // Capacity is only a starting size. The list keeps duplicates, so a person listed on both
        // a decade page and a year page appears twice.
        ArrayList<Name> names = new ArrayList<>(100);
        // Read straight from prefs, not through getProperties. If start is greater than finish the
        // loop body never runs and an empty list comes back.
        int startYear = prefs.getInt("PersonWikiImporter/Start Year", 1500);
        int finishYear = prefs.getInt("PersonWikiImporter/Finish Year", 1599);

        // Both bounds are inclusive, so the seeded range 1100..1199 visits 100 years.
        for (int year = startYear; year <= finishYear; year++)
        {

            // IEEEremainder returns zero exactly when year is a multiple of 100, so each century
            // page is fetched once, on that century's round year; in the seeded range only 1100
            // qualifies.
            if (Math.IEEEremainder(year, 100) == 0)
            {
                // Any IOException from building the address or fetching the page is caught and
                // ignored, and the loop carries on with the decade and year pages.
                try
                {
                    // Integer division truncates toward zero: year 1100 gives 11 + 1 = 12 and the
                    // category "12th-century_births"; year -200 gives abs(-2) + 1 = 3 and
                    // "3rd-century_BC_births".
                    int century = Math.abs(year / 100) + 1;
                    // The suffix is chosen from the whole century number: 1 gives "st", 2 "nd", 3
                    // "rd", and every other number "th".
                    String centurycat = (String.valueOf(century)
                            + (century == 1 ? "st"
                                    : (century == 2 ? "nd"
                                            : (century == 3 ? "rd"
                                                    : "th"))))
                            + "-century" + (year < 0 ? "_BC" : "");
                    // Century and decade pages are WikiListPage objects built from a full category
                    // address, while the year page below is a WikiCategoryPage built from the bare
                    // category name.
                    WikiListPage namesPage = new WikiListPage(
                            new URL("http://en.wikipedia.org/wiki/Category:"
                                    + centurycat + "_births"));
                    System.out.println("fetching page: " + namesPage.getURL());
                    names.addAll(namesPage.parseNames());

                }
                catch (IOException ioerror)
                {
                }
            }

            // Every multiple of 100 is also a multiple of 10, so year 1100 fetches both
            // "12th-century_births" and "1100s_births", while 1110 fetches only its decade page
            // and its year page.
            if (Math.IEEEremainder(year, 10) == 0)
            {
                try
                {
                    // The absolute value plus "_BC" names years below zero: -50 gives "50s_BC",
                    // and the page requested is "50s_BC_births".
                    String decadecat = (String.valueOf(Math.abs(year)) + "s")
                            + (year < 0 ? "_BC" : "");
                    WikiListPage namesPage = new WikiListPage(
                            new URL("http://en.wikipedia.org/wiki/Category:"
                                    + decadecat + "_births"));
                    System.out.println("fetching page: " + namesPage.getURL());
                    names.addAll(namesPage.parseNames());
                }
                catch (IOException ioerror)
                {
                }
            }

            // The year page is tried for every year, whatever the century and decade checks did,
            // and its failures are swallowed the same way.
            try
            {
                // Year 1105 gives "1105_births"; year -44 gives "44_BC_births"; year 0 gives
                // "0_births" with no suffix.
                String yearcat = (String.valueOf(Math.abs(year)))
                        + (year < 0 ? "_BC" : "");
                WikiCategoryPage namesPage = new WikiCategoryPage(
                        yearcat + "_births");
                System.out.println("fetching page: " + namesPage.getURL());
                names.addAll(namesPage.parseNames());
            }
            catch (IOException ioerror)
            {
            }
            
            // The interrupt flag is read once per year, after that year's fetches, and is not
            // cleared. On interruption the names collected so far are discarded and null is
            // returned, so callers must test for null.
            if(Thread.currentThread().isInterrupted())
                return null;
        }

        return names;
    }

    /**
     * Extracts factoids from the WikiPage stored as parser.meta's data source, taking the subject
     * name, type and citation from parser.meta rather than from annotations. The data source must
     * be a WikiPage; otherwise the cast throws ClassCastException before anything is submitted.
     * The type factoid uses the type's name, or an empty string when parser.meta has no type.
     */
    public static void parseInfoBox(ParsePublisher parser)
    {
        WikiPage page = (WikiPage)parser.meta.datasource();
        Citation cite = parser.meta.cite();

        List<Name> placesLived_Candidates = new ArrayList<>();

        // factoids begin with a type = clause
        parser.submit(Stream.of(new Factoid(parser.meta.name(), null,
                "type = " + parser.meta.type().map(type -> type.name()).orElse(""), cite)));

        // possible that the name has multiple spellings
        if (parser.meta.name().hasOtherSpellings())
        {
            // Each additional spelling becomes its own undated factoid; the rule paired with the
            // spelling decides its key.
            for (Map.Entry<String, Name.DisplayRule> otherSpelling : parser.meta.name()
                    .getOtherSpellingsByRule())
            {
                // A CatalogCode rule yields "catalogname = X"; any other rule yields "displayname
                // = X".
                boolean isCatalog = (otherSpelling.getValue() instanceof Name.DisplayRule.CatalogCode);
                parser.submit(Stream.of(new Factoid(parser.meta.name(), null,
                        (isCatalog ? "catalogname" : "displayname") + " = "
                                + otherSpelling.getKey(),
                        cite)));
            }
        }

        // A "parents" field that parses to a list takes priority over separate father and mother
        // fields; when it is missing the list is empty.
        List<Name> parents = page.findField("parents").map(f -> f.toNames())
                .orElse(Collections.emptyList());

        // Two or more listed parents fill parent1 and parent2 from the first two entries and the
        // rest are ignored; with one listed parent, parent1 comes from the list and parent2 from
        // the "mother" field; with none, both come from "father" and "mother".
        Optional<Name> parent1 = parents.size() >= 1 ? Optional.of(parents.get(0)) : page.findField("father")
                .flatMap(f -> f.toName());
        Optional<Name> parent2 = parents.size() >= 2 ? Optional.of(parents.get(1)) : page.findField("mother")
                .flatMap(f -> f.toName());
        // In the steps below, birth and death dates come from the listed infobox fields with
        // reference tags stripped, and fall back to a "birth" or "death" category when no field
        // gives a date. The birth factoid names both parents, writing Name.UNKNOWN for a side not
        // found. Birth place is stamped with parser.meta's earliest date and death place with its
        // latest, each keeping the field's raw text in an XML comment.
        List<Name> children = page.findField("children", "issue")
                .map(f -> f.toNames()).orElse(Collections.emptyList());

        // birth date
        // note: if not supplied by infobox, try to find a category
        page
                .findField("birth_date", "date of birth", "birthdate",
                        "DATE OF BIRTH")
                .flatMap(f -> f.stripReferenceTags().toDate())
                .or(() -> page.findCategory("birth").flatMap(f -> f.toDate()))
                .ifPresent(birthDate -> parser
                        .submit(Stream.of(new Factoid(
                                parser.meta.name(), birthDate,
                                "[Family] birth to [" + parent1.orElse(Name.UNKNOWN) + "] and ["
                                        + parent2.orElse(Name.UNKNOWN) + "]",
                                cite))));

        // death date
        // note: if not supplied by infobox, try to find a category
        page
                .findField("death_date", "date of death", "deathdate",
                        "DATE OF DEATH")
                .flatMap(f -> f.stripReferenceTags().toDate())
                .or(() -> page.findCategory("death").flatMap(f -> f.toDate()))
                .ifPresent(deathDate -> parser.submit(
                        Stream.of(new Factoid(parser.meta.name(), deathDate, "[Family] death", cite))));

        // birth place
        page
                .findField("birth_place", "place of birth", "birthplace",
                        "PLACE OF BIRTH")
                .ifPresent(f -> f.toLocation()
                        .ifPresent(
                                location -> parser
                                        .submit(Stream
                                                .of(new Factoid(
                                                        parser.meta.name(), parser.meta.getEarliestDate(),
                                                        "[Location] has location = "
                                                                + location
                                                                + " <!-- "
                                                                + f.cleanForUseAsXMLComment()
                                                                        .cleanForUseAsXML()
                                                                + " -->",
                                                        cite)))));

        // death place
        page
                .findField("death_place", "place of death", "deathplace",
                        "PLACE OF DEATH")
                .ifPresent(f -> f.toLocation()
                        .ifPresent(
                                location -> parser
                                        .submit(Stream
                                                .of(new Factoid(
                                                        parser.meta.name(), parser.meta.getLatestDate(),
                                                        "[Location] has location = "
                                                                + location
                                                                + " <!-- "
                                                                + f.cleanForUseAsXMLComment()
                                                                        .cleanForUseAsXML()
                                                                + " -->",
                                                        cite)))));

        // Find the spouse and their wedding day

        Optional<Name> spouse = page
                .findField("spouse", "partner")
                .flatMap(f -> f.toName());
        // Spouse and wedding date are read from the same spouse or partner field. When no date
        // parses, the fallback takes cloneDate of the editable form of parser.meta's earliest date
        // and shifts it with the two add calls that follow.
        Optional<CalendarDate> weddingDate = page
                .findField("spouse", "partner")
                .flatMap(f -> f.toDate())
                .or(() -> {
                    // no date given: estimate one from the earliest date
                    CalendarDate.Editable alt = parser.meta.getEarliestDate()
                            .toEditableDate().cloneDate();
                    alt.add(1, 21);
                    alt.add(12, 1);
                    return Optional.of(alt);
                });

        // The flag looks only at field 12 of the chosen date, not at which branch produced it;
        // when it reads 1 the marriage factoid gets a note that the date is estimated.
        boolean isWeddingDateApproximate = weddingDate.isPresent()
                ? weddingDate.get().get(12) == 1 : false;

        // The or() fallback supplies a date whenever parsing fails, so in practice the marriage
        // factoid is submitted whenever a spouse name was found.
        if (spouse.isPresent() && weddingDate.isPresent())
        {
            parser.submit(Stream.of(
                    new Factoid(parser.meta.name(), weddingDate.get(),
                            "[Family] married to [" + spouse.get() + "]"
                                    + (isWeddingDateApproximate
                                            ? " <!-- date is estimated -->" : ""),
                            cite)));
        }
        
        // occupation
        page
                .findField("occupation")
                .map(f -> f.cleanForUseAsXML().toString().replace('[', ' ')
                        .replace(']', ' ').trim())
                .filter(f -> f.length() > 0 && !f.contains("="))
                .ifPresent(value ->
                {
                    // Brackets were turned into spaces and the result trimmed, so a value like
                    // "[[Farmer]]" ends as "Farmer" when the XML cleanup leaves it otherwise
                    // unchanged; empty values and ones containing "=" were filtered out before
                    // this point. The factoid is dated with parser.meta's best date and is dropped
                    // unless parser.meta reports containing that date.
                    if (parser.meta.containsDate(parser.meta.getBestDate()))
                    {
                        parser.submit(Stream.of(new Factoid(parser.meta.name(),
                                parser.meta.getBestDate(),
                                "[Employment] has occupation = " + value,
                                cite)));
                    }
                });

        // field (duplicate of occupation tag)
        page
                .findField("field")
                .map(f -> f.cleanForUseAsXML().toString().replace('[', ' ')
                        .replace(']', ' ').trim())
                .filter(f -> f.length() > 0 && !f.contains("="))
                .ifPresent(value ->
                {
                    // The "field" entry produces the same occupation factoid form, so a page
                    // carrying both fields submits two occupation factoids on the same date.
                    if (parser.meta.containsDate(parser.meta.getBestDate()))
                    {
                        parser.submit(Stream.of(new Factoid(parser.meta.name(),
                                parser.meta.getBestDate(),
                                "[Employment] has occupation = " + value,
                                cite)));
                    }
                });
        
        // positions and dates (for instance, employment)
        for (int i = 0; i < 6; i++)
        {
            // Suffix runs "", "1" up to "5", so office, office1 through office5 and their matching
            // term_start and term_end keys are read; office6 and above are not.
            String suffix = (i == 0 ? "" : String.valueOf(i)); 
            
            // The title gets the same bracket cleanup as occupation but no filter, so an empty
            // title or one containing "=" is still used.
            Optional<String> title = page
                    .findField("office"+suffix)
                    .map(f -> f.cleanForUseAsXML().toString().replace('[', ' ')
                            .replace(']',  ' ').trim());
            
            // Term dates are parsed with parser.meta's earliest and latest dates passed to toDate
            // alongside the cleaned text.
            Optional<CalendarDate> officeStart = page
                    .findField("term_start"+suffix)
                    .flatMap(
                            f -> f.cleanForUseAsXML().toDate(
                                    parser.meta.getEarliestDate(),
                                    parser.meta.getLatestDate()));
            Optional<CalendarDate> officeDone = page
                    .findField("term_end"+suffix)
                    .flatMap(
                            f -> f.cleanForUseAsXML().toDate(
                                    parser.meta.getEarliestDate(),
                                    parser.meta.getLatestDate()));
            
            // A start date that parser.meta does not contain is dropped. An absent office title is
            // written as a single space, giving "begin term as [ ]".
            officeStart
                .filter(date -> parser.meta.containsDate(date))
                .ifPresent(date -> {
                    parser.submit(Stream.of(new Factoid(parser.meta.name(), date,
                            "[Employment] begin term as ["+title.orElse(" ")+"]",cite)));
            });
            
            // The finish factoid does not name the office, and start and end are checked
            // independently, so a term_end can be submitted without any begin factoid.
            officeDone
                .filter(date -> parser.meta.containsDate(date))
                .ifPresent(date -> {
                    parser.submit(Stream.of(new Factoid(parser.meta.name(), date,
                            "[Employment] finish term ",cite)));
            });
        }

        // religion
        page
                .findField("religion")
                .map(f -> f.cleanForUseAsXML().toString().replace('[', ' ')
                        .replace(']', ' ').trim())
                .filter(f -> f.length() > 0 && !f.contains("="))
                .ifPresent(value ->
                {
                    // Religion goes through the same cleanup, "=" filter and best-date check as
                    // occupation.
                    if (parser.meta.containsDate(parser.meta.getBestDate()))
                    {
                        parser.submit(Stream.of(new Factoid(parser.meta.name(),
                                parser.meta.getBestDate(),
                                "[Belief] has religion = " + value,
                                cite)));
                    }
                });

        // location
        // (only seek out locations if they weren't generated above)
        if (parser.meta.getLocationCount() == 0 && !parser.meta.getBestDate().equals(CalendarDate.NOW))
        {
            // location 1
            if (parser.meta.getLocationCount() == 0)
            {
                // The location block runs only when parser.meta holds no location yet and its best
                // date is not CalendarDate.NOW. Each stage re-reads the location count, so a stage
                // runs only while it is still zero. Stage 1 reads a "residence" field and dates it
                // with the best date.
                page
                        .findField("residence")
                        .ifPresent(f -> f.toLocation()
                                .ifPresent(
                                        location -> parser.submit(Stream
                                                .of(new Factoid(parser.meta.name(), parser.meta.getBestDate(),
                                                        "[Location] has location = "
                                                                + location
                                                                + " <!-- "
                                                                + f.cleanForUseAsXMLComment()
                                                                        .cleanForUseAsXML()
                                                                + " -->",
                                                        cite)))));
            }

            // location 2
            // a name like "X of Y" may carry a place name after " of "
            if (parser.meta.getLocationCount() == 0
                    && parser.meta.name().getReferenceSpelling().contains(" of "))
            {
                // Stage 2 takes whatever follows the first " of " in the reference spelling, e.g.
                // "Henry of Anjou" gives "Anjou", and turns it into a coordinate. Any exception
                // from this is caught and ignored, and the stage then adds nothing.
                try
                {
                    // The offset of 4 skips the four characters of " of " itself.
                    String possiblePlaceName = parser.meta.name().getReferenceSpelling()
                            .substring(parser.meta.name().getReferenceSpelling().indexOf(" of ") + 4);
                    (new WikiText(possiblePlaceName)).toCoordinate()
                            .ifPresent(c ->
                            {
                                parser.submit(Stream
                                        .of(new Factoid(parser.meta.name(), parser.meta.getBestDate(),
                                                "[Location] has location = " + c.toFactoidFormat()
                                                        + " <!-- " + possiblePlaceName
                                                        + " -->",
                                                cite)));
                            });
                }
                catch (Exception e)
                {
                }
            }

            // location 3
            // if we captured any place names from page fields,
            // use their capital (or the place itself) as location
            if (parser.meta.getLocationCount() == 0
                    && !placesLived_Candidates.isEmpty())
            {
                // One factoid per candidate place: the capital city related to the place on the
                // best date when that lookup succeeds, otherwise the place's own name.
                for (Name n : placesLived_Candidates)
                {
                    try
                    {
                        // Any exception thrown along this chain, including from singleObject,
                        // sends control to the catch below.
                        RRObject capital = n.getObject().stateOn(parser.meta.getBestDate()).relationships()
                                .byType(Capital.class).byType(City.TYPE)
                                .singleObject();
                        parser.submit(Stream
                                .of(new Factoid(parser.meta.name(), parser.meta.getBestDate(),
                                        "[Location] has location = [" + capital.name() + "]",
                                        cite)));
                    }
                    catch (Exception e1)
                    {
                        // The fallback calls n.getObject() again outside any try, so an exception
                        // there propagates out of parseInfoBox.
                        parser.submit(Stream
                                .of(new Factoid(parser.meta.name(), parser.meta.getBestDate(),
                                        "[Location] has location = [" + n.getObject().name()
                                                + "]",
                                        cite)));
                    }
                }

            }

            // location 4
            // search full text for phrases such as
            // [Any Possible Phrase] [[Baldun]]
            // this is unpredictable and can really pick up anything!
            if (parser.meta.getLocationCount() == 0)
            {
                // Stage 4 scans the whole page text for one of these phrases followed by a wiki
                // link and takes the text between "[[" and "]]". The loop does not re-check the
                // location count, so several phrases can each submit a location.
                String[] possiblePhrases = new String[] { "lived in",
                        "lived at", "moved to", "returned from", "born at",
                        "born in" };

                for (String possiblePhrase : possiblePhrases)
                {

                    // A location whose text is four characters or fewer is discarded; the phrase
                    // that matched is kept in the XML comment.
                    page
                            .findText(possiblePhrase + " [[", "]]")
                            .flatMap(t -> t.toLocation())
                            .filter(location -> location.length() > 4)
                            .ifPresent(
                                    location -> parser
                                            .submit(Stream
                                                    .of(new Factoid(
                                                            parser.meta.name(), parser.meta.getBestDate(),
                                                            "[Location] has location = "
                                                                    + location
                                                                    + " <!-- "
                                                                    + possiblePhrase
                                                                    + " -->",
                                                            cite))));
                }
            }

            // location 5
            if (parser.meta.getLocationCount() == 0)
            {
                // Stage 5 accepts any "in [[...]]" link and is reached only when all the narrower
                // phrases gave nothing.
                String[] possiblePhrases = new String[] { "in" };

                for (String possiblePhrase : possiblePhrases)
                {

                    page
                            .findText(possiblePhrase + " [[", "]]")
                            .flatMap(t -> t.toLocation())
                            .filter(location -> location.length() > 4)
                            .ifPresent(
                                    location -> parser
                                            .submit(Stream
                                                    .of(new Factoid(
                                                            parser.meta.name(), parser.meta.getBestDate(),
                                                            "[Location] has location = "
                                                                    + location
                                                                    + " <!-- "
                                                                    + possiblePhrase
                                                                    + " -->",
                                                            cite))));
                }
            }
        }

    }

    /**
     * Builds the page from the name itself. The type clause uses the Result annotation's class
     * name, "org.cymetix.model.demography.Person".
     */
    @Override
    public ParsePublisher.FactoidPublisher toFactoids(Name name)
            throws IOException, DataSource.MissingDataException
    {
        // All work sits in a lambda handed to FactoidPublisher, so no page is built and nothing is
        // submitted until the publisher calls it. The extraction mirrors parseInfoBox, except that
        // the subject is the given name and the type comes from the Result annotation; dates still
        // come from parser.meta.
        return new ParsePublisher.FactoidPublisher(parser -> {
            // The citation is looked up by the Cite annotation's value each time the lambda runs.
            Citation cite = Citation
                    .lookup(getClass().getAnnotation(DataSource.Cite.class).value());
            // The page is built from the name alone, and every findField and findText call below
            // reads from this one instance.
            WikiPage page = new WikiPage(name);

            List<Name> placesLived_Candidates = new ArrayList<>();

            // factoids begin with a type = clause
            parser.submit(Stream.of(new Factoid(name, null,
                    "type = " + getClass().getAnnotation(DataSource.Result.class).value().getName(), cite)));

            // possible that the name has multiple spellings
            if (name.hasOtherSpellings())
            {
                for (Map.Entry<String, Name.DisplayRule> otherSpelling : name
                        .getOtherSpellingsByRule())
                {
                    boolean isCatalog = (otherSpelling.getValue() instanceof Name.DisplayRule.CatalogCode);
                    parser.submit(Stream.of(new Factoid(name, null,
                            (isCatalog ? "catalogname" : "displayname") + " = "
                                    + otherSpelling.getKey(),
                            cite)));
                }
            }

            List<Name> parents = page.findField("parents")
                    .map(f -> f.toNames())
                    .orElse(Collections.emptyList());

            // Example: a "parents" field listing A and B gives parent1 A and parent2 B; one
            // listing only A gives parent1 A with parent2 taken from "mother".
            Optional<Name> parent1 = parents.size() >= 1 ? Optional.of(parents.get(0)) : page.findField("father")
                    .flatMap(f -> f.toName());
            Optional<Name> parent2 = parents.size() >= 2 ? Optional.of(parents.get(1)) : page.findField("mother")
                    .flatMap(f -> f.toName());
            // The birth factoid below reads, for instance, "[Family] birth to [A] and [B]"; with
            // no parents found both sides show Name.UNKNOWN. A date field that exists but fails to
            // parse still falls back to the category, because or() runs on any empty result.
            List<Name> children = page.findField("children", "issue")
                    .map(f -> f.toNames()).orElse(Collections.emptyList());

            // birth date
            // note: if not supplied by infobox, try to find a category
            page
                    .findField("birth_date", "date of birth", "birthdate",
                            "DATE OF BIRTH")
                    .flatMap(f -> f.stripReferenceTags().toDate())
                    .or(() -> page.findCategory("birth")
                            .flatMap(f -> f.toDate()))
                    .ifPresent(birthDate -> parser
                            .submit(Stream.of(new Factoid(
                                    name, birthDate,
                                    "[Family] birth to [" + parent1.orElse(Name.UNKNOWN) + "] and ["
                                            + parent2.orElse(Name.UNKNOWN) + "]",
                                    cite))));

            // death date
            // note: if not supplied by infobox, try to find a category
            page
                    .findField("death_date", "date of death", "deathdate",
                            "DATE OF DEATH")
                    .flatMap(f -> f.stripReferenceTags().toDate())
                    .or(() -> page.findCategory("death")
                            .flatMap(f -> f.toDate()))
                    .ifPresent(deathDate -> parser.submit(
                            Stream.of(new Factoid(name, deathDate, "[Family] death", cite))));

            // birth place
            page
                    .findField("birth_place", "place of birth", "birthplace",
                            "PLACE OF BIRTH")
                    .ifPresent(f -> f.toLocation()
                            .ifPresent(
                                    location -> parser
                                            .submit(Stream
                                                    .of(new Factoid(
                                                            name, parser.meta.getEarliestDate(),
                                                            "[Location] has location = "
                                                                    + location
                                                                    + " <!-- "
                                                                    + f.cleanForUseAsXMLComment()
                                                                            .cleanForUseAsXML()
                                                                    + " -->",
                                                            cite)))));

            // death place
            page
                    .findField("death_place", "place of death", "deathplace",
                            "PLACE OF DEATH")
                    .ifPresent(f -> f.toLocation()
                            .ifPresent(
                                    location -> parser
                                            .submit(Stream
                                                    .of(new Factoid(
                                                            name, parser.meta.getLatestDate(),
                                                            "[Location] has location = "
                                                                    + location
                                                                    + " <!-- "
                                                                    + f.cleanForUseAsXMLComment()
                                                                            .cleanForUseAsXML()
                                                                    + " -->",
                                                            cite)))));

            // Find the spouse and their wedding day

            Optional<Name> spouse = page
                    .findField("spouse", "partner")
                    .flatMap(f -> f.toName());
            // If the spouse field is absent, spouse is empty and no marriage factoid results, even
            // though this fallback still builds an estimated date.
            Optional<CalendarDate> weddingDate = page
                    .findField("spouse", "partner")
                    .flatMap(f -> f.toDate())
                    .or(() -> {
                        // no date given: estimate one from the earliest date
                        CalendarDate.Editable alt = parser.meta.getEarliestDate()
                                .toEditableDate().cloneDate();
                        alt.add(1, 21);
                        alt.add(12, 1);
                        return Optional.of(alt);
                    });

            boolean isWeddingDateApproximate = weddingDate.isPresent()
                    ? weddingDate.get().get(12) == 1 : false;

            if (spouse.isPresent() && weddingDate.isPresent())
            {
                parser.submit(Stream.of(
                        new Factoid(name, weddingDate.get(),
                                "[Family] married to [" + spouse.get() + "]"
                                        + (isWeddingDateApproximate
                                                ? " <!-- date is estimated -->" : ""),
                                cite)));
            }
            
            // occupation
            page
                    .findField("occupation")
                    .map(f -> f.cleanForUseAsXML().toString().replace('[', ' ')
                            .replace(']', ' ').trim())
                    .filter(f -> f.length() > 0 && !f.contains("="))
                    .ifPresent(value ->
                    {
                        // Only the best-date check decides here, so when parser.meta does not
                        // contain its own best date no occupation is recorded at all.
                        if (parser.meta.containsDate(parser.meta.getBestDate()))
                        {
                            parser.submit(Stream.of(new Factoid(name,
                                    parser.meta.getBestDate(),
                                    "[Employment] has occupation = " + value,
                                    cite)));
                        }
                    });

            // field (duplicate of occupation tag)
            page
                    .findField("field")
                    .map(f -> f.cleanForUseAsXML().toString().replace('[', ' ')
                            .replace(']', ' ').trim())
                    .filter(f -> f.length() > 0 && !f.contains("="))
                    .ifPresent(value ->
                    {
                        if (parser.meta.containsDate(parser.meta.getBestDate()))
                        {
                            parser.submit(Stream.of(new Factoid(name,
                                    parser.meta.getBestDate(),
                                    "[Employment] has occupation = " + value,
                                    cite)));
                        }
                    });
            
            // positions and dates (for instance, employment)
            for (int i = 0; i < 6; i++)
            {
                // With i = 3 the keys read are office3, term_start3 and term_end3.
                String suffix = (i == 0 ? "" : String.valueOf(i)); 
                
                Optional<String> title = page
                        .findField("office"+suffix)
                        .map(f -> f.cleanForUseAsXML().toString().replace('[', ' ')
                                .replace(']',  ' ').trim());
                
                Optional<CalendarDate> officeStart = page
                        .findField("term_start"+suffix)
                        .flatMap(
                                f -> f.cleanForUseAsXML().toDate(
                                        parser.meta.getEarliestDate(),
                                        parser.meta.getLatestDate()));
                Optional<CalendarDate> officeDone = page
                        .findField("term_end"+suffix)
                        .flatMap(
                                f -> f.cleanForUseAsXML().toDate(
                                        parser.meta.getEarliestDate(),
                                        parser.meta.getLatestDate()));
                
                // Example: term_start2 inside parser.meta's range with office2 "Mayor" gives
                // "[Employment] begin term as [Mayor]" dated on that start.
                officeStart
                    .filter(date -> parser.meta.containsDate(date))
                    .ifPresent(date -> {
                        parser.submit(Stream.of(new Factoid(name, date,
                                "[Employment] begin term as ["+title.orElse(" ")+"]",cite)));
                });
                
                officeDone
                    .filter(date -> parser.meta.containsDate(date))
                    .ifPresent(date -> {
                        parser.submit(Stream.of(new Factoid(name, date,
                                "[Employment] finish term ",cite)));
                });
            }

            // religion
            page
                    .findField("religion")
                    .map(f -> f.cleanForUseAsXML().toString().replace('[', ' ')
                            .replace(']', ' ').trim())
                    .filter(f -> f.length() > 0 && !f.contains("="))
                    .ifPresent(value ->
                    {
                        if (parser.meta.containsDate(parser.meta.getBestDate()))
                        {
                            parser.submit(Stream.of(new Factoid(name,
                                    parser.meta.getBestDate(),
                                    "[Belief] has religion = " + value,
                                    cite)));
                        }
                    });

            // location
            // (only seek out locations if they weren't generated above)
            if (parser.meta.getLocationCount() == 0 && !parser.meta.getBestDate().equals(CalendarDate.NOW))
            {
                // location 1
                if (parser.meta.getLocationCount() == 0)
                {
                    // The residence factoid is dated with the best date, not the earliest or
                    // latest date used for birth and death places.
                    page
                            .findField("residence")
                            .ifPresent(f -> f.toLocation()
                                    .ifPresent(
                                            location -> parser.submit(Stream
                                                    .of(new Factoid(name, parser.meta.getBestDate(),
                                                            "[Location] has location = "
                                                                    + location
                                                                    + " <!-- "
                                                                    + f.cleanForUseAsXMLComment()
                                                                            .cleanForUseAsXML()
                                                                    + " -->",
                                                            cite)))));
                }

                // location 2
                // a name like "X of Y" may carry a place name after " of "
                if (parser.meta.getLocationCount() == 0
                        && name.getReferenceSpelling().contains(" of "))
                {
                    try
                    {
                        // indexOf finds the first " of ", so a spelling "A of B of C" yields "B of
                        // C" as the place text.
                        String possiblePlaceName = name.getReferenceSpelling()
                                .substring(name.getReferenceSpelling().indexOf(" of ") + 4);
                        (new WikiText(possiblePlaceName)).toCoordinate()
                                .ifPresent(c ->
                                {
                                    parser.submit(Stream
                                            .of(new Factoid(name, parser.meta.getBestDate(),
                                                    "[Location] has location = " + c.toFactoidFormat()
                                                            + " <!-- " + possiblePlaceName
                                                            + " -->",
                                                    cite)));
                                });
                    }
                    catch (Exception e)
                    {
                    }
                }

                // location 3
                // if we captured any place names from page fields,
                // use their capital (or the place itself) as location
                if (parser.meta.getLocationCount() == 0
                        && !placesLived_Candidates.isEmpty())
                {
                    // Exceptions from the capital lookup are caught per candidate, so one failing
                    // place does not stop the rest.
                    for (Name n : placesLived_Candidates)
                    {
                        try
                        {
                            RRObject capital = n.getObject().stateOn(parser.meta.getBestDate()).relationships()
                                    .byType(Capital.class).byType(City.TYPE)
                                    .singleObject();
                            parser.submit(Stream
                                    .of(new Factoid(name, parser.meta.getBestDate(),
                                            "[Location] has location = [" + capital.name() + "]",
                                            cite)));
                        }
                        catch (Exception e1)
                        {
                            parser.submit(Stream
                                    .of(new Factoid(name, parser.meta.getBestDate(),
                                            "[Location] has location = [" + n.getObject().name()
                                                    + "]",
                                            cite)));
                        }
                    }

                }

                // location 4
                // search full text for phrases such as "[Any Possible Phrase]
                // [[Baldun]]: This is unpredictable and can really pick up anything,
                // better to reduce the scope of the search by using passages like "born in"
                // or "moved to ...".
                if (parser.meta.getLocationCount() == 0)
                {
                    // Phrases are tried in this fixed order, and every match is submitted, not
                    // only the first.
                    String[] possiblePhrases = new String[] { "lived in",
                            "lived at", "moved to", "returned from", "born at",
                            "born in" };

                    for (String possiblePhrase : possiblePhrases)
                    {

                        page
                                .findText(possiblePhrase + " [[", "]]")
                                .flatMap(t -> t.toLocation())
                                .filter(location -> location.length() > 4)
                                .ifPresent(
                                        location -> parser
                                                .submit(Stream
                                                        .of(new Factoid(
                                                                name, parser.meta.getBestDate(),
                                                                "[Location] has location = "
                                                                        + location
                                                                        + " <!-- "
                                                                        + possiblePhrase
                                                                        + " -->",
                                                                cite))));
                    }
                }

                // location 5
                if (parser.meta.getLocationCount() == 0)
                {
                    String[] possiblePhrases = new String[] { "in" };

                    for (String possiblePhrase : possiblePhrases)
                    {

                        page
                                .findText(possiblePhrase + " [[", "]]")
                                .flatMap(t -> t.toLocation())
                                .filter(location -> location.length() > 4)
                                .ifPresent(
                                        location -> parser
                                                .submit(Stream
                                                        .of(new Factoid(
                                                                name, parser.meta.getBestDate(),
                                                                "[Location] has location = "
                                                                        + location
                                                                        + " <!-- "
                                                                        + possiblePhrase
                                                                        + " -->",
                                                                cite))));
                    }
                }

            }
        });
    }

    private NumberFormat format = NumberFormat.getInstance();

    /**
     * Turns a succession or title field into a bracketed role string such as "as
     * [France][Government][King]" and adds any place it resolves to the caller's list. Returns
     * empty when neither field exists, when the text is empty, or when it contains "=". The list
     * is changed only when the world directory returns an object for the extracted name.
     */
    private Optional<String> parseTitle(WikiPage page, String suffix,
            List<Name> placesLived_candidates)
    {
        // The succession or title field, with the given suffix, is cleaned for XML; a missing
        // field becomes the empty string and so returns empty below.
        String fieldvalue = page.findField("succession" + suffix, "title" + suffix)
                .map(f -> f.cleanForUseAsXML().toString())
                .orElse("");
        if (fieldvalue == null || fieldvalue.length() == 0 || fieldvalue.contains("="))
        {
            return Optional.empty();
        }
        String title = fieldvalue;
        // A leading wiki link is reduced to its display text: "[[King of France|King]]" becomes
        // "King" and "[[King of France]]" becomes "King of France". The cut ends at the first ']'
        // in the text.
        if (title.startsWith("[["))
        {
            if (title.contains("|"))
            {
                title = title.substring(title.indexOf('|') + 1,
                        title.indexOf(']'));
            }
            else
            {
                title = title.substring(2, title.indexOf(']'));
            }
        }

        RRObject nation_ruled = null;

        // should find "... of Germany ..."
        // to extract the nation name
        int iof = title.indexOf("of");
        // indexOf("of") finds the first "of" anywhere and a match at position 0 does not count.
        // For "King of France", iof is 5, the nation text starts at index 8 ("France") and the
        // role is what precedes it ("King").
        if (iof > 0)
        {
            String nation = title.substring(iof + 3).trim();
            String title1 = title.substring(0, iof).trim();
            // The nation text is looked up by name in the current world; the Government segment is
            // added only when the object found has the Nation type.
            nation_ruled = Directory.getCurrentWorld().object(nation);
            if (nation_ruled != null
                    && nation_ruled.type() == Nation.TYPE)
            {
                // Example: "as [France][Government][King]" when France resolves to a Nation,
                // otherwise "as [France][King]" below.
                title = "as [" + nation + "][Government][" + title1 + "]";
            }
            else
            {
                title = "as [" + nation + "][" + title1 + "]";
            }
        }
        else if (fieldvalue.contains("Roman Empire")
                || fieldvalue.contains("Roman Republic"))
        {
            // The check above reads the raw field value, so "[[Roman Empire|Emperor]]" reduces to
            // "Emperor", has no "of", and becomes "as [Roman Empire][Government][Emperor]".
            title = "as [Roman Empire]"
                    + "[Government][" + title + "]";
            nation_ruled = Directory.getCurrentWorld().object("Roman Empire");
        }
        else
        {
            // this is a last effort; if the nation is
            // not mentioned in the "..." for "... of ...",
            // it could still be associated with the kingdom
            // or dynasty

            Optional<String> value = page.findField("kingdom", "dynasty")
                    .map(f -> f.cleanForUseAsXML().toString())
                    .filter(f -> f.length() > 0);

            // Kingdom or dynasty supplies the place when neither earlier branch applied:
            // "[[Wessex]]" becomes "Wessex", giving "as [Wessex][Government][King]" for a title
            // "King". Without either field the title stays as reduced.
            if (value.isPresent())
            {
                String s = value.get();
                if (s.startsWith("[["))
                {
                    s = s.substring(2, s.indexOf(']'));
                }
                title = "as [" + s + "]" + "[Government][" + title + "]";
                nation_ruled = Directory.getCurrentWorld().object(s);
            }
        }
        // Only a resolved directory object is recorded; nothing is added when every lookup
        // returned null or none was made.
        if (nation_ruled != null)
        {
            placesLived_candidates.add(nation_ruled.name());
        }

        // Returns the rewritten title, or the plain link-reduced title when no branch applied,
        // e.g. "Duke" stays "Duke".
        return Optional.of(title);

    }
}
