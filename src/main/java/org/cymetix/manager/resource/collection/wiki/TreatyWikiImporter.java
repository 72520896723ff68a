/*
 * Builds Treaty records from Wikipedia in two stages: toNames reads the treaty names from the
 * list-of-treaties page, and toFactoids returns a publisher that loads one name's page and submits
 * its factoids. For each page it submits a type factoid, then a signed date taken from infobox
 * fields or else from categories, a signing location, an alternate long name and an effective
 * date. All factoids of a page share one citation looked up from the Cite annotation.
 */
package org.cymetix.manager.resource.collection.wiki;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.type.BasicSource;
import org.cymetix.manager.resource.type.wiki.WikiCategory;
import org.cymetix.manager.resource.type.wiki.WikiListPage;
import org.cymetix.manager.resource.type.wiki.WikiPage;
import org.cymetix.manager.resource.type.wiki.WikiText;
import org.cymetix.model.organization.government.Treaty;

/**
 * Imports treaties from Wikipedia, reading the dates and locations from the infobox fields and categories of each page.
 */
@DataSource.Cite("Wikipedia")
@DataSource.Result(Treaty.class)
public class TreatyWikiImporter extends BasicSource
		implements DataSource.ThatCanCreateFactoidsInTwoStages {

	public TreatyWikiImporter() {
		super(new Source("https://www.wikipedia.com"), "Treaties");
	}

	/**
	 * Preferences node for this class, shared by every call to getProperties.
	 */
	private Preferences prefs = IOUtilities.getPreferences(TreatyWikiImporter.class);

	public Preferences getProperties() {
		// The first call stores the init flag, so later calls find it already set and only return
		// the node.
		if(!prefs.getBoolean("TreatyWikiImporter/init", false)) {
			prefs.putBoolean("TreatyWikiImporter/init", true);
		}
		return prefs;
	}

	@Override
	public List<Name> toNames() throws IOException {

		// 5_000 is only the starting capacity; the list grows past it if the list page yields more
		// names.
		final ArrayList<Name> names = new ArrayList<>(5_000);

		// search for the "mega list"
		WikiListPage listPage = new WikiListPage(new URL("https://en.wikipedia.org/wiki/List_of_treaties"), "Name");
		names.addAll(listPage.parseNames());

		return names;
	}

	@Override
	public ParsePublisher.FactoidPublisher toFactoids(Name name) throws IOException, DataSource.MissingDataException {
		return new ParsePublisher.FactoidPublisher(parser -> {

			final Citation cite = Citation.lookup(getClass().getAnnotation(DataSource.Cite.class).value());

			final var page = new WikiPage(name);

			System.out.println("Parsing "+name);

			// The null date leaves this factoid undated. The text is the full class name from the
			// Result annotation, e.g. "type =
			// org.cymetix.model.organization.government.Treaty".
			parser.submit(new Factoid(name, null, "type = "+getClass().getAnnotation(DataSource.Result.class).value().getName(), cite));

			// Infobox field names searched for the signing date; if a field is found but toDate
			// cannot parse it, the optional is still empty, so the category search below runs.
			final var keys = new String[] {
					"date_signed",
					"date_drafted",
					"date_effective",
					"created",
					"year",
			};

			// The last two entries are regular expressions: a three- or four-digit word such as
			// 1648, or four digits followed by BC with at most one space, such as 1250 BC.
			final var catKeys = new String[] {
					"treaties concluded in",
					"in Europe",
					"\\b\\d{3,4}\\b",
					"\\b\\d{4}\\s{0,1}BC\\b",
			};

			// fall back to the page categories when no infobox date is present
			page.findField(keys).flatMap(WikiText::toDate)
					.or(() -> page.findCategory(catKeys).flatMap(WikiCategory::toDate)).ifPresent(date ->
					parser.submit(new Factoid(
							name,
							date,
							"signed",
							cite
					)));

			// The location factoid takes the parser metadata's earliest date rather than any date
			// read from the page.
			page.findLocation("location_signed").ifPresent(location -> {
				parser.submit(new Factoid(
						name,
						parser.meta.getEarliestDate(),
						"[Location] has location = "+location,
						cite
				));
			});

			// The long name is stored undated as an alternate name.
			page.findField("long_name").ifPresent(text -> parser.submit(new Factoid(name, null,"altname = "+text.toString(), cite)));
			// date_effective is also the third signing key, so a page whose only date field is
			// date_effective yields the same date twice: once as signed and once as
			// enteredIntoEffect.
			page.findField(
					"date_effective",
					"condition_effective"
			).flatMap(WikiText::toDate).ifPresent(date -> {
				parser.submit(new Factoid(
						name,
						date,
						"enteredIntoEffect",
						cite
				));
			});
		});
	}
}
