package org.cymetix.manager.resource.parse.osm;

import java.util.Optional;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.TypeSuggestor;
import org.cymetix.model.world.location.Neighborhood;
import org.cymetix.model.world.location.Site;
import org.cymetix.model.world.planet.Forest;
import org.cymetix.model.world.planet.Lake;
import org.cymetix.model.world.planet.Park;
import org.cymetix.model.world.planet.Plaza;
import org.cymetix.model.world.planet.TreeLine;
import org.cymetix.model.world.route.Aqueduct;
import org.cymetix.model.world.route.RailTracks;
import org.cymetix.model.world.route.River;
import org.cymetix.model.world.route.Road;
import org.cymetix.model.world.route.Stream;
import org.cymetix.model.world.route.Trail;
import org.cymetix.model.world.structure.Building;
import org.cymetix.model.world.structure.Wall;

/**
 * Maps one OSM tag set to a Running Reality name, object type and subtype.
 */
public class OSMOverpassSuggestor {

	/**
	 * Naming falls back in order: the OSM name, then the street address, then a bracketed label
	 * built from city, type and OSM id. Every result also carries the OSM id as a catalog code.
	 */
	public static Name determineNameFromOSMTags(OSMOverpassResult.JSONTags tagset, String enclosingCity,
		long id, Citation cite){
		//RR Name
		String mainname = tagset.optString("name", null);
		Name n;
		if(mainname != null){
			// For example "Smith & Sons <Main>" becomes "Smith and Sons  Main ". The bracket and
			// quote characters become spaces and are not removed.
			mainname = mainname.replace(" & ", " and ").replace('<', ' ').replace('>', ' ').replace('"', ' '); //not great for parens
			// The full name has the city appended, while the bare name stays as an always-shown
			// other spelling.
			String mainname_with_city_suffix = mainname + (enclosingCity != null ? (", " + enclosingCity) : "");
			n = new Name(mainname_with_city_suffix);
			n.addOtherSpelling(mainname, Name.DisplayRule.Always);
		}else{
			// "5th Ave" vs "[Santa Monica][36]"
			String addrname = tagset.optString("addr:street", null);
			if(addrname != null){
				// A missing house number leaves a leading space, which the trim below removes. For
				// example " Main St, Springfield" becomes "Main St, Springfield".
				addrname = tagset.optString("addr:housenumber", "") + " " + addrname; //12 foo
				addrname = addrname + (enclosingCity != null ? (", " + enclosingCity) : "");
				n = new Name(addrname.trim());
			}else{
				//prefer (park or plaza or street or whatever) (building) (big DB code)
				//[Santa Monica][Building][501587812]
				String anonname = (enclosingCity != null ? ("[" + enclosingCity + "]") : "") +
					determineTypeFromOSMTags(tagset)
						.map(t -> "[" + t.shortName() + "]").orElse("") +
					"[OSM" + id + "]";
				// With no city and no type this is just "[OSM42]" for id 42.
				n = new Name(anonname);
			}
		}

		//RR Name OTHER spellings
		if(tagset.has("name:en")){
			n.addOtherSpelling(tagset.optString("name:en"), Name.DisplayRule.SearchOnly);
		}
		//OSM id as a catalog code of the citation
		n.addOtherSpelling(Long.toString(id), new Name.DisplayRule.CatalogCode(cite));

		return n;
	}

	/**
	 * Rules are tested in order and the first match wins, so order matters. A way tagged both
	 * building and highway is a Building, and amenity=parking is a Site before the general amenity
	 * rule can make it a Park. An empty result means the tags should not produce an object, and a
	 * null or empty tag set always gives empty.
	 */
	public static Optional<RRObjectType> determineTypeFromOSMTags(OSMOverpassResult.JSONTags tagset){
		if(tagset == null || tagset.length() == 0)
			return Optional.empty();

		//Building
		if(tagset.hasRegardlessOfPrefix("building") || tagset.hasRegardlessOfPrefix("building:part"))
			return Optional.of(Building.TYPE);

		//Address points ("addr:interpolation=even/odd/all/alphabetic")
		//TODO go to OSM wiki and find the full list of prefixes and https://wiki.openstreetmap.org/wiki/Key:building:part combine
		if(tagset.has("addr:interpolation"))
			return Optional.empty();

		//Parking
		if(tagset.optString("amenity").equals("parking") ||
			tagset.optString("amenity").equals("parking_space"))
			return Optional.of(Site.TYPE); //TODO use OSM subtyping method

		//Plaza
		if(tagset.optString("place").equals("square"))
			return Optional.of(Plaza.TYPE);

		//Pedestrian area
		if(isArea(tagset) && (tagset.hasRegardlessOfPrefix("highway") || tagset.has("area:highway")))
			//Pedestrian areas with many shops, etc
			return Optional.of(tagset.optString("area:highway", tagset.optString("highway")).equals("pedestrian") ? Plaza.TYPE : Site.TYPE); //TODO use a Shopping Area subtype type

		//TODO Area NOT riverbank or lake

		//Lake
		if(tagset.optString("waterway").equals("riverbank") || (isArea(tagset) && tagset.has("waterway")))
			return Optional.of(Lake.TYPE);
		//TODO map harbor=marina and harbor=no

		//TODO "marked walking routes in a national park" vs "foot traffic route" Area

		//Basic Roads and Trails TODO work all known OSM Highway types
		if(tagset.optString("type").equals("route") &&
			tagset.optString("route").equals("road")){ //TODO use OSM route "reference" and "name" for the road name

			// A road route relation is checked before any highway tag.
			return Optional.of(Road.TYPE);
		}
		if(tagset.hasRegardlessOfPrefix("highway")){
			// A missing highway value becomes "", which matches no list and so falls through to
			// Road.
			String highwaySubtype = tagset.tagRegardlessOfPrefix("highway").orElse("");
			//TODO this method of resolving a road type is kind of gross, but as OSM real trail mapping details accumulate it's not horrific
			String[] trailTypes = {"cycleway", "track", "footway", "steps", "path"},
					 nonRoadSubTypes = {"service", "proposed", "turning_circle"};
			for(String testSubType : trailTypes)
				if(highwaySubtype.equalsIgnoreCase(testSubType))
					return Optional.of(Trail.TYPE);

			//Ignore high level road subtypes for now
			for(String testSubType : nonRoadSubTypes)
				if(highwaySubtype.equalsIgnoreCase(testSubType))
					return Optional.empty();

			//Dont find random unnamed residential roads from OSM
			//TODO implement hidden objects in the data format that let a scraper keep detected objects and hide them from end user easily
			if(highwaySubtype.equalsIgnoreCase("residential") && (!tagset.has("name")))
				return Optional.empty();

			// Any other highway value, including unknown ones, is treated as a Road.
			return Optional.of(Road.TYPE);
		}

		//Buildings missing the building tags and just house numbers
		if(tagset.has("addr:housenumber") || tagset.has("addr:street"))
			return Optional.of(Building.TYPE);
		
		//TODO generate power lines, telephone, etc above roads from "man_made"/"power" tags?
		if(tagset.has("man_made") || tagset.has("power"))
			return Optional.empty();

		//Areas TODO most of these require further non-shape tag interpretation to fill a hole in RR mapped data where areas were incompletely mapped in OSM and named with other tags
		if(tagset.has("landuse")){
			// Unlisted landuse values fall back to Site.
			RRObjectType type;
			switch(tagset.optString("landuse","")){
				case "wood":         		    type = Forest.TYPE; break;
				case "forest":         		    type = Forest.TYPE; break;
				case "boundary":         		type = Site.TYPE; break;
				case "reservoir":         		type = Lake.TYPE; break;
				default:         		        type = Site.TYPE;
			}
			return Optional.of(type);
		}
		// Unlisted natural values fall back to Park.
		if(tagset.has("natural")){
			RRObjectType type;
			switch(tagset.optString("natural","")){
				case "wood":         		    type = Forest.TYPE; break;
				case "forest":         		    type = Forest.TYPE; break;
				case "tree_row":         		type = TreeLine.TYPE; break;
				case "water":         		    type = Lake.TYPE; break;
				default:         		        type = Park.TYPE;
			}
			return Optional.of(type);
		}
		//TODO might be best to disable more guesses like this unless they give a RR Type like "Bridge" or "Park" instead of Site
		if(tagset.hasRegardlessOfPrefix("railway"))
			//TODO split the tracks apart into multiple segments
			return Optional.of(RailTracks.TYPE);

		//Ferry routes
		if((tagset.optString("route","").equalsIgnoreCase("ferry")))
			return Optional.empty();

		//Rivers and other waterways
		if(tagset.optString("waterway","").equalsIgnoreCase("river"))
			return Optional.of(River.TYPE);
		// Riverbank and waterway areas were already taken as Lake above, so only linear waterways
		// reach here.
		if(tagset.optString("waterway","").equalsIgnoreCase("stream"))
			return Optional.of(Stream.TYPE);
		//Canal, ditch, drain, fish pass, pressurised, etc
		if(tagset.has("waterway"))
			return Optional.of(Stream.TYPE);

		//Villages and other settlements
		if(tagset.has("place")){
			RRObjectType type;
			switch(tagset.optString("place","")){
				case "neighbourhood":                   type = Neighborhood.TYPE; break;
				case "neighborhood":         	        type = Neighborhood.TYPE; break;
				case "square":         		            type = Plaza.TYPE; break;
				default:         		                type = Site.TYPE;
			}
			return Optional.of(type);
		}

		//Parks
		if(tagset.has("amenity") || tagset.has("sport") || tagset.has("leisure"))
			return Optional.of(Park.TYPE);

		// Only tags without amenity, sport or leisure reach this rule, because those three already
		// returned Park.
		if(tagset.has("barrier"))
			return Optional.empty();

		// Historic values not listed here fall through and end up empty.
		if(tagset.has("historic")){
			switch(tagset.optString("historic","")){
				case "archaeological_site":         return Optional.of(Site.TYPE);
				case "monument":         		    return Optional.of(Site.TYPE);
				case "aqueduct":         		    return Optional.of(Aqueduct.TYPE);
				case "castle_wall":         		return Optional.of(Wall.TYPE);
				case "citywalls":         			return Optional.of(Wall.TYPE);
				case "ruins":
					if(tagset.optString("ruins","").equalsIgnoreCase("wall"))
						return Optional.of(Wall.TYPE);
					return Optional.of(Site.TYPE);
			}
		}

		//Remaining cases

		if(tagset.length() == 0 || (tagset.length() == 1 && tagset.has("source")))
			return Optional.empty();

		//TODO From https://wiki.openstreetmap.org/wiki/Map_features#Type:place
		//Malls
		//Benches and vending machines
		//Streetlamps
		//Picnic tables
		//Communication = microwave tower
		//Traffic signals
		//Vegetation
		//Raised curbs
		//Roofs
		//Bridge
		//Embankment
		//Amenity= fire station
		//Power

        return Optional.empty();
	}

	/**
	 * The subtype comes only from the building tag, and null is passed on when that tag is absent.
	 */
	public static Optional<RRObjectSubType> determineSubTypeFromOSMTags(OSMOverpassResult.JSONTags tagset){
		//TODO May be worth moving the osm-subtype lookup table in RR from TypeSuggestor into here

		//Building
		return TypeSuggestor.getSubtype(tagset.tagRegardlessOfPrefix("building").orElse(null));
	}

	//Whether the tags describe an area rather than a line
	static boolean isArea(OSMOverpassResult.JSONTags tags){
		// These tags mark a closed area. The result steers the pedestrian-area and lake rules and
		// makes routeKey return "".
		return (tags.optString("type").equals("multipolygon") || tags.optString("type").equals("boundary") || tags.optString("area").equals("yes") || tags.has("area:highway") || //type=multipolygon from here https://wiki.openstreetmap.org/wiki/Area_Editor
			    tags.optString("place").equals("square") ||
				tags.optString("amenity").equals("parking") || tags.optString("amenity").equals("parking_space") ||
				tags.optString("waterway").equals("riverbank") || tags.optString("natural").equals("water") ||
				tags.hasRegardlessOfPrefix("building") || tags.hasRegardlessOfPrefix("building:part") || tags.optString("man_made").equals("bridge"));
	}

	/**
	 * Returns the first of highway, waterway or railway that is present, so highway wins when
	 * several are set. Returns "" for areas or when none is present.
	 */
	static String routeKey(OSMOverpassResult.JSONTags tags){
		if(isArea(tags))
			return "";
		for(String key : new String[]{"highway", "waterway", "railway"})
			if(tags.hasRegardlessOfPrefix(key))
				return key;
		return "";
	}
}
