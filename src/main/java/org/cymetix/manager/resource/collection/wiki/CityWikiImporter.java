/*
 * Collects city names from Wikipedia list pages and from a fixed list, then turns each city's
 * Wikipedia infobox into dated factoids. It covers type, alternate name, location, area, founding,
 * current population, density and population history. toNames is the first stage and produces the
 * names. toFactoids is the second stage and fetches and parses one page per name. parseInfoBox
 * runs the same extraction against a page already held by a ParsePublisher. Which name groups are
 * gathered depends on three boolean preferences that getProperties seeds on first use.
 */
package org.cymetix.manager.resource.collection.wiki;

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
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.type.BasicSource;
import org.cymetix.manager.resource.type.wiki.WikiListPage;
import org.cymetix.manager.resource.type.wiki.WikiPage;
import org.cymetix.manager.resource.type.wiki.WikiText;
import org.cymetix.model.world.location.City;

/**
 * The Cite value is read back in toFactoids to look up the citation attached to every factoid, and
 * the Result class supplies the name written into the type factoid there, so changing either
 * changes the output.
 */
@DataSource.Cite("Wikipedia")
@DataSource.Result(City.class)
public class CityWikiImporter extends BasicSource
		implements DataSource.ThatCanCreateFactoidsInTwoStages {
	
	public CityWikiImporter() {
		// Registers the source under a base address and the label "Cities"; the page addresses
		// used in toNames are written out in full and are not built from this base.
		super(new Source("https://www.wikipedia.com"), "Cities");
	}
	
	/* ********************
	 *     Properties
	 **********************/

	private Preferences prefs = IOUtilities.getPreferences(CityWikiImporter.class);
	
	/**
	 * Seeds the three group switches to true the first time it runs, using the init flag so that
	 * values a user later turns off are not overwritten on the next call; toNames reads the same
	 * keys with a default of true, so the groups are on even if this method is never called.
	 */
	public Preferences getProperties() {
		
		if (!prefs.getBoolean("CityWikiImporter/init", false)) {
			prefs.putBoolean("CityWikiImporter/init", true);
			prefs.putBoolean("CityWikiImporter/Modern Cities", true);
			prefs.putBoolean("CityWikiImporter/Small Cities", true);
			prefs.putBoolean("CityWikiImporter/Ancient Cities", true);
		}
		
		return prefs;
	}
	
	
	/* ********************
	 *     Interface
	 **********************/
	
	@Override
	public List<Name> toNames() throws IOException {
		
		// 5000 is only the initial capacity; the list grows past it as pages are added.
		ArrayList<Name> names = new ArrayList<>(5000);
		
		/* Modern cities */
		if (prefs.getBoolean("CityWikiImporter/Modern Cities", true)) {
			// Walks the letters A to Z, one list page per letter; for example i = 2 gives 'C', and
			// the URL ends in "cityname:_C".
			for (int i = 0; i < 26; i++) { /* 26 letters in the alphabet */
				char alpha = (char)('A' + i);
				// Each WikiListPage is fetched and parsed in turn, so an IOException on any letter
				// propagates out of toNames and discards every name gathered so far.
				WikiListPage citiesPage = new WikiListPage(new URL("http://en.wikipedia.org/wiki/List_of_towns_and_cities_with_100,000_or_more_inhabitants/cityname:_" + alpha));
				names.addAll(citiesPage.parseNames());
			}
		}
		
		/* Smaller modern cities */
		if (prefs.getBoolean("CityWikiImporter/Small Cities", true)) {
			// This loop builds the same per-letter addresses as the modern-cities loop above.
			for (int i = 0; i < 26; i++) { /* 26 letters in the alphabet */
				char alpha = (char)('A' + i);
				WikiListPage citiesPage = new WikiListPage(new URL("http://en.wikipedia.org/wiki/List_of_towns_and_cities_with_100,000_or_more_inhabitants/cityname:_" + alpha));
				names.addAll(citiesPage.parseNames());
			}
		}
		
		/* Ancient cities */
		if (prefs.getBoolean("CityWikiImporter/Ancient Cities", true)) {
			// Mixed category pages and list pages; each is handed to WikiListPage the same way and
			// its names are appended in array order.
			String[] cityGroups = {	"http://en.wikipedia.org/wiki/Category:Ancient_cities",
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
									"http://en.wikipedia.org/wiki/Category:Ancient_Assyrian_cities"
								};
			for (String city : cityGroups) {
				WikiListPage citiesPage = new WikiListPage(new URL(city));
				names.addAll(citiesPage.parseNames());
			}
			
			// Added directly as Name objects without fetching anything; the list is taken as
			// written, and the ArrayList does not remove duplicates.
			String[] tertius_cities = {
					"Akkad", "Alexandria", "Amarna", "Antioch", "Anuradhapura",
					"Anyang", "Amasia", "Arigentum", "Argos", "Aror", "Assur",
					"Asyut", "Athens", "Avaris", "Ayodhya", "Bablyon",
					"Balkh", "Benares", "Broach", "Calah", "Carthage",
					"Changan", "Champa", "Changsha", "Chengchow", "Chicheng",
					"Cirta", "Corcyra", "Cordova", "Corinth", "Croton",
					"Ctesiphon", "Cuicuilco", "Cyrene", "Dantapura", "Damascus",
					"Dur-Kurigalzu", "Duras", "Ebla", "Ecbatana", "Elis",
					"Erech", "Ephesus", "Fenghsiang", "Gela", "Gortyn",
					"Hastinapura", "Hazor", "Heliopolis", "Heracleopolis", "Hsintien",
					"Hsueh", "Isin", "Izapa", "Jerusalem", "Kausambi",
					"Kaifeng", "Kerch", "Kerma", "Khattushash", "Kolhapur",
					"Kingchow", "Knossos", "Kolkai", "Kweiteh", "Lagash",
					"Lintzu", "Loyang", "Lucheng", "Madurai", "Mari",
					"Marib", "Memphis", "Meroe", "Messina", "Miletus",
					"Mohenjo-daro", "Mycenae", "Nanking", "Napata", "Nekhen",
					"Ninevah", "Nippur", "Nippur", "Olbia", "Patna",
					"Paithan", "Pergamum", "Persepolis", "Peshwar", "Pingcheng",
					"Pyongyang", "Rajagriha", "Rayy", "Rhodes", "Rome",
					"Saba", "Sais", "Samaria", "Sardis", "Selucia",
					"Setubal", "Seville", "Sian", "Sidon", "Soochow",
					"Sopara", "Sparta", "Sravasti", "Srinagar", "Susa",
					"Syracuse", "Taiyuan", "Taxila", "Tanis", "Tarentum",
					"Thebes", "Tosali", "Trichinopoly", "Tres Zapotes", "Tyre",
					"Ugarit", "Ujjain", "Ur", "Vaisali", "Van",
					"Vienne, Isere", "Yenhsiatu", "Washshukani"
			};
			for (String tertius_city : tertius_cities)
				names.add(new Name(tertius_city));
		}
		
		// Names appear in group order (modern, small, ancient pages, then the fixed list), and
		// nothing here merges repeated names across groups.
		return names;
	}
	
	
	/* ********************
	 *    Utilities
	 **********************/
	
	/**
	 * Parses a wiki page using a preset routine
	 */
	public static void parseInfoBox(ParsePublisher parser) {
		// The parser's datasource must be a WikiPage, or this cast throws ClassCastException
		// before any factoid is submitted.
		WikiPage page = (WikiPage)parser.meta.datasource();
		Citation cite = parser.meta.cite();

		/* Type */
		parser.submit(new Factoid(parser.meta.name(),
								  null,
								  "type = " + parser.meta.type().map(type -> type.name()).orElse(""),
								  cite));
		
		/* Names */
		if (parser.meta.name().hasOtherSpellings()) {
			// Only the first of the other spellings is checked, and it is emitted as an altname
			// only when it differs from the reference spelling; any further spellings are ignored.
			if (!parser.meta.name().getReferenceSpelling().equals(parser.meta.name().getOtherSpellings().iterator().next()))
				parser.submit(new Factoid(parser.meta.name(),
										  null,
										  "altname = " + parser.meta.name().getOtherSpellings().iterator().next(),
										  cite));
		}
		
		/* Location */
		page.findCoordinate().ifPresent(c -> parser.submit(new Factoid(parser.meta.name(),
											  							new CalendarDate.Editable(CalendarDate.NOW.year(), 1, 1),
											  							"[Territory] has location = " + c.toFactoidFormat(),
											  							cite)));

		/* Area */
		page.findField("area_total_km2", "area_total_sq_mi")
			.flatMap(WikiText::toLong)
			.ifPresent(area -> parser.submit(new Factoid(parser.meta.name(),
										 				 CalendarDate.NOW,
										 				 "[Territory] has area = " + area,
										 				 cite)));
		
		/* Founding date */
		page.findField("established_date", "established")
			.flatMap(WikiText::toDate)
			.ifPresent(foundingDate -> {
				// The founding method is embedded inside the factoid's own "<!-- ... -->" comment,
				// so opening and closing comment markers are stripped out first; an absent
				// established_title field yields an empty method instead of a failure.
				String foundingMethod = page.findField("established_title")
											.orElse(new WikiText(""))
											.stripMalformedCharacters()
											.toString()
											.replace("&lt;!--", "")
											.replace("-->", "");
				
				// The factoid is dated at the parsed founding date, and that date is also printed
				// inside the comment after the method.
				parser.submit(new Factoid(parser.meta.name(),
										  foundingDate,
										  "[Government] founded <!-- " + foundingMethod + " " + foundingDate + " -->",
										  cite));
			});
		
		/* Population */
		CalendarDate populationAsOf = page.findField("population_as_of")
										  .flatMap(WikiText::toDate)
										  .orElse(CalendarDate.NOW);
		
		// populationAsOf, taken from population_as_of or else the current date, dates both this
		// population factoid and the density factoid below. The first matching field is the one
		// used, and a value that does not parse as a long emits nothing.
		page.findField("population_total", "population_urban", "population_metro", "Einwohner")
			.flatMap(WikiText::toLong)
			.ifPresent(pop -> parser.submit(new Factoid(parser.meta.name(),
								 				 		populationAsOf,
								 				 		"[Population] has population = " + pop,
								 				 		cite)));
		/* Population density */
		page.findField("population_density_km2", "population_density_sq_mi")
			.flatMap(WikiText::toDouble)
			.ifPresent(popdensity -> parser.submit(new Factoid(parser.meta.name(),
								 		 			 		   populationAsOf,
								 		 			 		   "[Population] has density = " + popdensity,
								 		 			 		   cite)));

		/* Population history */
		try {
			// Any exception here, whether from a missing block, an empty cell, a parse failure or
			// reading past the end, silently ends this section; factoids already submitted from
			// earlier rows stay submitted.
			String[] popTable = page.findBlock("Historical Populations", "Historical populations", "historical populations").toArray();
			// Cells come as a flat array of year and value pairs, so the index steps by two.
			for (int i = 0; i < popTable.length; i += 2) {
				if (Character.isLetter(popTable[i].charAt(0))) {
					// Stepping back one before the loop adds two moves the index forward by only
					// one past a text cell. For ["Year","Pop","1900","500"], i goes 0→1→2, then
					// 1900 pairs with 500.
					i--; /* this is a title row */
					continue;
				}
				
				// The year cell must be a plain integer; something like "1900s" throws and ends
				// the section.
				CalendarDate popDate = new CalendarDate.Editable(Integer.parseInt(popTable[i].trim()));
				long popVal = Long.parseLong(popTable[i + 1].trim());
	
				parser.submit(new Factoid(parser.meta.name(),
	 			 		   				  popDate,
	 			 		   				  "[Population] has population = " + popVal,
	 			 		   				  cite));
			}
		} catch (Exception e) {
			/* no historical populations! */
		}
		
		/* Census population history */
		try {
			// Unlike the paired table above, each census row is a single "year=value" string.
			String[] popTable = page.findBlock("USCensusPop").toArray();
			for (int i = 0; i < popTable.length; i++) {
				if (Character.isLetter(popTable[i].charAt(0)))
					continue; /* this is a title row */
				
				// For "1900=5000", popData is ["1900","5000"], giving the date 1900 and a
				// population of 5000; a row without "=" throws on popData[1] and ends the section.
				String[] popData = popTable[i].split("=");
				
				CalendarDate popDate = new CalendarDate.Editable(Integer.parseInt(popData[0].trim()));
				long popVal = Long.parseLong(popData[1].trim());
	
				parser.submit(new Factoid(parser.meta.name(),
	 			 		   				  popDate,
	 			 		   				  "[Population] has population = " + popVal,
	 			 		   				  cite));
			}
		} catch (Exception e) {
			/* no historical populations! */
		}
	}
	
	
	/* ********************
	 *      Parser
	 **********************/
	
	@Override
	public ParsePublisher.FactoidPublisher toFactoids(Name name) throws IOException,
														 DataSource.MissingDataException {
		// Only wraps the work in a publisher: the page is fetched and the factoids are submitted
		// when the publisher runs the lambda, not when toFactoids returns.
		return new ParsePublisher.FactoidPublisher(parser -> {
			// Resolves the Cite annotation's value on this class ("Wikipedia") to a Citation,
			// which is shared by every factoid submitted below.
			Citation cite = Citation.lookup(getClass().getAnnotation(DataSource.Cite.class).value());
			// The type factoid uses the fully qualified Result class name,
			// org.cymetix.model.world.location.City, while parseInfoBox uses type.name().
			WikiPage page = new WikiPage(name);
			
			/* Type */
			parser.submit(new Factoid(name,
									  null,
									  "type = " + getClass().getAnnotation(DataSource.Result.class).value().getName(),
									  cite));
			
			/* Names */
			if (name.hasOtherSpellings()) {
				// Same first-spelling rule as in parseInfoBox, applied to the name passed in.
				if (!name.getReferenceSpelling().equals(name.getOtherSpellings().iterator().next()))
					parser.submit(new Factoid(name,
											  null,
											  "altname = " + name.getOtherSpellings().iterator().next(),
											  cite));
			}
			
			/* Location */
			page.findCoordinate().ifPresent(c -> parser.submit(new Factoid(name,
										  							new CalendarDate.Editable(CalendarDate.NOW.year(), 1, 1),
										  							"[Territory] has location = " + c.toFactoidFormat(),
										  							cite)));

			/* Area */
			page.findField("area_total_km2", "area_total_sq_mi")
				.flatMap(WikiText::toLong)
				.ifPresent(area -> parser.submit(new Factoid(name,
										 				 CalendarDate.NOW,
										 				 "[Territory] has area = " + area,
										 				 cite)));
			
			/* Founding date */
			page.findField("established_date", "established")
				.flatMap(WikiText::toDate)
				.ifPresent(foundingDate -> {
					// From here on the extraction repeats parseInfoBox step for step, with the
					// name parameter in place of parser.meta.name().
					String foundingMethod = page.findField("established_title")
												.orElse(new WikiText(""))
												.stripMalformedCharacters()
												.toString()
												.replace("&lt;!--", "")
												.replace("-->", "");
					
					parser.submit(new Factoid(name,
											  foundingDate,
											  "[Government] founded <!-- " + foundingMethod + " " + foundingDate + " -->",
											  cite));
				});
			
			/* Population */
			CalendarDate populationAsOf = page.findField("population_as_of")
											  .flatMap(WikiText::toDate)
											  .orElse(CalendarDate.NOW);
			
			page.findField("population_total", "population_urban", "population_metro", "Einwohner")
				.flatMap(WikiText::toLong)
				.ifPresent(pop -> parser.submit(new Factoid(name,
									 				 		populationAsOf,
									 				 		"[Population] has population = " + pop,
									 				 		cite)));
			/* Population density */
			page.findField("population_density_km2", "population_density_sq_mi")
				.flatMap(WikiText::toDouble)
				.ifPresent(popdensity -> parser.submit(new Factoid(name,
									 		 			 		   populationAsOf,
									 		 			 		   "[Population] has density = " + popdensity,
									 		 			 		   cite)));
	
			/* Population history */
			try {
				String[] popTable = page.findBlock("Historical Populations", "Historical populations", "historical populations").toArray();
				// Same stepping and title-row handling as the historical table in parseInfoBox.
				for (int i = 0; i < popTable.length; i += 2) {
					if (Character.isLetter(popTable[i].charAt(0))) {
						i--; /* this is a title row */
						continue;
					}
					
					CalendarDate popDate = new CalendarDate.Editable(Integer.parseInt(popTable[i].trim()));
					long popVal = Long.parseLong(popTable[i + 1].trim());
		
					parser.submit(new Factoid(name,
		 			 		   				  popDate,
		 			 		   				  "[Population] has population = " + popVal,
		 			 		   				  cite));
				}
			} catch (Exception e) {
				/* no historical populations! */
			}
			
			/* Census population history */
			try {
				String[] popTable = page.findBlock("USCensusPop").toArray();
				// Census rows are read one per cell, split on "=" exactly as in parseInfoBox.
				for (int i = 0; i < popTable.length; i++) {
					if (Character.isLetter(popTable[i].charAt(0)))
						continue; /* this is a title row */
					
					String[] popData = popTable[i].split("=");
					
					CalendarDate popDate = new CalendarDate.Editable(Integer.parseInt(popData[0].trim()));
					long popVal = Long.parseLong(popData[1].trim());
		
					parser.submit(new Factoid(name,
		 			 		   				  popDate,
		 			 		   				  "[Population] has population = " + popVal,
		 			 		   				  cite));
				}
			} catch (Exception e) {
				/* no historical populations! */
			}
		});
	}
	

}
