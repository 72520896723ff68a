/*
 * Offers neighborhood boundary data in two stages. fetchObjectNames returns a fixed list of city
 * names. fetchFactoids takes one of those names, turns it into a GeoJSON file name, reads that
 * file from a public GitHub repository and emits two factoids for every feature in it: a type
 * factoid with no date, and a territory factoid dated now. Both use the citation named by the
 * class annotation. The only shared state is the per-class preferences node, which holds just an
 * init marker.
 */
package org.cymetix.manager.resource.importer;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.Region;
import org.cymetix.kernal.engine.tools.GeographicAssistant;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.importer.util.ImportList;
import org.cymetix.manager.resource.importer.util.ImportPlugin;
import org.cymetix.manager.resource.type.GeoJSON;
import org.cymetix.model.world.location.Neighborhood;

@ImportPlugin.ImportSource(
name = "Github",
icon = "/org/cymetix/manager/resource/collection/github.png",
cite = "ClickThatHood")
@ImportPlugin.Result(Neighborhood.class)
public class NeighborhoodGithubImporter implements ImportPlugin.TwoStageFetch
{
	/**
	 * Preferences node scoped to this class; getProperties writes its init flag and nothing else
	 * in this class reads it.
	 */
	private Preferences prefs = IOUtilities.getPreferences(NeighborhoodGithubImporter.class);
	
	@Override
	public Preferences getProperties()
	{
		// The first call stores the init marker; this importer has no other defaults, so later
		// calls return the node unchanged.
		if( !prefs.getBoolean("NeighborhoodGithubImporter/init", false) )
		{
			prefs.putBoolean("NeighborhoodGithubImporter/init", true);
		}
		return prefs;
	}

	@Override
	public List<Name> fetchObjectNames() throws InterruptedException, IOException
	{
		// The capacity only preallocates. The list ends with one Name per array entry, in array
		// order, with no deduplication.
		ArrayList<Name> names = new ArrayList<Name>(5_000);

		// This metadata list is the list of filenames on the CTH Github, modified to be human-readable
		String[] cities = {  // Cities by Country
				"Antwerp", "Le Mans", "Paris", "Venice", "Milan", "Rome-Rioni", "Venice", "Villetta", "Apulia",
				"Amsterdam", "Eindhoven", "Rotterdam", "The Hague", "Utrecht", "Venlo",
				"Szczecin",
				"Basel", "Bern", "Geneva", "Winterthur", "Zurich", "Luzern",
				"London",
				"Wellington",
				"Copenhagen",
				"Prague",
				"Ghent",
				"Rio de Janeiro",
				"Vienna",
				"Canberra", "Melbourne",
				"Dublin",
				"Rome",
				"Milan",
				"Madrid",
				"Moscow", "St. Petersburg",
				"Athens", "Thessaloniki",
				"Gisborne",
				"Sydney",
				"Berlin", "Braunschweig", "Bremen", "Chemnitz", "Duesseldorf", "Dresden", "Frankfurt Main", "Hamburg", "Cologne", "Augsburg", "Munster", "Ulm",
				"Calgary", "Edmonton", "Mississauga", "Montreal", "Quebec", "Saskatoon", "Surrey", "Toronto", "Vancouver", "Windsor",
				"Akron, Ohio", "Albany, New York", "Anchorage, Alaska", "Atlanta, Georgia", "Austin, Texas", "Baltimore, Maryland",
				"Birmingham, Alabama", "Boston, Massachusetts", "Chapel Hill, North Carolina", "Charlottesville, Virginia", "Chesapeake, Virginia",
				"Chicago, Illinois", "Cincinnati, Ohio", "Cleveland, Ohio", "Columbus, Ohio", "Dallas, Texas", "Denver, Colorado", "Des-Moines, Iowa",
				"Detroit, Michigan", "Fairbanks, Alaska", "Fargo, North Dakota", "Fort Lauderdale" , "Grand Rapids, Michigan", "Hampton, Virginia",
				"Hartford, Connecticut", "Honolulu, Hawaii", "Houston, Texas", "Indianapolis, Indiana", "Kansas City, Missouri", "Las Vegas, Nevada",
				"Lexington, Kentucky", "Long Beach, California", "Los Angeles, California", "Louisville, Kentucky", "Macon, Georgia", "Miami, Florida",
				"Milwaukee, Wisconsin", "Minneapolis, Minnisota", "New Haven, Connecticut", "New Orleans, Louisiana", "New York City", "Norfolk, Virginia",
				"Oakland, California", "Olympia, Washington", "Orlando, Florida", "Philadelphia, Pennsylvania", "Phoenix, Arizona", "Pittsburgh, Pennsylvania",
				"Portland, Oregon", "Providence, Rhode Island", "Raleigh, North Carolina", "Richmond, Virginia", "Rochester, New York", "Rockville, Maryland",
				"Sacramento, California", "Salt Lake City, Utah", "San Antonio, Texas", "San Diego, California", "San Francisco, California", "San Jose, California",
				"Seattle, Washington", "Springfield, Illinois", "St. Louis, Missouri", "Tampa, Florida", "Washington, DC", "West Palm Beach, Florida",

				"Bronx", "Brooklyn", "Queens", "Manhattan", "Staten-Island"
				
				};
		
		// Each entry must reduce to an existing file name under the rule in fetchFactoids, so only
		// the part before any comma has to match a file.
		for(String city: cities)
		{
			names.add(new Name(city));
		}
	
		return names;
	}
	
	

	@Override
	public ImportList fetchFactoids(Name objectName) throws InterruptedException, IOException
	{
		Citation cite = Citation.lookup(getClass().getAnnotation(ImportPlugin.ImportSource.class).cite());

		// Lower-cases the name, then turns ". " and then spaces into hyphens. ". " goes first, so
		// "St. Louis, Missouri" becomes "st-louis,-missouri" and not "st.-louis,-missouri".
		String shortname = objectName.toString().toLowerCase().replace(". ", "-").replace(" ", "-");
		// Drops everything from the first comma, so "st-louis,-missouri" ends as "st-louis"; names
		// without a comma keep their full hyphenated form.
		if( shortname.contains(",") )
		{
			shortname = shortname.substring(0, shortname.indexOf(','));
		}
		URL url = new URL("https://raw.github.com/codeforamerica/click_that_hood/master/public/data/" + shortname + ".geojson");
		GeoJSON json = new GeoJSON(new Source(url));
		
		ImportList factoids = new ImportList();


		System.out.println("[" + objectName + "]");

		for(String n_name: json.getFeatureNames())
		{
			Optional<Feature> feature = json.getFeature(n_name);
			// Takes only the first geometry entry of the feature, casts it to Region and passes it
			// through normalizePrecision before formatting.
			Region r = GeographicAssistant.normalizePrecision((Region) feature.get().geometry.get(0));
	
			// Qualifies the neighborhood with the city's reference spelling so that equal names in
			// different cities stay distinct. For example, "Hyde & Park" in "London" becomes "Hyde
			// and Park, London".
			Name n_name_adjusted = new Name(n_name.replace(" & ", " and ") + ", " + objectName.getReferenceSpelling());
			// The null date marks the type as timeless; its value is the class named by the Result
			// annotation.
			factoids.add(new Factoid(n_name_adjusted, null, "type = " + getClass().getAnnotation(ImportPlugin.Result.class).value().getName(), cite));
			factoids.add(new Factoid(n_name_adjusted, CalendarDate.NOW, "[Territory] has " + r.toFactoidFormat(), cite));
		}
		
		return factoids;
	}
	

}
