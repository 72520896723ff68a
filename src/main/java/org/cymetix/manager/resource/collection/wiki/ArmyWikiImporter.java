/*
 * Turns encyclopedia battle articles into factoids about battles, the two sides that fought them,
 * their governments and their commanders. toNames gathers candidate battle names from the battle
 * list pages, and toFactoids later opens one battle's page and publishes factoids through a parser
 * callback. Within that callback the two army and government slots are filled by the first pass
 * and then read by every later pass. The battle date is stored in the parser metadata before any
 * per-army factoid reads it back. guessTypeForName and createRandomizer support the combatant
 * pass, deciding whether a side needs an anonymous army name.
 */
package org.cymetix.manager.resource.collection.wiki;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.prefs.Preferences;
import java.util.stream.IntStream;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.TypeSuggestor;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.type.BasicSource;
import org.cymetix.manager.resource.type.wiki.WikiListPage;
import org.cymetix.manager.resource.type.wiki.WikiPage;
import org.cymetix.manager.resource.type.wiki.WikiText;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.government.Government;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.military.Army;
import org.cymetix.model.organization.military.Battle;
import org.cymetix.model.organization.military.War;

/**
 * Scraper for battles and the armies, commanders and locations involved in them.
 *
 */
@DataSource.Cite("Wikipedia")
@DataSource.Result(Battle.class)
public class ArmyWikiImporter extends BasicSource implements
		DataSource.ThatCanCreateFactoidsInTwoStages {

	public ArmyWikiImporter() {
		super(new Source("https://www.wikipedia.com"),"Battles");
	}

	private Preferences prefs = IOUtilities.getPreferences(ArmyWikiImporter.class);
	
	/**
	 * Writes the default settings only while the init flag is unset, so values a user has changed
	 * since are never overwritten; the prefs node is returned either way.
	 */
	public Preferences getProperties() {
		if( !prefs.getBoolean("ArmyWikiImporter/init",false) ) {
			prefs.putBoolean("ArmyWikiImporter/init", true);
			prefs.putBoolean("ArmyWikiImporter/Battle Information", true);
			prefs.putBoolean("ArmyWikiImporter/Army Information", true);
			prefs.putInt("ArmyWikiImporter/Start Year", 1501);
			prefs.putInt("ArmyWikiImporter/Finish Year", 1599);
		}

		return prefs;
	}

	@Override
	public List<Name> toNames() throws IOException {
		final ArrayList<Name> names = new ArrayList<Name>(5000);

		// Defaults to true when the key is absent, so battle names are collected even if
		// getProperties was never called; when the flag is false the list comes back empty, not
		// null.
		if( prefs.getBoolean("ArmyWikiImporter/Battle Information",true) ) {
			// battles
			final List<String> pages = List.of(
					"https://en.wikipedia.org/wiki/List_of_battles_before_301",
					"https://en.wikipedia.org/wiki/List_of_battles_301%E2%80%931300",
					"https://en.wikipedia.org/wiki/List_of_battles_1301%E2%80%931600",
					"https://en.wikipedia.org/wiki/List_of_battles_1601%E2%80%931800",
					"https://en.wikipedia.org/wiki/List_of_battles_1801%E2%80%931900",
					"https://en.wikipedia.org/wiki/List_of_battles_1901%E2%80%932000",
					"https://en.wikipedia.org/wiki/List_of_battles_in_the_21st_century");

			// Each list page is fetched and parsed in turn; an IOException from any page ends the
			// whole method with no names returned.
			for( String page: pages ) {
				final WikiListPage battlePage = new WikiListPage(new URL(page));

				names.addAll(battlePage.parseNames());
			}
		}
		
		return names;
	}

	/**
	 * Parse a list of factoids from a name.
	 *
	 * @param battleName  A {@link Name} of a battle (i.e., Battle of XXXX, modern wars, or other "battleish" kind of actions)
	 * @return
	 * @throws IOException
	 * @throws DataSource.MissingDataException
	 */
	@Override
	public ParsePublisher.FactoidPublisher toFactoids(Name battleName) throws IOException, DataSource.MissingDataException {
		// All page fetching and parsing happens inside the callback, so building the publisher
		// itself does no network work.
		return new ParsePublisher.FactoidPublisher(
				(parser) -> {
					final Citation cite = Citation.lookup(
							this.getClass()
							.getAnnotation(DataSource.Cite.class)
							.value());
					final WikiPage page = new WikiPage(battleName);
					// Gives the anonymous army names created below a source derived from the
					// battle name, with the leading "Battle of " removed.
					final Random random = createRandomizer(battleName);
					// Slot i holds side i+1 of the infobox (combatant1, commander1 and so on);
					// govt stays null for a side whose combatant is already judged to be an army.
					final Name[] army = new Name[] { null, null, null };
					final Name[] govt = new Name[] { null, null, null };
	
					/**
					 * ARMY
					 * /////////////////////
					 */
					IntStream.range(0, 2).parallel().forEach((int i) -> {
						/*
						 * military group (i.e "United States" or "British Empire")
						 */
						try {
							// Takes the first combatant name that survives the filters and stops
							// there. When that name is guessed to be a nation or government, the
							// side gets an invented Army name and the real name moves to govt, so
							// that "United States" becomes the government of an anonymous army.
							// Any exception simply leaves the slot as it was.
							for (Name n : page.findField("combatant" + (i + 1))
									.map(f -> f.toNames())
									.orElse(Collections.<Name>emptyList())) {
								// special filtering for military groups
								if (n.getReferenceSpelling().length() == 0
										// filter groups
										|| n.getReferenceSpelling().toLowerCase()
												.contains("forces of")
										|| n.getReferenceSpelling().toLowerCase()
												.contains("supporters of")
										|| !n.isValid()) {
									continue;
								}
								army[i] = n;
		
								// wnat titles + anonymous army
								if (guessTypeForName(n) != Army.TYPE) {
									army[i] = TypeSuggestor.createAnonymousName(
											Army.TYPE, n, random);
									govt[i] = n;
								}
		
								break;
							}
						} catch (Exception e) {
							// pass
						}
		
						/**
						 * units (i.e. "United States Army")
						 */
						search: try {
							// A units entry that contains "army" replaces whatever the combatant
							// pass chose, but govt is left as set above. The labeled break ends
							// the scan at the first match.
							for (Name n : page.findField("units" + (i + 1))
									.map(f -> f.toNames())
									.orElse(Collections.<Name>emptyList())) {
								if (n.getReferenceSpelling().toLowerCase()
										.contains("army")) {
									army[i] = n;
		
									break search;
								}
							}
						} catch (Exception e_naw) {
							// pass
						}
		
						// The Army type factoid is sent before the battle checks below, so it is
						// published even when the battle is later dropped.
						if (army[i] != null) {
							parser.submit(new Factoid(army[i], null,
									"type = org.cymetix.model.organization.military.Army", cite));
						}
					});
	
					/**
					 * META
					 * ////////////////////////////
					 */
					final CalendarDate battleDate =
							battleName
							.equals("Battle of the Teutoburg Forest")
							? new CalendarDate.Editable(9, 9, 1).toFixedDate()
							: page.findField("date")
								   .flatMap(WikiText::toDate)
								   .orElseThrow(() -> new DataSource.MissingDataException("No battle date identified."));
										
					// Must come before the per-army passes, which read the date back through
					// parser.meta.getDate("battledate").
					parser.meta.addDate("battledate", battleDate);

					Optional<String> battleLocation = page.findLocation("place");
					Optional<Name> warName = page.findField("partof").flatMap(WikiText::toName);

					// TODO - sometimes, these field "wars" are actually a "part of battle x"
					if( warName.isPresent() ) {
						// A linked "part of" name that the world already knows as something other
						// than a War is cleared; an unknown name is kept.
						RRObject war = RRObject.all(warName.get());
						
						if( war != null && war.type() != War.TYPE) {
							warName = Optional.empty();
						}
					}
	
					try {
						this.parseBattleResult(
								page.findField("result").toString(),
								army[0],
								army[1]);
					}  catch( Exception e ) {
						// pass
					}
	
					/**
					 * BATTLE
					 * /////////////////////
					 */
					if (army[0] == null
							|| army[1] == null
							|| battleDate == null
							|| battleLocation.isPresent() == false) {
						// There are no battle factoids without both combatants and a place. Army
						// type factoids sent earlier are not withdrawn.
						return;
					}
	
					// Reached only with both armies, a date and a place, so every battle gets its
					// type, location and two Combatants factoids together.
					parser.submit(new Factoid(battleName, null,
							"type = org.cymetix.model.organization.military.Battle", cite));
	
					battleLocation.ifPresent(location -> parser
							.submit(new Factoid(battleName, battleDate,
									"[Location] has location = "
											+ location,
									cite)));
	
					parser.submit(new Factoid(battleName, battleDate,
							"[Combatants] is [" + army[0] + "]", cite));
					parser.submit(new Factoid(battleName, battleDate,
							"[Combatants] is [" + army[1] + "]", cite));
	
					/**
					 * ARMY
					 * /////////////
					 */
					IntStream.range(0, 2).parallel().forEach((int i) -> {
						/**
						 * strength
						 */
						page.findField("strength" + (i + 1))
								.flatMap(f -> f.toApproximateInteger())
								.ifPresent((army_strength) -> {
									// The strength is parsed as an approximate integer and dated
									// to the battle; a missing or unparseable field sends nothing.
									parser.submit(new Factoid(
											army[i],
											parser.meta.getDate("battledate"),
											"[Units] has strength = " + army_strength,
											cite));
								});
	
						/**
						 * military group (i.e "United States" or "British Empire")
						 */
						if (govt[i] != null) {
							parser.submit(new Factoid(
									army[i],
									parser.meta.getDate("battledate"),
									"[Government] is [" + govt[i] + "][Government]",
									cite));
						}
					});
	
					/**
					 * leaders (i.e. generals)
					 */
					IntStream.range(0, 2).parallel().forEach((int i) -> {
						// Walks the commander list in order, remembering the last accepted leader.
						// A bare title such as "king" is passed over without being recorded. Names
						// equal to the side's army or government, and names the world already
						// knows as non-persons, are skipped.
						page.findField("commander" + (i + 1))
								.ifPresent(f -> {
									Name n_prior = null;
	
									for (Name n : f.toNames()) {
										// bad leader?
										if (n.equals(army[i])
												|| n.equals(govt[i])
												|| !n.isValid()) {
											continue;
										} else if (Arrays.asList("general", "brigadier general", "count", "captain", "prince", "vizier", "major-general", "sultan", "chief",
														"sir", "emperor", "king", "queen", "imam",
														"colonel", "field-marshall", "lieutenant general", "governor", "don", "grand duke", "duke", 
														"majaraja", "supreme commander")
												.contains( n.getReferenceSpelling().trim().toLowerCase() )) {
											// remove "leaderless" focal points
										} else if( Arrays.asList("killed in action", "killed", "died")
												.contains( n.getReferenceSpelling().trim().toLowerCase() ) ) {
											// A "killed"/"died" marker is applied to the leader
											// just before it, so a list reading [A, killed in
											// action] records A as leader and then A's death; a
											// marker with no earlier leader is dropped.
											if( n_prior != null ) {
												parser.submit(new Factoid(n_prior,
														parser.meta.getDate("battledate"),
														"[Family] death ",
														cite));
											}
										} else {
											/*
											 * filter duplicate objects
											 */
											RRObject o = Directory.getCurrentWorld().object(n);
	
											if( o != null && o.type() != Person.TYPE ) {
												continue;
											}
	
											parser.submit(new Factoid(n, null,
													"type = org.cymetix.model.demography.Person", cite));
	
											if( n.hasOtherSpellings() ) {
												parser.submit(new Factoid(n, null,
													"altname = "
													+n.getOtherSpellings().iterator().next(), cite));
											}

											parser.submit(new Factoid(army[i],
													parser.meta.getDate("battledate"),
													"[Leader] is [" + n + "] ",
													cite));
	
											// Only accepted leaders update n_prior, so a skipped
											// name or a title between a leader and a death marker
											// does not break the link.
											n_prior = n;
										}
									}
								});
					});
	
					/**
					 * casualties
					 */
					IntStream.range(0, 2).parallel().forEach((i) -> {
						// Sent for each side independently of the strength pass; army[i] is
						// non-null here because of the check before the battle factoids.
						page.findField("casualties" + (i + 1))
								.flatMap(f -> f.toApproximateInteger())
								.ifPresent((army_casualties) -> {
									parser.submit(new Factoid(
											army[i],
											parser.meta.getDate("battledate"),
											"[Units] has casualties = " + army_casualties,
											cite));
								});
					});
				});
	}

	/**
	 * Returns its input unchanged; the two army names play no part in the result.
	 */
	private String parseBattleResult(String rawResult, Name army1, Name army2) {

		return rawResult;
	}

	/**
	 * Guess the type of a combatant: nation, an already known type, government (if name is one word), or army
	 *
	 * @param n
	 * @return
	 */
	private RRObjectType guessTypeForName(Name n) {
		/*
		 * filter oddballs
		 */
		if( n.getReferenceSpelling().toLowerCase().contains("ancient carthage") ) {
			// These substring checks come before the world lookup, so such names count as nations
			// even if the world records them with another type.
			return Nation.TYPE;
		} else if( n.getReferenceSpelling().toLowerCase().contains("ancient greece") ) {
			return Nation.TYPE;
		} else if( n.getReferenceSpelling().toLowerCase().contains("ancient greek") ) {
			return Nation.TYPE;
		}

		/*
		 * we already know what this thing is
		 */
		RRObject o = Directory.getCurrentWorld().object(n);

		if( o != null ) {
			return o.type();
		}

		/*
		 * try to guess who the hell this is
		 */
		RRObjectType t = TypeSuggestor.getTypeForName(n);

		// Fallback when the suggestor has no answer: a single word, such as "Sparta", is taken as
		// a government, and a multi-word name, such as "Roman legions", as an army.
		if( t != null ) {
			return t;
		} else if( n.getReferenceSpelling().contains(" ") == false ) {
			// need "ancient sparta" or "ancient sparta, Greece"
			return Government.TYPE;
		} else {
			return Army.TYPE;
		}
	}

	
	// FIXME - there's gotta be a place that fixes this...
	private Random createRandomizer(Name name) {
		// Removes only the exact prefix "Battle of ", so "Battle of Hastings" yields a randomizer
		// from "Hastings", while "Siege of Acre" is used whole.
		return new Name(name.getReferenceSpelling()
			.replace("Battle of ","")).getRandomizer();
	}
}
