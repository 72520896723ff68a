/*
 * Imports people from Wikipedia in two stages. fetchObjectNames walks a year range held in
 * preferences and collects person names from century, decade and year birth-category pages.
 * fetchFactoids then loads one person's page and turns its infobox fields and some prose phrases
 * into Factoid records in an ImportList. parseInfoBox runs the same extraction but sends each
 * factoid to a ParsePublisher and reads its dates from the publisher's meta instead of from the
 * list. Within both, order matters: occupation, office, religion and location factoids take their
 * dates from the earliest, latest or best date of what was gathered before them, so birth and
 * death are read first.
 */
package org.cymetix.manager.resource.importer.converted;

import java.io.IOException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.type.wiki.WikiCategoryPage;
import org.cymetix.manager.resource.type.wiki.WikiListPage;
import org.cymetix.manager.resource.type.wiki.WikiPage;
import org.cymetix.manager.resource.type.wiki.WikiText;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.government.relationship.Capital;
import org.cymetix.model.world.location.City;

/**
 * The cite string is looked up as a Citation in fetchFactoids, and the Result class supplies the
 * type name written into the type factoid there.
 */
@ImportPlugin.ImportSource(name = "Wikipedia", icon = "/org/cymetix/manager/resource/collection/wikipedia.png", cite = "Wikipedia")
@ImportPlugin.Result(Person.class)
public class PersonWikiImporter implements ImportPlugin.TwoStageFetch {
	/**
	 * Preferences node for this class, shared by getProperties, which seeds it, and
	 * fetchObjectNames, which reads the year range from it.
	 */
	private Preferences prefs = IOUtilities.getPreferences(PersonWikiImporter.class);

	/**
	 * Seeds the default year range only on the first call, while the init flag is still false, so
	 * values the user changes later are not overwritten by further calls.
	 */
	public Preferences getProperties() {
		//first careful check: see if preference already set
	    if (!prefs.getBoolean("PersonWikiImporter/init", false)) {
	    	prefs.putBoolean("PersonWikiImporter/init", true);

	    	//now, initialize defaults
	    	prefs.putInt("PersonWikiImporter/Start Year", 1501);
	    	prefs.putInt("PersonWikiImporter/Finish Year", 1599);
	    }
	    
		return prefs;
	}
	/**
	 * Returns a list of object names whose records should be imported,
	 * or null if the thread was interrupted.
	 */
	public List<Name> fetchObjectNames()  throws InterruptedException, IOException {
		ArrayList<Name> names = new ArrayList<>(100);
		
		// If getProperties was never called, the fallback start is 1500, not the seeded 1501; 1500
		// then triggers the century and decade fetches as well as the year fetch.
		int startYear = prefs.getInt("PersonWikiImporter/Start Year", 1500);
	    int finishYear = prefs.getInt("PersonWikiImporter/Finish Year", 1599);
	    
		//go through Wikipedia pages based on category by year
		for (int year = startYear; year <= finishYear; year++) {
			//century pages
			if (Math.IEEEremainder(year, 100) == 0) {
				// Math.IEEEremainder returns 0 for every multiple of 100, negative years included,
				// so these years also fetch a century category.
				try {
					// Example: year 1500 gives 1500/100 = 15, plus 1 = 16, so the category is
					// "16th-century_births"; year -200 gives abs(-2)+1 = 3 and
					// "3rd-century_BC_births".
					int century = Math.abs(year / 100) + 1;
					String centurycat = String.valueOf(century)
								+ ((century == 1) ? "st" :
									(century == 2) ? "nd" :
									(century == 3) ? "rd" : "th")
								+ "-century" + ((year < 0) ? "_BC" : "");
					// new URL can throw MalformedURLException, a subclass of IOException, so it is
					// swallowed by the same catch as a failed fetch; a missing page skips one
					// category and the loop goes on.
					WikiListPage namesPage = new WikiListPage(new URL("http://en.wikipedia.org/wiki/Category:" + centurycat + "_births"));
					System.out.println("fetching page: " + namesPage.getURL());
					names.addAll(namesPage.parseNames());
				} catch (IOException ioe) {
					
				}
			}
			
			//decade pages
			if (Math.IEEEremainder(year, 10) == 0) {
				try {
					// Example: year 1510 gives "1510s_births" and year -50 gives "50s_BC_births";
					// multiples of 100 also pass this test, so year 1500 fetches three pages in
					// total.
					String decadecat = String.valueOf(Math.abs(year)) + "s" + ((year < 0) ? "_BC" : "");
					WikiListPage namesPage = new WikiListPage(new URL("http://en.wikipedia.org/wiki/Category:" + decadecat + "_births"));
					System.out.println("fetching page: " + namesPage.getURL());
					names.addAll(namesPage.parseNames());
				} catch (IOException ioe) {
					
				}
			}
			
			//fetch page from year births category
			try {
				// The year category needs only the page name, e.g. "1501_births", because
				// WikiCategoryPage builds the address itself from it.
				String yearcat = String.valueOf(Math.abs(year)) + ((year < 0) ? "_BC" : "");
				WikiCategoryPage namesPage = new WikiCategoryPage(yearcat + "_births");
				System.out.println("fetching page: " + namesPage.getURL());
				
				// names is a plain ArrayList, so a person listed in both a decade and a year
				// category is added once for each.
				names.addAll(namesPage.parseNames());
			} catch (IOException ioe) {
				
			}
			
			//check if thread has been cancelled and if so stop
			if (Thread.currentThread().isInterrupted()) {
				// Interruption is checked only once per year, after that year's fetches finish;
				// the partial list is dropped and null returned, so callers must treat null as
				// cancelled.
				return null;
			}
		}
		
		return names;
	}
	
	/**
	 * Precondition: parser.meta.datasource() must be a WikiPage, or the cast fails with
	 * ClassCastException. Factoids go to parser.submit, so the meta's earliest, latest and best
	 * dates used below depend on what has been submitted before each step.
	 */
	public static void parseInfoBox(ParsePublisher parser) {
		WikiPage page = (WikiPage) parser.meta.datasource();
		Citation cite  = parser.meta.cite();
		
		List<Name> placesLived_Candidates = new ArrayList<>();
		
		//type marker
		parser.submit(new Factoid(parser.meta.name(), null, "type = " + parser.meta.type().map(type -> type.name()).orElse(""), cite));
		
		//look for potential display names and add as new info
		if (parser.meta.name().hasOtherSpellings()) {
			// Each alternative spelling becomes an undated factoid, tagged catalogname when its
			// rule is a CatalogCode and displayname otherwise.
			for (Map.Entry<String, Name.DisplayRule> otherSpelling : parser.meta.name().getOtherSpellingsByRule()) {
				boolean isCatalog = otherSpelling.getValue() instanceof Name.DisplayRule.CatalogCode;
				
				parser.submit(new Factoid(parser.meta.name(), null,
					((isCatalog) ? "catalogname" : "displayname") + " = " + otherSpelling.getKey(), cite));
			}
		}

		//we intentionally look to get family information first, so that dates of birth, etc., 
		//can be associated with who was the parents (sometimes names).
		List<Name> parents = page.findField("parents").map(f -> f.toNames()).orElse(Collections.EMPTY_LIST);
		
		Optional<Name> father, mother;
		
		// A "parents" field takes priority: its first name is the father and its second the
		// mother. Example: parents = [A] sets father to A but still reads mother from the "mother"
		// field.
		father = (parents.size() >= 1) ? Optional.of(parents.get(0))
				: page.findField("father").flatMap(f -> f.toName());
		
		mother = (parents.size() >= 2) ? Optional.of(parents.get(1))
				: page.findField("mother").flatMap(f -> f.toName());
		
		List<Name> children = page.findField("children", "issue").map(f -> f.toNames()).orElse(Collections.EMPTY_LIST); 
		
		// Field aliases are tried in order; reference tags are stripped before the date is parsed,
		// and the "birth" category is used only when no field yields a date. Missing parents are
		// written as Name.UNKNOWN.
		page.findField("birth_date","date of birth","birthdate","DATE OF BIRTH")
			.flatMap(f -> f.stripReferenceTags().toDate())
			.or(() -> page.findCategory("birth").flatMap(f -> f.toDate()))
			.ifPresent(birthDate -> parser.submit(new Factoid(parser.meta.name(), birthDate,
					"[Family] birth to [" + father.orElse(Name.UNKNOWN) + "] and [" + mother.orElse(Name.UNKNOWN)
					+ "]", cite)));

		page.findField("death_date", "date of death", "deathdate","DATE OF DEATH")
			.flatMap(f -> f.stripReferenceTags().toDate())
			.or(() -> page.findCategory("death").flatMap(f -> f.toDate()))
			.ifPresent(deathDate -> parser.submit(new Factoid(parser.meta.name(), deathDate, "[Family] death", cite)));

		//location information
		page.findField("birth_place", "place of birth", "birthplace", "PLACE OF BIRTH")
			.ifPresent(f -> f.toLocation()
				.ifPresent(location -> parser.submit(new Factoid(parser.meta.name(), parser.meta.getEarliestDate(),
						"[Location] has location = " + location + " <!-- "
								+ f.cleanForUseAsXMLComment().cleanForUseAsXML() + " -->",
								cite))));

		// Birth place is dated with the earliest known date and death place with the latest, so
		// both depend on the birth and death factoids above; the raw field text is cleaned for XML
		// and kept in a trailing comment.
		page.findField("death_place", "place of death", "deathplace","PLACE OF DEATH")
			.ifPresent(f -> f.toLocation()
				.ifPresent(location -> parser.submit(new Factoid(parser.meta.name(), parser.meta.getLatestDate(),
						"[Location] has location = " + location + " <!-- "
								+ f.cleanForUseAsXMLComment().cleanForUseAsXML() + " -->",
								cite))));

		//marriage
		Optional<Name> spouse = page.findField("spouse", "partner").flatMap(WikiText::toName);
		// Spouse and date are both parsed from the same spouse or partner field.
		Optional<CalendarDate> weddingDate = page.findField("spouse", "partner").flatMap(WikiText::toDate)
			.or(() -> { //no wedding date given, estimate one from the earliest date
				CalendarDate.Editable alt = parser.meta.getEarliestDate().toEditableDate().cloneDate();
				
				alt.add(1, 21); //assumes average age of marriage
				alt.add(12, 1); //marks the date as an estimate
				
				return Optional.of(alt);
			});
			
		// Field 12 equal to 1 is the estimate marker set above, so a parsed date that already
		// carries that value is also reported as estimated.
		boolean isWeddingDateApproximate = (weddingDate.isPresent()) ? weddingDate.get().get(12) == 1 : false;
			
		
		// The or() fallback always supplies a date, so in practice only a parsed spouse decides
		// whether the marriage factoid is written.
		if (spouse.isPresent() && weddingDate.isPresent())
			parser.submit(new Factoid(parser.meta.name(), weddingDate.get(), 
					"[Family] married to [" + spouse.get() + "]" + ((isWeddingDateApproximate) ? " <!-- date is estimated -->" : ""), cite));

		//occupation
		page.findField("occupation")
				.map(f -> f.cleanForUseAsXML().toString().replace('[', ' ').replace(']', ' ').trim())
				.filter(f -> f.length() > 0 && !f.contains("="))
				.ifPresent(value -> {
			// Cleaning turns brackets into spaces and trims, e.g. "[[Lawyer]]" becomes "Lawyer";
			// empty values or values containing "=" (template text) are dropped, and the factoid
			// is added only if the meta contains its best date.
			if (parser.meta.containsDate(parser.meta.getBestDate()))
				parser.submit(new Factoid(parser.meta.name(), parser.meta.getBestDate(), 
						"[Employment] has occupation = " + value, cite));
		});
		
		// The "field" entry is recorded as an occupation too, using the same cleaning and date
		// check.
		page.findField("field")
				.map(f -> f.cleanForUseAsXML().toString().replace('[', ' ').replace(']', ' ').trim())
				.filter(f -> f.length() > 0 && !f.contains("="))
				.ifPresent(value -> {
			if (parser.meta.containsDate(parser.meta.getBestDate()))
				parser.submit(new Factoid(parser.meta.name(), parser.meta.getBestDate(), 
						"[Employment] has occupation = " + value, cite));
		});

		//offices held, numbered fields office, office1 ... office5
		for (int i = 0; i < 6; i++) {
			// i = 0 reads office, term_start and term_end; i = 1 to 5 reads office1 to office5
			// with matching numbered term fields.
			String suffix = (i == 0) ? "" : String.valueOf(i);
			Optional<String> title = page.findField("office" + suffix)
					.map(f -> f.cleanForUseAsXML().toString().replace('[', ' ').replace(']', ' ').trim());
			// Term dates are parsed with the earliest and latest known dates passed as bounds.
			Optional<CalendarDate> officeStart = page.findField("term_start" + suffix)
					.flatMap(f -> f.cleanForUseAsXML().toDate(parser.meta.getEarliestDate(), parser.meta.getLatestDate())); 
			Optional<CalendarDate> officeDone = page.findField("term_end" + suffix)
					.flatMap(f -> f.cleanForUseAsXML().toDate(parser.meta.getEarliestDate(), parser.meta.getLatestDate()));

			// A start factoid is written only when its date lies inside the meta's range; a
			// missing title is written as a single space between the brackets.
			officeStart.filter(date -> parser.meta.containsDate(date))
					.ifPresent(date -> parser.submit(
					new Factoid(parser.meta.name(), date, 
								"[Employment] begin term as [" + title.orElse(" ") + "]", cite)));
			
			// The finish factoid carries no title, so only its date links it to the matching
			// start.
			officeDone.filter(date -> parser.meta.containsDate(date))
					.ifPresent(date -> parser.submit(
							new Factoid(parser.meta.name(), date, 
										"[Employment] finish term ", cite)));
		}
		
		page.findField("religion")
				.map(f -> f.cleanForUseAsXML().toString().replace('[', ' ').replace(']', ' ').trim())
				.filter(f -> f.length() > 0 && !f.contains("="))
				.ifPresent(value -> {
			// Religion uses the same cleaning, "=" filter and best-date check as occupation.
			if (parser.meta.containsDate(parser.meta.getBestDate()))
				parser.submit(new Factoid(parser.meta.name(), parser.meta.getBestDate(), 
						"[Belief] has religion = " + value, cite));
		});
		
		//location (residence or locations lived)
		if (parser.meta.getLocationCount() == 0 && !parser.meta.getBestDate().equals(CalendarDate.NOW))  {
			//residence
			if (parser.meta.getLocationCount() == 0) {
				// The outer block runs only when no location is known yet and the best date is not
				// CalendarDate.NOW. Each inner step checks the location count again, so the first
				// source that yields a location stops the sources after it.
				page.findField("residence").ifPresent(f -> f.toLocation()
					.ifPresent(location -> parser.submit(new Factoid(parser.meta.name(), parser.meta.getBestDate(),
							"[Location] has location = " + location + " <!-- " + 
							f.cleanForUseAsXMLComment().cleanForUseAsXML() + " -->", cite)))
				);
			}

			//locations indicated in name (might be coded location)
			if (parser.meta.getLocationCount() == 0 
					&& parser.meta.name().getReferenceSpelling().contains(" of ")) {

				try {
					// Takes the text after the first " of ", e.g. "John of Gaunt" gives "Gaunt",
					// and adds a factoid only if it converts to a coordinate; any exception skips
					// this source.
					String possiblePlaceName = parser.meta.name().getReferenceSpelling().substring(
							parser.meta.name().getReferenceSpelling().indexOf(" of ") + 4);

					new WikiText(possiblePlaceName).toCoordinate()
						.ifPresent(c -> parser.submit(new Factoid(parser.meta.name(), parser.meta.getBestDate(),
									"[Location] has location = " + c.toFactoidFormat() + " <!-- " + possiblePlaceName + " -->",
									cite)));
				} catch (Exception e ) {
					//no place, ignore
				}
			}

			//nations ruled as candidates for places_lived
			if (parser.meta.getLocationCount() == 0 
					&&  !placesLived_Candidates.isEmpty()) {

				for (Name n : placesLived_Candidates) {
					try {
						// Uses the nation's capital city as it stood on the best date; if that
						// lookup throws, the catch writes the nation's own name as the location
						// instead.
						RRObject capital = n.getObject()
								.stateOn(parser.meta.getBestDate()).relationships()
								.byType(Capital.class).byType(City.TYPE).singleObject();

						parser.submit(new Factoid(parser.meta.name(), parser.meta.getBestDate(),
								"[Location] has location = [" + capital.name() + "]",
								cite));
					} catch (Exception e) {
							parser.submit(new Factoid(parser.meta.name(), parser.meta.getBestDate(), 
									"[Location] has location = [" + n.getObject().name() + "]", cite));
					}
				}
			}

			//places lived guesses
			//this one is linked to a specific phrase indicating the location
			if (parser.meta.getLocationCount() == 0) {
				// The location count is not checked inside this loop, so each phrase that matches
				// adds its own location factoid.
				String[] possiblePhrases = new String[] {
					"lived in", "lived at", "moved to", "returned from",
					"born at", "born in"
				};

				for (String possiblePhrase : possiblePhrases) {
					// Finds a wiki link following the phrase; locations of four characters or
					// fewer are discarded.
					page.findText(possiblePhrase + " [[", "]]")
							.flatMap(t -> t.toLocation())
							.filter(location -> location.length() > 4)
							.ifPresent(location -> parser.submit(
								new Factoid(parser.meta.name(), parser.meta.getBestDate(),
										"[Location] has location = " + location + " <!-- "
												+ possiblePhrase + " -->", cite)));
				}
			}

			//determine place name if indicated by a generic phrase
			//this one is for a general phrase most people tend to lived
			if (parser.meta.getLocationCount() == 0) {
				// The bare "in" is tried only when every earlier source, the specific phrases
				// included, found nothing.
				String[] possiblePhrases = new String[] { "in" };

				for (String possiblePhrase : possiblePhrases) {
					page.findText(possiblePhrase + " [[", "]]")
							.flatMap(t -> t.toLocation())
							.filter(location -> location.length() > 4)
							.ifPresent(location -> parser.submit(
								new Factoid(parser.meta.name(), parser.meta.getBestDate(),
										"[Location] has location = " + location + " <!-- "
												+ possiblePhrase + " -->", cite)));
				}
			}
		}
	}
	
	/**
	 * Same extraction as parseInfoBox, but it builds the page from objectName and collects into a
	 * local ImportList. Its earliest, latest and best dates come from the factoids already added,
	 * so the order of the steps below decides which dates are available.
	 */
	public ImportList fetchFactoids(Name objectName) throws InterruptedException, IOException {
		// The citation is looked up by the cite string of this class's ImportSource annotation.
		Citation cite = Citation.lookup(getClass().getAnnotation(ImportPlugin.ImportSource.class).cite());
				
		WikiPage page = new WikiPage(objectName);
		// The type factoid written next uses the Result class's full name via getName(), not a
		// short type name as in parseInfoBox.
		ImportList factoids = new ImportList();
		
		List<Name> placesLived_Candidates = new ArrayList<>();
		
		//type marker
		factoids.add(new Factoid(objectName, null, "type = " + getClass().getAnnotation(ImportPlugin.Result.class).value().getName(), cite));
		
		//look for potential display names and add as new info
		if (objectName.hasOtherSpellings()) {
			for (Map.Entry<String, Name.DisplayRule> otherSpelling : objectName.getOtherSpellingsByRule()) {
				boolean isCatalog = otherSpelling.getValue() instanceof Name.DisplayRule.CatalogCode;
				
				factoids.add(new Factoid(objectName, null, 
					((isCatalog) ? "catalogname" : "displayname") + " = " + otherSpelling.getKey(), cite));
			}
		}

		//we intentionally look to get family information first, so that dates of birth, etc., 
		//can be associated with who was the parents (sometimes names).
		List<Name> parents = page.findField("parents").map(f -> f.toNames()).orElse(Collections.EMPTY_LIST);
		
		Optional<Name> father, mother;
		
		// The same parent precedence applies: parents list entries first, then the separate father
		// and mother fields.
		father = (parents.size() >= 1) ? Optional.of(parents.get(0))
				: page.findField("father").flatMap(f -> f.toName());
		
		mother = (parents.size() >= 2) ? Optional.of(parents.get(1))
				: page.findField("mother").flatMap(f -> f.toName());
		
		List<Name> children = page.findField("children", "issue").map(f -> f.toNames()).orElse(Collections.EMPTY_LIST); 
		
		// Birth and death are added to the list before anything reads getEarliestDate or
		// getLatestDate from it.
		page.findField("birth_date","date of birth","birthdate","DATE OF BIRTH")
			.flatMap(f -> f.stripReferenceTags().toDate())
			.or(() -> page.findCategory("birth").flatMap(f -> f.toDate()))
			.ifPresent(birthDate -> factoids.add(new Factoid(objectName, birthDate,
					"[Family] birth to [" + father.orElse(Name.UNKNOWN) + "] and [" + mother.orElse(Name.UNKNOWN)
					+ "]", cite)));

		page.findField("death_date", "date of death", "deathdate","DATE OF DEATH")
			.flatMap(f -> f.stripReferenceTags().toDate())
			.or(() -> page.findCategory("death").flatMap(f -> f.toDate()))
			.ifPresent(deathDate -> factoids.add(new Factoid(objectName, deathDate, "[Family] death", cite)));

		//location information
		page.findField("birth_place", "place of birth", "birthplace", "PLACE OF BIRTH")
			.ifPresent(f -> f.toLocation()
				.ifPresent(location -> factoids.add(new Factoid(objectName, factoids.getEarliestDate(),
						"[Location] has location = " + location + " <!-- "
								+ f.cleanForUseAsXMLComment().cleanForUseAsXML() + " -->",
								cite))));

		// factoids.getLatestDate() at this point reflects the death factoid, if one was added
		// above.
		page.findField("death_place", "place of death", "deathplace","PLACE OF DEATH")
			.ifPresent(f -> f.toLocation()
				.ifPresent(location -> factoids.add(new Factoid(objectName, factoids.getLatestDate(),
						"[Location] has location = " + location + " <!-- "
								+ f.cleanForUseAsXMLComment().cleanForUseAsXML() + " -->",
								cite))));

		//marriage
		Optional<Name> spouse = page.findField("spouse", "partner").flatMap(WikiText::toName);
		Optional<CalendarDate> weddingDate = page.findField("spouse", "partner").flatMap(WikiText::toDate)
			.or(() -> { //no wedding date given, estimate one from the earliest date
				// This fallback clones the list's earliest date, usually the birth date added
				// above, before shifting it.
				CalendarDate.Editable alt = factoids.getEarliestDate().toEditableDate().cloneDate();
				
				alt.add(1, 21); //assumes average age of marriage
				alt.add(12, 1); //marks the date as an estimate
				
				return Optional.of(alt);
			});
			
		// weddingDate is always present after the or(), so this reduces to the field-12 marker
		// check.
		boolean isWeddingDateApproximate = (weddingDate.isPresent()) ? weddingDate.get().get(12) == 1 : false;
			
		
		if (spouse.isPresent() && weddingDate.isPresent())
			factoids.add(new Factoid(objectName, weddingDate.get(), 
					"[Family] married to [" + spouse.get() + "]" + ((isWeddingDateApproximate) ? " <!-- date is estimated -->" : ""), cite));

		//occupation
		page.findField("occupation")
				.map(f -> f.cleanForUseAsXML().toString().replace('[', ' ').replace(']', ' ').trim())
				.filter(f -> f.length() > 0 && !f.contains("="))
				.ifPresent(value -> {
			// The best date is taken from the list as it stands when the occupation is found.
			if (factoids.containsDate(factoids.getBestDate()))
				factoids.add(new Factoid(objectName, factoids.getBestDate(), 
						"[Employment] has occupation = " + value, cite));
		});
		
		page.findField("field")
				.map(f -> f.cleanForUseAsXML().toString().replace('[', ' ').replace(']', ' ').trim())
				.filter(f -> f.length() > 0 && !f.contains("="))
				.ifPresent(value -> {
			if (factoids.containsDate(factoids.getBestDate()))
				factoids.add(new Factoid(objectName, factoids.getBestDate(), 
						"[Employment] has occupation = " + value, cite));
		});

		//offices held, numbered fields office, office1 ... office5
		for (int i = 0; i < 6; i++) {
			// The same suffix scheme applies: "" for i = 0, and "1" to "5" after that.
			String suffix = (i == 0) ? "" : String.valueOf(i);
			Optional<String> title = page.findField("office" + suffix)
					.map(f -> f.cleanForUseAsXML().toString().replace('[', ' ').replace(']', ' ').trim());
			Optional<CalendarDate> officeStart = page.findField("term_start" + suffix)
					.flatMap(f -> f.cleanForUseAsXML().toDate(factoids.getEarliestDate(), factoids.getLatestDate())); 
			Optional<CalendarDate> officeDone = page.findField("term_end" + suffix)
					.flatMap(f -> f.cleanForUseAsXML().toDate(factoids.getEarliestDate(), factoids.getLatestDate()));

			// containsDate checks against the list's own date range, so terms outside the known
			// lifetime are dropped.
			officeStart.filter(date -> factoids.containsDate(date))
					.ifPresent(date -> factoids.add(
					new Factoid(objectName, date, 
								"[Employment] begin term as [" + title.orElse(" ") + "]", cite)));
			
			officeDone.filter(date -> factoids.containsDate(date))
					.ifPresent(date -> factoids.add(
							new Factoid(objectName, date, 
										"[Employment] finish term ", cite)));
		}
		
		page.findField("religion")
				.map(f -> f.cleanForUseAsXML().toString().replace('[', ' ').replace(']', ' ').trim())
				.filter(f -> f.length() > 0 && !f.contains("="))
				.ifPresent(value -> {
			if (factoids.containsDate(factoids.getBestDate()))
				factoids.add(new Factoid(objectName, factoids.getBestDate(), 
						"[Belief] has religion = " + value, cite));
		});
		
		//location (residence or locations lived)
		if (factoids.getLocationCount() == 0 && !factoids.getBestDate().equals(CalendarDate.NOW))  {
			//residence
			if (factoids.getLocationCount() == 0) {
				// Residence is dated with the best date and, like birth place, keeps the raw field
				// text in an XML comment.
				page.findField("residence").ifPresent(f -> f.toLocation()
					.ifPresent(location -> factoids.add(new Factoid(objectName, factoids.getBestDate(),
							"[Location] has location = " + location + " <!-- " + 
							f.cleanForUseAsXMLComment().cleanForUseAsXML() + " -->", cite)))
				);
			}

			//locations indicated in name (might be coded location)
			if (factoids.getLocationCount() == 0 
					&& objectName.getReferenceSpelling().contains(" of ")) {

				try {
					// indexOf finds the first " of ", so "Anne of Cleves of X" yields "Cleves of
					// X".
					String possiblePlaceName = objectName.getReferenceSpelling().substring(
							objectName.getReferenceSpelling().indexOf(" of ") + 4);

					new WikiText(possiblePlaceName).toCoordinate()
						.ifPresent(c -> factoids.add(new Factoid(objectName, factoids.getBestDate(),
									"[Location] has location = " + c.toFactoidFormat() + " <!-- " + possiblePlaceName + " -->",
									cite)));
				} catch (Exception e ) {
					//no place, ignore
				}
			}

			//nations ruled as candidates for places_lived
			if (factoids.getLocationCount() == 0 
					&&  !placesLived_Candidates.isEmpty()) {

				for (Name n : placesLived_Candidates) {
					try {
						// Each candidate is looked up as it stood on the list's best date.
						RRObject capital = n.getObject()
								.stateOn(factoids.getBestDate()).relationships()
								.byType(Capital.class).byType(City.TYPE).singleObject();

						factoids.add(new Factoid(objectName, factoids.getBestDate(),
								"[Location] has location = [" + capital.name() + "]",
								cite));
					} catch (Exception e) {
							factoids.add(new Factoid(objectName, factoids.getBestDate(), 
									"[Location] has location = [" + n.getObject().name() + "]", cite));
					}
				}
			}

			//places lived guesses
			//this one is linked to a specific phrase indicating the location
			if (factoids.getLocationCount() == 0) {
				String[] possiblePhrases = new String[] {
					"lived in", "lived at", "moved to", "returned from",
					"born at", "born in"
				};

				for (String possiblePhrase : possiblePhrases) {
					// Each phrase may add a location, since nothing here stops after the first
					// match.
					page.findText(possiblePhrase + " [[", "]]")
							.flatMap(t -> t.toLocation())
							.filter(location -> location.length() > 4)
							.ifPresent(location -> factoids.add(
								new Factoid(objectName, factoids.getBestDate(),
										"[Location] has location = " + location + " <!-- "
												+ possiblePhrase + " -->", cite)));
				}
			}

			//determine place name if indicated by a generic phrase
			//this one is for a general phrase most people tend to lived
			if (factoids.getLocationCount() == 0) {
				String[] possiblePhrases = new String[] { "in" };

				for (String possiblePhrase : possiblePhrases) {
					// Only matches longer than four characters are kept, the same threshold as the
					// specific phrases.
					page.findText(possiblePhrase + " [[", "]]")
							.flatMap(t -> t.toLocation())
							.filter(location -> location.length() > 4)
							.ifPresent(location -> factoids.add(
								new Factoid(objectName, factoids.getBestDate(),
										"[Location] has location = " + location + " <!-- "
												+ possiblePhrase + " -->", cite)));
				}
			}
		}
		
		// The returned list holds every factoid gathered for this one person.
		return factoids;
	}
	
	private NumberFormat format = NumberFormat.getInstance(); 
	

	/**
	 * Reads succession or title with the given suffix and builds an "as [...]" employment title.
	 * It may add the ruled nation's name to the caller's list as a side effect.
	 */
	private Optional<String> parseTitle(WikiPage page, String suffix, List<Name> placesLived_candidates) {
		String fieldvalue = page.findField("succession" + suffix, "title" + suffix)
					.map(f -> f.cleanForUseAsXML().toString()).orElse("");
		
		// Empty text or text containing "=" (template markup) yields an empty result.
		if (fieldvalue == null || fieldvalue.length() == 0 || fieldvalue.contains("="))
			return Optional.empty();
		
		String title = fieldvalue;
		
		// Link markup is removed. Example: "[[King of France|King]]" gives "King", and "[[King of
		// France]]" gives "King of France".
		if (title.startsWith("[[")) {
			if (title.contains("|")) {
				title = title.substring(title.indexOf('|') + 1, title.indexOf(']'));
			} else
				title = title.substring(2, title.indexOf(']'));
		}
		
    	RRObject nation_ruled = null;
		
    	//if "of", then we know it's a position in a particular nation
    	int iof = title.indexOf("of");
		// iof > 0 rejects a leading "of"; substring(iof + 3) assumes one space after it. Example:
		// "King of France" gives iof 5, nation "France" and title1 "King".
		if (iof > 0) {
			String nation = title.substring(iof + 3).trim();
				String title1 = title.substring(0, iof).trim();
			
			// The [Government] segment is inserted only when the world object found by that name
			// has Nation.TYPE; otherwise the job sits directly under the named place.
			nation_ruled = Directory.getCurrentWorld().object(nation);
			//put job under "government" if it's a nation;
			//otherwise, put job under nation
			if (nation_ruled != null && nation_ruled.type() == Nation.TYPE) {
				title = "as [" + nation + "]" + "[Government]" + "["
						+ title1 + "]";
			} else {
				title = "as [" + nation + "]" + "["
					+ title1 + "]";
			}
			
		//no "of", so see if we can extract from kingdom or dynasty properties
		} else {
			// fieldvalue is checked rather than title, so Roman names inside link targets are
			// still found after the link text has been stripped.
			if (fieldvalue.contains("Roman Empire") || fieldvalue.contains("Roman Republic")) {
				title = "as [Roman Empire]" + "[Government]" + "["
						+ title + "]";
				nation_ruled = Directory.getCurrentWorld().object("Roman Empire");
			} else {
				// Falls back to a kingdom or dynasty field with its link brackets stripped; if
				// neither exists, the title is returned without any "as" prefix.
				Optional<String> value = page.findField("kingdom", "dynasty").map(f -> f.cleanForUseAsXML().toString()).filter(f -> f.length() > 0);
				
				if (value.isPresent()) {
					String s = value.get();
					if (s.startsWith("[["))
						s = s.substring(2, s.indexOf(']'));
					
					title = "as [" + s + "]" + "[Government]" + "["
							+ title + "]";
					
					nation_ruled = Directory.getCurrentWorld().object(s);
				}
			}
		}
		
		// Only a name that resolves to a world object is added, so the caller's list never gets an
		// entry for an unknown place.
		if (nation_ruled != null)
			placesLived_candidates.add(nation_ruled.name());
			
		
		return Optional.of(title);
	}
}
