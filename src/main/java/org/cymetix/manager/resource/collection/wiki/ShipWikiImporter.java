/*
 * Gathers ship names by walking Wikipedia category pages and converts a ship's infobox into
 * factoids covering alternate names, location, class, ordering, construction, retirement and
 * dimensions. fetchObjectNames is the first stage; it descends each configured category four
 * levels deep. fetchFactoids is the second stage; it fetches one page, skips pages that look like
 * settlements or people or that name a non-ship object, and collects factoids into an ImportList.
 * parseInfoBox performs the same field extraction but submits to a ParsePublisher whose datasource
 * is already a WikiPage.
 */
package org.cymetix.manager.resource.collection.wiki;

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
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.type.wiki.WikiCategoryPage;
import org.cymetix.manager.resource.type.wiki.WikiPage;
import org.cymetix.manager.resource.type.wiki.WikiText;
import org.cymetix.model.technology.vehicle.Ship;

/**
 * The cite attribute is read back in fetchFactoids to look up the Citation, and Result supplies
 * the class name written into the type factoid.
 */
@ImportPlugin.ImportSource(name="Wikipedia", icon="/org/cymetix/manager/resource/collection/wikipedia.png", cite="Wikipedia")
@ImportPlugin.Result(Ship.class)
@SuppressWarnings("unchecked")
public class ShipWikiImporter implements ImportPlugin.TwoStageFetch {
	
	
	/* ********************
	 *     Properties
	 **********************/

	private Preferences prefs = IOUtilities.getPreferences(ShipWikiImporter.class);
	
	@Override
	public Preferences getProperties() {

		// The init flag makes the defaults apply only once, so later user changes survive repeated
		// calls.
		if (!prefs.getBoolean("ShipWikiImporter/init", false)) {
			prefs.putBoolean("ShipWikiImporter/init", true);
			prefs.putBoolean("ShipWikiImporter/Tallest", true);
			prefs.putBoolean("ShipWikiImporter/Largest", true);
			prefs.putBoolean("ShipWikiImporter/Ancient", true);
		}

		return prefs;
	}
	
	
	/* ********************
	 *     Interface
	 **********************/

	@Override
	public List<Name> fetchObjectNames() throws InterruptedException, IOException {
		ArrayList<Name> names = new ArrayList<>(5000);

		// An interrupt returns null rather than a partial list, so callers must handle null as
		// well as an empty list.
		if (Thread.currentThread().isInterrupted())
			return null;

		// Only the Ancient switch is read in this method.
		if (prefs.getBoolean("ShipWikiImporter/Ancient", true)) {
			String[] groups = 	{	"15th-century_ships",
									"16th-century_ships"
							};
			
			// For each top-level category, its own names are added, then those of its
			// subcategories down to three further levels, so each group covers four levels of the
			// category tree.
			for (WikiCategoryPage cat : WikiCategoryPage.getCategoriesAsPages(groups)) {
				// An IOException anywhere in one group's tree is swallowed: names already added
				// from that group stay, the rest of that group is skipped, and the next group is
				// still tried.
				try {
					System.out.println("fetching page: " + cat.getURL());
					names.addAll(cat.parseNames());

					for (WikiCategoryPage subcat : cat.getSubCategoriesAsPages()) {
						System.out.println("fetching subpage: " + subcat.getURL());
						names.addAll(subcat.parseNames());

						for (WikiCategoryPage subsubcat : subcat.getSubCategoriesAsPages()) {
							System.out.println("fetching subsubpage: " + subsubcat.getURL());
							names.addAll(subsubcat.parseNames());
							
							for (WikiCategoryPage subsubsubcat : subsubcat.getSubCategoriesAsPages()) {
								System.out.println("fetching subsubsubpage: " + subsubsubcat.getURL());
								names.addAll(subsubsubcat.parseNames());
							}
						}
					}

					// Interruption is checked only between top-level groups, so a whole group's
					// tree is fetched before an interrupt takes effect.
					if (Thread.currentThread().isInterrupted()) return null;
				} catch (IOException e) {}
			}
		}

		return names;
	}
	
	
	/* ********************
	 *    Utilities
	 **********************/
	
	/**
	 * Parses a wiki page using a preset routine
	 */
	public static void parseInfoBox(ParsePublisher parser) {
		// The datasource must be a WikiPage; otherwise this cast throws before anything is
		// submitted.
		WikiPage page = (WikiPage)parser.meta.datasource();
		Citation cite = parser.meta.cite();

		/* Type */
		parser.submit(new Factoid(parser.meta.name(),
								  null,
								  "type = " + parser.meta.type().map(type -> type.name()).orElse(""),
								  cite));

		/* Names */
		if (parser.meta.name().hasOtherSpellings()) {
			if (!parser.meta.name().getReferenceSpelling().equals(parser.meta.name().getOtherSpellings().iterator().next()))
				parser.submit(new Factoid(parser.meta.name(),
										  null,
										  "altname = " + parser.meta.name().getOtherSpellings().iterator().next(),
										  cite));
		}

		// A ship name field can hold several names, and each one becomes its own altname factoid
		// with no date.
		page.findField("ship name").ifPresent(f -> f.toNames()
													 .forEach(n -> parser.submit(new Factoid(parser.meta.name(),
																							 null,
																							 "altname = " + n.getReferenceSpelling(),
																							 cite))));
		page.findField("ship nickname").ifPresent(f -> f.toNames()
														.forEach(n -> parser.submit(new Factoid(parser.meta.name(),
																								null,
																								"altname = " + n.getReferenceSpelling(),
																								cite))));
		
		/* location */
		page.findCoordinate().ifPresent(c -> parser.submit(new Factoid(parser.meta.name(),
										  							   CalendarDate.NOW,
										  							   "[Location] has location = " + c.toFactoidFormat(),
										  							   cite)));

		/* class */
		try {
			// Any exception while reading or formatting the class is swallowed, so a bad class
			// field skips only the subtype factoid; the subtype text is the field's string form.
			page.findField("ship class").ifPresent(f -> parser.submit(new Factoid(parser.meta.name(),
										  			 			   	  			  null,
										  			 			   	  			  "subtype = " + f,
										  			 			   	  			  cite)));
		} catch (Exception e) {}
		
		/* construction date */
		page.findField("ship ordered")
		    .flatMap(WikiText::toDate)
		    .ifPresent(startDate -> {
		    	// Construction factoids depend on the ordered date parsing: without it nothing in
		    	// this block is emitted, even if a launch date exists.
		    	parser.submit(new Factoid(parser.meta.name(),
		    							  startDate,
		    							  "[Operator] ordered",
		    							  cite));
				
		    	page.findField("ship launched")
				    .flatMap(WikiText::toDate)
				    .ifPresent(completionDate -> {
				    	// Construction is taken to begin on the ordered date and finish on the
				    	// launch date; both factoids need both dates.
				    	parser.submit(new Factoid(parser.meta.name(),
				    							  startDate,
				    							  "[Builder] begin construction",
				    							  cite));
				    	parser.submit(new Factoid(parser.meta.name(),
				    							  completionDate,
				    							  "[Builder] finish construction",
				    							  cite));
				    });
			});
		
		/* Retirement date */
		page.findField("ship fate")
		    .flatMap(WikiText::toDate)
		    .ifPresent(endDate -> {
				// The same lookup has just succeeded for the outer chain to run, so get() has a
				// value here; the full fate text goes into the comment, while the parsed date
				// dates the factoid.
				String fate = page.findField("ship fate")
					   			  .get()
					   			  .stripMalformedCharacters()
					   			  .toString();

				parser.submit(new Factoid(parser.meta.name(),
										  endDate,
										  "[Operator] retired <!-- " + fate + " -->",
										  cite));
				});
		
		/* Dimensions */
		page.findField("ship length").flatMap(f -> f.toDouble("m"))
									 .ifPresent(height -> parser.submit(new Factoid(parser.meta.name(),
										 						 		CalendarDate.NOW,
										 						 		"[Structure] has length = " + height + "m",
										 						 		cite)));

		// Values are read with the unit "m" and the factoid text appends "m"; a field that does
		// not parse to a double emits nothing.
		page.findField("ship beam").flatMap(f -> f.toDouble("m"))
				 				   .ifPresent(height -> parser.submit(new Factoid(parser.meta.name(),
				 									 		   	  CalendarDate.NOW,
				 									 		   	  "[Structure] has beam = " + height + "m",
				 									 		   	  cite)));

		// The first of the two spellings that is present is the one used.
		page.findField("ship draught", "ship draft").flatMap(f -> f.toDouble("m"))
											 		 .ifPresent(height -> parser.submit(new Factoid(parser.meta.name(),
																			  		CalendarDate.NOW,
																			  		"[Structure] has draught = " + height + "m",
																			  		cite)));
	}

	
	/* ********************
	 *      Parser
	 **********************/

	@Override
	public ImportList fetchFactoids(Name objectName) throws InterruptedException, IOException {
		// The citation comes from the ImportSource annotation's cite attribute, here "Wikipedia".
		Citation cite = Citation.lookup(getClass().getAnnotation(ImportPlugin.ImportSource.class).cite());
		WikiPage page = new WikiPage(objectName);
		ImportList factoids = new ImportList();

		/* Skip settlements and people */
		if (page.containsText("{{Infobox settlement"))
			return factoids;
		
		if (page.containsText("{{Persondata"))
			return factoids;
		
		// Checks the current world: a known object of any other type also returns an empty list,
		// while an unknown name (null) falls through to full parsing.
		RRObject o = Directory.getCurrentWorld().object(objectName);
		if (o != null)
			if (o.type() != Ship.TYPE)
				return factoids;
	
		/* Type */
		factoids.add(new Factoid(objectName,
								 null,
								 "type = " + getClass().getAnnotation(ImportPlugin.Result.class).value().getName(),
								 cite));

		/* Names */
		if (objectName.hasOtherSpellings()) {
			// Same first-spelling altname rule as parseInfoBox.
			if (!objectName.getReferenceSpelling().equals(objectName.getOtherSpellings().iterator().next()))
				factoids.add(new Factoid(objectName,
										 null,
										 "altname = " + objectName.getOtherSpellings().iterator().next(),
										 cite));
		}

		// From here to the end, the extraction matches parseInfoBox, adding to the local list
		// instead of submitting to a publisher.
		page.findField("ship name").ifPresent(f -> f.toNames()
				 									.forEach(n -> factoids.add(new Factoid(objectName,
																						   null,
																						   "altname = " + n.getReferenceSpelling(),
																						   cite))));
		page.findField("ship nickname").ifPresent(f -> f.toNames()
														.forEach(n -> factoids.add(new Factoid(objectName,
																							   null,
																							   "altname = " + n.getReferenceSpelling(),
																							   cite))));
		
		/* location */
		page.findCoordinate().ifPresent(c -> factoids.add(new Factoid(objectName,
										  			   				  CalendarDate.NOW,
										  			   				  "[Location] has location = " + c.toFactoidFormat(),
										  			   				  cite)));

		/* class */
		try {
			page.findField("ship class").ifPresent(f -> factoids.add(new Factoid(objectName,
										  			 					null,
										  			 					"subtype = " + f,
										  			 					cite)));
		} catch (Exception e) {}
		
		/* construction date */
		page.findField("ship ordered")
		    .flatMap(WikiText::toDate)
		    .ifPresent(startDate -> {
		    	factoids.add(new Factoid(objectName,
		    							  startDate,
		    							  "[Operator] ordered",
		    							  cite));
				
		    	// As above, a launch date alone produces no construction factoids, because this
		    	// lookup sits inside the ordered-date branch.
		    	page.findField("ship launched")
				    .flatMap(WikiText::toDate)
				    .ifPresent(completionDate -> {
				    	factoids.add(new Factoid(objectName,
				    							  startDate,
				    							  "[Builder] begin construction",
				    							  cite));
				    	
				    	factoids.add(new Factoid(objectName,
				    							  completionDate,
				    							  "[Builder] finish construction",
				    							  cite));
				    });
			});
		
		/* Retirement date */
		page.findField("ship fate")
		    .flatMap(WikiText::toDate)
		    .ifPresent(endDate -> {
				String fate = page.findField("ship fate")
					   			  .get()
					   			  .stripMalformedCharacters()
					   			  .toString();

				factoids.add(new Factoid(objectName,
										  endDate,
										  "[Operator] retired <!-- " + fate + " -->",
										  cite));
				});
		
		/* Dimensions */
		page.findField("ship length").flatMap(f -> f.toDouble("m"))
									 .ifPresent(height -> factoids.add(new Factoid(objectName,
										 						 		CalendarDate.NOW,
										 						 		"[Structure] has length = " + height + "m",
										 						 		cite)));

		page.findField("ship beam").flatMap(f -> f.toDouble("m"))
				 				   .ifPresent(height -> factoids.add(new Factoid(objectName,
				 									 		   	  CalendarDate.NOW,
				 									 		   	  "[Structure] has beam = " + height + "m",
				 									 		   	  cite)));

		page.findField("ship draught", "ship draft").flatMap(f -> f.toDouble("m"))
											 		 .ifPresent(height -> factoids.add(new Factoid(objectName,
																			  		CalendarDate.NOW,
																			  		"[Structure] has draught = " + height + "m",
																			  		cite)));
		
		// May be empty if none of the fields are present, even though a type factoid is always
		// added once the early returns are passed.
		return factoids;
	}
}
