/*
 * Turns encyclopedia articles about structures into building factoids. toNames crawls
 * heritage-site and completion-century categories up to four levels deep to collect candidate
 * names. toFactoids and the static parseInfoBox run the same extraction chain, one on a page built
 * from a name and the other on a page taken from parser metadata. Both stop at settlement, person
 * and volcano pages, at names the world knows as non-buildings, and at pages with no coordinate.
 * determineSubtype infers a subtype from the floor count, infobox kinds, name words and, failing
 * those, categories.
 */
package org.cymetix.manager.resource.collection.wiki;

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
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.type.BasicSource;
import org.cymetix.manager.resource.type.wiki.WikiCategory;
import org.cymetix.manager.resource.type.wiki.WikiCategoryPage;
import org.cymetix.manager.resource.type.wiki.WikiPage;
import org.cymetix.manager.resource.type.wiki.WikiText;
import org.cymetix.model.world.structure.Building;

@DataSource.Cite("Wikipedia")
@DataSource.Result(Building.class)
public class BuildingWikiImporter extends BasicSource
	implements DataSource.ThatCanCreateFactoidsInTwoStages {

	public BuildingWikiImporter() {
		super(new Source("https://www.wikipedia.com"),"Buildings");
	}

	private Preferences prefs = IOUtilities.getPreferences(BuildingWikiImporter.class);
	
	/**
	 * The defaults are written once, guarded by the init flag. Only the Ancient flag is read in
	 * this class, and it defaults to true when absent.
	 */
	public Preferences getProperties() {
		if( !prefs.getBoolean("BuildingWikiImporter/init",false) ) {
			prefs.putBoolean("BuildingWikiImporter/init", true);
			prefs.putBoolean("BuildingWikiImporter/Tallest", true);
			prefs.putBoolean("BuildingWikiImporter/Largest", true);
			prefs.putBoolean("BuildingWikiImporter/Ancient", true);
		}

		return prefs;
	}

	@Override
	public List<Name> toNames() throws IOException {
		final ArrayList<Name> names = new ArrayList<Name>(5000);

		// Returns null rather than an empty list when the thread is interrupted, so callers must
		// check for null before using the result.
		if( Thread.currentThread().isInterrupted() ) {
			return null;
		}
		
		/*
		 * world heritage sites and buildings by century completed, up to four category levels deep
		 */
		if( prefs.getBoolean("BuildingWikiImporter/Ancient",true) ) {
			// The first four entries are underscore-style category names and the rest use spaces;
			// all are passed to getCategoriesAsPages as given.
			final String[] buildingGroups = {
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
					"Buildings and structures completed in the 19th century"
			};
			
			// Crawls each group's category, then three further levels of subcategories. A name
			// reached through several paths is added once per path, since nothing here removes
			// duplicates.
			for( WikiCategoryPage cat: WikiCategoryPage.getCategoriesAsPages(buildingGroups) ) {
				try {
					System.out.println("fetching page: "+cat.getURL());
					names.addAll( cat.parseNames() );
					
					for( WikiCategoryPage subcat: cat.getSubCategoriesAsPages() ) {
						System.out.println("fetching subpage: "+subcat.getURL());
						names.addAll( subcat.parseNames() );

						for( WikiCategoryPage subsubcat: subcat.getSubCategoriesAsPages() ) {
							System.out.println("fetching subsubpage: "+subsubcat.getURL());
							names.addAll( subsubcat.parseNames() );
	
							for( WikiCategoryPage subsubsubcat: subsubcat.getSubCategoriesAsPages() ) {
								System.out.println("fetching subsubsubpage: "+subsubsubcat.getURL());
								names.addAll( subsubsubcat.parseNames() );
							}
						}
					}

					// Interruption is checked only after a whole top-level tree has been crawled,
					// so up to one full group may still be fetched after an interrupt.
					if( Thread.currentThread().isInterrupted() ) {
						return null;
					}
				} catch( IOException ignor ) {}
			}
		}
		
		return names;
	}

	/**
	 * Parse building infobox data from the wiki page held in the parser's metadata.
	 *
	 * @param parser
	 */
	public static void parseInfoBox(ParsePublisher parser) {
		// Assumes the parser's data source is a WikiPage; any other source fails here with a
		// ClassCastException.
		final WikiPage page = (WikiPage) parser.meta.datasource();
		final Citation cite = parser.meta.cite();

		// These three checks return before any factoid is sent, so a settlement, person or volcano
		// page yields nothing at all.
		if( page.containsText("{{Infobox settlement") ) {
			return;
		}

		if(  page.containsText("{{Persondata") ) {
			return;
		}

		if( parser.meta.name().getReferenceSpelling().contains("volcano") ) {
			return;
		}

		/*
		 * filter duplicates
		 */
		RRObject o = Directory.getCurrentWorld().object(parser.meta.name());

		// An object the world already holds with another type is left alone; an existing Building,
		// or a name not yet known, goes on.
		if( o != null && o.type() != Building.TYPE ) {
			return;
		}

		// Uses the type stored in metadata, which may be absent, in which case the text ends in
		// "type = " with nothing after it; toFactoids instead names the Building class from the
		// Result annotation.
		parser.submit(new Factoid(parser.meta.name(), null,
				"type = "
				+parser.meta.type().map((type) -> type.name()).orElse(""),
				cite));

		/**
		 * extract alt name
		 */
		if( parser.meta.name().hasOtherSpellings() && ( !parser.meta.name().getReferenceSpelling().equals( parser.meta.name().getOtherSpellings().iterator().next() ) ) ) {
			// Only the first other spelling is recorded, and only when it differs from the
			// reference spelling.
			parser.submit(new Factoid(parser.meta.name(), null,
					"altname = "
					+parser.meta.name().getOtherSpellings().iterator().next(), cite));
		}

		/**
		 * extract former names
		 */
		page.findField("former_names").ifPresent((field) -> {
			// Each name in the field becomes its own altname factoid on the building.
			field.toNames().forEach((n) -> {
				parser.submit(new Factoid(parser.meta.name(), null,
						"altname = "
						+n.getReferenceSpelling(), cite));
			});
		});

		/**
		 * extract alternate names
		 */
		page.findField("alternate_names").ifPresent((field) -> {
			field.toNames().forEach((n) -> {
				parser.submit(new Factoid(parser.meta.name(), null,
						"altname = "
						+n.getReferenceSpelling(), cite));
			});
		});

		Optional<Coordinate> coord = page.findCoordinate();

		// just stop if we have no starting coord (i don't want non-locatable buildings)
		if( !coord.isPresent() ) {
			// Name and type factoids have already been sent by this point, so a page without a
			// coordinate still yields its type and altnames but no location, subtype, dates,
			// floors or height.
			return;
		}

		coord.ifPresent(c -> {
			// The location is dated NOW rather than to any construction date on the page.
			parser.submit(new Factoid(parser.meta.name(), CalendarDate.NOW, "[Location] has location = "
					+ c.toFactoidFormat(),
					cite));
		});

		/**
		 * decide subtype
		 */
		determineSubtype(page, parser.meta.name()).ifPresent((subtype) -> {
			// No subtype factoid is sent when determineSubtype finds nothing.
			parser.submit(new Factoid(parser.meta.name(), null,
					"subtype = "+subtype,
					cite));
		});

		/*
		 * construction / built
		 */
		page.findField("start_date").flatMap(WikiText::toDate).ifPresent((startDate) -> {
			// A start date alone gives one "built" factoid. When a completion date is also
			// present, begin and finish construction factoids follow, with "built" still dated to
			// the start.
			parser.submit(new Factoid(parser.meta.name(), startDate,
					"[Structure] built", cite));

			page.findField("completion_date").flatMap(WikiText::toDate).ifPresent((completionDate) -> {
				parser.submit(new Factoid(parser.meta.name(), startDate,
						"[Structure] begin construction", cite));
				parser.submit(new Factoid(parser.meta.name(), completionDate,
						"[Structure] finish construction", cite));
			});
		});

		/**
		 * extract built date from wiki category
		 */
		page.findCategory( "Buildings and structures completed in" )
		.flatMap( WikiCategory::toDate )
		.filter( date -> date.year() > 900 && date.year() < 2050 )
		.ifPresent((date) -> {
			// The category date is kept only for years 901 through 2049; for example 1650 is kept
			// and 850 dropped. It may add a second "built" factoid beside the one from start_date.
			parser.submit(new Factoid(parser.meta.name(), date,
					"[Structure] built", cite));
		});

		/**
		 * demolition date
		 */
		page.findField("demolition_date").flatMap(WikiText::toDate).ifPresent((demolishDate) -> {
			parser.submit(new Factoid(parser.meta.name(), demolishDate,
					"[Structure] destroyed", cite));
		});

		/**
		 * Floors
		 */
		page.findField("floor_count").flatMap(WikiText::toLong).ifPresent((floors) -> {
			// Floors and height carry the date NOW, as current facts about the structure.
			parser.submit(new Factoid(parser.meta.name(), CalendarDate.NOW,
					"[Structure] has floors = "+floors, cite));
		});

		/**
		 * Height
		 */
		page.findField("height","roof","top_floor","antenna_spire")
			.flatMap((f)->f.toDouble("m"))
			.ifPresent((height) -> {
				// One field is looked up under these keys and read as a value in metres; the
				// factoid text appends the "m" unit.
				parser.submit(new Factoid(parser.meta.name(), CalendarDate.NOW,
						"[Structure] has height = "+height+"m", cite));
			});
	}

	/**
	 * Parse a list of factoids from a name.
	 *
	 * @param name  A {@link Name} of a building
	 * @return
	 * @throws IOException
	 * @throws DataSource.MissingDataException
	 */
	// TODO - use multiple approach for same factoids
	// TODO - be careful about filter...
	// TODO - spread around factoids - floors, height, etc
	@Override
	public ParsePublisher.FactoidPublisher toFactoids(Name name) throws IOException, DataSource.MissingDataException {
		return new ParsePublisher.FactoidPublisher(
				(parser) -> {
					final Citation cite = Citation.lookup(
							this.getClass()
								.getAnnotation(DataSource.Cite.class)
								.value());
					final WikiPage page = new WikiPage(name);

					// Same filter order as parseInfoBox, except the name comes from the argument
					// and the page is fetched inside the callback.
					if( page.containsText("{{Infobox settlement") ) {
						return;
					}

					if(  page.containsText("{{Persondata") ) {
						return;
					}

					if( name.getReferenceSpelling().contains("volcano") ) {
						return;
					}

					/*
					 * filter duplicates
					 */
					RRObject o = Directory.getCurrentWorld().object(name);

					if( o != null && o.type() != Building.TYPE ) {
						return;
					}

					// The type is the fully qualified name of the class in the Result annotation,
					// so every building from this path is typed as Building.
					parser.submit(new Factoid(name, null,
							"type = "
							+this.getClass().getAnnotation(DataSource.Result.class).value().getName(),
							cite));

					/**
					 * extract alt name
					 */
					if( name.hasOtherSpellings() && ( !name.getReferenceSpelling().equals( name.getOtherSpellings().iterator().next() ) ) ) {
						parser.submit(new Factoid(name, null,
								"altname = "
								+name.getOtherSpellings().iterator().next(), cite));
					}

					/**
					 * extract former names
					 */
					page.findField("former_names").ifPresent((field) -> {
						field.toNames().forEach((n) -> {
							parser.submit(new Factoid(name, null,
									"altname = "
									+n.getReferenceSpelling(), cite));
						});
					});

					/**
					 * extract alternate names
					 */
					page.findField("alternate_names").ifPresent((field) -> {
						field.toNames().forEach((n) -> {
							parser.submit(new Factoid(name, null,
									"altname = "
									+n.getReferenceSpelling(), cite));
						});
					});

					/*
					 * TODO - check for multiple candidates (guiding principle - if structure moves, we want original position, not craft position)
					 */
					Optional<Coordinate> coord = page.findCoordinate();
					
					// just stop if we have no starting coord (i don't want non-locatable buildings)
					// (maybe might make sense with moveable objects)
					if( !coord.isPresent() ) {
						// Stops before the subtype and date steps, with the same consequences as
						// in parseInfoBox.
						return;
					}

					coord.ifPresent(c -> {
						parser.submit(new Factoid(name, CalendarDate.NOW, "[Location] has location = "
								+ c.toFactoidFormat(),
								cite));
					});

					/**
					 * decide subtype
					 */
					determineSubtype(page, name).ifPresent((subtype) -> {
						parser.submit(new Factoid(name, null,
								"subtype = "+subtype,
								cite));
					});
					
					/*
					 * construction / built (in scheme for now)
					 */
					page.findField("start_date").flatMap(WikiText::toDate).ifPresent((startDate) -> {
						parser.submit(new Factoid(name, startDate,
								"[Structure] built", cite));

						page.findField("completion_date").flatMap(WikiText::toDate).ifPresent((completionDate) -> {
							parser.submit(new Factoid(name, startDate,
									"[Structure] begin construction", cite));
							parser.submit(new Factoid(name, completionDate,
									"[Structure] finish construction", cite));
						});
					});

					/**
					 * extract built date (with wiki category fallback btw)
					 */
					page.findCategory( "Buildings and structures completed in" )
					.flatMap( WikiCategory::toDate )
					.filter( date -> date.year() > 900 && date.year() < 2050 )
					.ifPresent((date) -> {
						parser.submit(new Factoid(name, date,
								"[Structure] built", cite));
					});

					/**
					 * demolition date
					 */
					page.findField("demolition_date").flatMap(WikiText::toDate).ifPresent((demolishDate) -> {
						parser.submit(new Factoid(name, demolishDate,
								"[Structure] destroyed", cite));
					});

					/**
					 * Floors
					 */
					page.findField("floor_count").flatMap(WikiText::toLong).ifPresent((floors) -> {
						parser.submit(new Factoid(name, CalendarDate.NOW,
								"[Structure] has floors = "+floors, cite));
					});

					/**
					 * Height
					 */
					page.findField("height","roof","top_floor","antenna_spire")
						.flatMap((f)->f.toDouble("m"))
						.ifPresent((height) -> {
							parser.submit(new Factoid(name, CalendarDate.NOW,
									"[Structure] has height = "+height+"m", cite));
						});
				});


	}

	/**
	 * Later rules overwrite earlier ones, so the last matching rule decides. Category words are
	 * tried only when nothing else matched, and the result is empty when nothing matches at all.
	 */
	private static Optional<String> determineSubtype( WikiPage page, Name objectName ) {
		String subtype = null;

		/**
		 * skyscrapers
		 */
		final Long floors = page
				.findField("floor_count")
				.flatMap(WikiText::toLong)
				.orElse(Long.MIN_VALUE);

		// A missing floor count becomes Long.MIN_VALUE and so never passes either threshold. For
		// example, 31 floors gives a skyscraper, 16 to 30 an office building, and 15 or fewer no
		// subtype from this step.
		if( floors > 30L ) {
			subtype = "Commercial Skyscraper";
		} else if( floors > 15L ) {
			subtype = "Commercial Office Building";
		}

		/**
		 * "church"
		 */
		if( page.containsText("{{Infobox church") ) {
			// An infobox kind overrides the floor-based guess; a church page with 40 floors ends
			// up as "Church".
			subtype = "Church";
		}

		/**
		 * "monastary"  urbanNest
		 */
		if( page.containsText("{{Infobox monastary")
				|| page.containsText("{{Infobox monastery")
				|| objectName.getReferenceSpelling().contains("Monastary")
				|| objectName.getReferenceSpelling().contains("Monastery")
				|| objectName.getReferenceSpelling().contains("Abbey") ) {
			// Both spellings are matched in the infobox and the name; the name checks are
			// case-sensitive, so "abbey" in lower case does not match.
			subtype = "Church";
		}

		/**
		 * "station" urbanNest
		 */
		if( page.containsText("{{Infobox station")
				) {
			subtype = "Rail Station";
		}

		/**
		 * "venue" urbanNest
		 */
		if( page.containsText("{{Infobox venue")
				) {
			subtype = "Stadium";
		}

		// Each word serves as both the subtype value and a case-sensitive substring test against
		// the name and, failing that, the categories.
		final String[] literals = new String[] {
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
			"Museum"
		};

		// Every literal is tested, so the last match in array order wins; for example "Castle
		// Museum" matches Castle and then Museum, giving "Museum".
		for( String literal: literals ) {
			if( objectName.getReferenceSpelling().contains(literal) ) {
				subtype = literal;
			}
		}

		/*
		 * category fallback
		 */
		if( subtype == null ) {
			// Literals form the outer loop, so the winner is the last literal in array order that
			// appears in any category, whatever order the categories come in.
			final List<WikiCategory> categories = page.findCategories();

			for( String literal: literals ) {
				for( WikiCategory category: categories ) {
					if( category.contains( literal ) ) {
						subtype = literal;
					}
				}
			}
		}

		return Optional.ofNullable(subtype);
	}
}
