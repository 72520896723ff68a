/*
 * Imports battles from Wikipedia in two stages: fetchObjectNames collects battle names from list
 * pages, then fetchFactoids is called once per name to read that battle's infobox. For each of up
 * to three combatant slots it picks a combatant name, classifies it with guessTypeForName, and
 * replaces a non-army with a generated army name while keeping the original as the government.
 * Factoids are emitted for each army found and for the battle date. The preferences object is
 * shared by all methods, and getProperties writes its defaults the first time it runs.
 */
package org.cymetix.manager.resource.importer.converted;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.prefs.Preferences;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.TypeSuggestor;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.resource.importer.util.ImportList;
import org.cymetix.manager.resource.importer.util.ImportPlugin;
import org.cymetix.manager.resource.type.wiki.WikiListPage;
import org.cymetix.manager.resource.type.wiki.WikiPage;
import org.cymetix.model.organization.government.Government;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.military.Army;
import org.cymetix.model.organization.military.War;

@ImportPlugin.ImportSource(name = "Wikipedia", icon = "/org/cymetix/manager/resource/collection/wikipedia.png", cite = "Wikipedia")
@ImportPlugin.Result(Army.class)
public class ArmyWikiImporter implements ImportPlugin.TwoStageFetch
{

	/**
	 * Created per instance; fetchObjectNames reads it with a fallback of true, so it works even if
	 * getProperties was never called.
	 */
	private Preferences prefs = IOUtilities.getPreferences(ArmyWikiImporter.class);

	@Override
	public Preferences getProperties()
	{
		// The init flag makes the defaults get written only once, so values the user changes later
		// are not overwritten.
		if (prefs.getBoolean("ArmyWikiImporter/init", false) == false)
		{
			prefs.putBoolean("ArmyWikiImporter/init", true);

			// defaults

			prefs.putBoolean("ArmyWikiImporter/Battle Information", true);
			prefs.putBoolean("ArmyWikiImporter/Army Information", true);
			prefs.putInt("ArmyWikiImporter/Start Year", 1501);
			prefs.putInt("ArmyWikiImporter/Finish Year", 1599);
		}

		return prefs;
	}

	@Override
	public List<Name> fetchObjectNames() throws InterruptedException, IOException
	{
		// The capacity is only a presizing hint; the list grows past 5000 if the pages yield more
		// names.
		ArrayList<Name> names = new ArrayList<Name>(5000);

		if (prefs.getBoolean("ArmyWikiImporter/Battle Information", true))
		{
			// Together these six pages cover the whole timeline in consecutive ranges; %E2%80%93
			// is the URL-encoded en dash in the page titles.
			String[] battlePages = new String[] {
						"http://en.wikipedia.org/wiki/List_of_battles_before_301",
						"http://en.wikipedia.org/wiki/List_of_battles_301%E2%80%931300",
						"http://en.wikipedia.org/wiki/List_of_battles_1301%E2%80%931800",
						"http://en.wikipedia.org/wiki/List_of_battles_1801%E2%80%931900",
						"http://en.wikipedia.org/wiki/List_of_battles_1901%E2%80%932000",
						"http://en.wikipedia.org/wiki/List_of_battles_since_2001",
			};

			for (String page : battlePages)
			{
				// There is no catch here, so an IOException from any page ends the whole listing
				// and discards names already gathered.
				WikiListPage battlePage = new WikiListPage(new URL(page));
				names.addAll(battlePage.parseNames());
			}
		}

		return names;
	}

	@Override
	public ImportList fetchFactoids(Name battleName) throws InterruptedException, IOException
	{
		// The citation key comes from this class's ImportSource annotation, so changing cite there
		// changes every factoid's citation.
		Citation cite = Citation.lookup(this.getClass().getAnnotation(ImportPlugin.ImportSource.class).cite());
		WikiPage page = new WikiPage(battleName);
		ImportList factoids = new ImportList();
		Random random = createRandomizer(battleName);

		// Indexed by combatant slot 0..2, matching the infobox fields combatant1..combatant3 and
		// units1..units3. A slot stays null when that field gives no accepted name.
		Name[] army = {null, null, null};
		Name[] govt = {null, null, null};

		// 1. Gather list of subforces for all armies involved
		for (int i = 0; i <= 2; i++)
		{
			// Any failure while reading a combatant field is swallowed, which leaves that slot
			// null and moves on to the next slot.
			try
			{
				for (Name n : page.findField("combatant" + (i + 1)).map(f -> f.toNames()).orElse(Collections.emptyList()))
				{
					// Names that are empty, invalid or generic ("forces of", "supporters of",
					// matched case-insensitively) are skipped, and the first name that remains
					// fills the slot because of the break below.
					if (n.getReferenceSpelling().length() == 0
					    || n.getReferenceSpelling().toLowerCase().contains("forces of")
					    || n.getReferenceSpelling().toLowerCase().contains("supporters of")
					    || n.isValid() == false)
						continue;
					army[i] = n;

					// simple army naming
					if (guessTypeForName(n) != Army.TYPE)
					{
						// For a combatant classified as something else, such as "Ancient Carthage"
						// as a Nation, an anonymous Army name is generated from it using the
						// battle's randomizer, and the original name is kept in govt.
						army[i] = TypeSuggestor.createAnonymousName(Army.TYPE, n, random);
						govt[i] = n;
					}

					break;
				}
			}
			catch (Exception e)
			{
			}

			// advanced army naming
			try
			{
				// An entry in unitsN that contains "army" overrides the combatant-derived name and
				// can fill a slot that the combatant loop left empty.
				for (Name n : page.findField("units" + (i + 1)).map(f -> f.toNames()).orElse(Collections.emptyList()))
				{
					if (n.getReferenceSpelling().toLowerCase().contains("army"))
					{
						army[i] = n;
						break;
					}
				}
			}
			catch (Exception e)
			{
			}

			// Slots that stay null produce no factoid; each filled slot gets an undated type
			// factoid naming the Army class.
			if (army[i] != null)
				factoids.add(new Factoid(army[i], null, "type = " + this.getClass().getAnnotation(ImportPlugin.Result.class).value().getName(), cite));
		}

		// battle summary

		CalendarDate battleDate = page.findField("date").flatMap(e -> e.toDate()).orElse(null);
		Optional<String> battleLocation = page.findLocation("place");
		Optional<Name> warName = page.findField("partof").flatMap(e -> e.toName());

		// This one battle gets a fixed date in place of whatever the infobox gave.
		if (battleName.equals("Battle of the Teutoburg Forest"))
			battleDate = new CalendarDate.Editable(9, 9, 1).toFixedDate();

		factoids.addDate("battledate", battleDate);

		// check to make sure war name refers to an actual war
		if (warName.isPresent())
		{
			// Only an existing object of a different type causes the war name to be dropped; an
			// unknown name is kept.
			RRObject war = RRObject.all(warName.get());

			// if a war already exists which only possibly matches with
			// our name, AND the type isn't a war, reject that match.
			if (war != null && war.type() != War.TYPE)
				warName = Optional.empty();
		}

		// 2. Calculate Victory
		try
		{
			String rawResult = page.findField("result").toString();
			parseBattleResult(rawResult, army[0], army[1]);
		}
		catch (Exception e)
		{
		}

		if (army[0] == null || battleDate == null || battleLocation.isPresent() == false)
		{
			return factoids;
		}

		return factoids;
	}

	private String parseBattleResult(String rawResult, Name army1, Name army2)
	{
		return rawResult;
	}

	/**
	 * The checks run in priority order: three hard-coded ancient names give Nation, then the type
	 * of an existing object in the current world, then TypeSuggestor, then Government for a single
	 * word with no spaces (for example "Sparta"), and Army for anything else.
	 */
	private RRObjectType guessTypeForName(Name n)
	{

		if (n.getReferenceSpelling().toLowerCase().contains("ancient carthage"))
			return Nation.TYPE;
		else if (n.getReferenceSpelling().toLowerCase().contains("ancient greece"))
			return Nation.TYPE;
		else if (n.getReferenceSpelling().toLowerCase().contains("ancient greek"))
			return Nation.TYPE;

		RRObject o = Directory.getCurrentWorld().object(n);
		if (o != null)
			return o.type();

		RRObjectType t = TypeSuggestor.getTypeForName(n);
		if (t != null)
			return t;

		// if no spaces - it must be a state
		if (n.getReferenceSpelling().contains(" ") == false)
			return Government.TYPE;

		return Army.TYPE;
	}

	private Random createRandomizer(Name name)
	{
		// Only the prefix is removed, so "Battle of Hastings" seeds from "Hastings", and a name
		// without the prefix is used unchanged.
		return new Name(name.getReferenceSpelling().replace("Battle of ", "")).getRandomizer();
	}

}
