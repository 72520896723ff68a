/*
 * Classifies proposed object names by keyword matching and builds generated names for objects that
 * have none. assess checks a name against a chosen type and returns any errors and suggestions,
 * while getTypeForName and getSubtypeForName guess a type or building subtype from the spelling
 * alone. getType and getSubtype resolve a free-text value through the current world's links, and
 * getSubtype falls back to building literals and then to a table of OSM building tags.
 * createAnonymousName builds bracketed names, and assess recognises those as anonymous by their
 * leading "[".
 */
package org.cymetix.api.object.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.Directory;
import org.cymetix.model.demography.ethnicity.CulturalGroup;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.government.Province;
import org.cymetix.model.organization.military.Army;
import org.cymetix.model.organization.military.Battle;
import org.cymetix.model.organization.military.Navy;
import org.cymetix.model.organization.military.War;
import org.cymetix.model.technology.vehicle.Archer;
import org.cymetix.model.technology.vehicle.Artillery;
import org.cymetix.model.technology.vehicle.Cavalry;
import org.cymetix.model.technology.vehicle.Infantry;
import org.cymetix.model.technology.vehicle.Ship;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.planet.Bay;
import org.cymetix.model.world.planet.Glacier;
import org.cymetix.model.world.planet.Hill;
import org.cymetix.model.world.planet.Lake;
import org.cymetix.model.world.planet.Park;
import org.cymetix.model.world.planet.Plaza;
import org.cymetix.model.world.route.Canal;
import org.cymetix.model.world.route.RailLine;
import org.cymetix.model.world.route.River;
import org.cymetix.model.world.route.Road;
import org.cymetix.model.world.route.Stream;
import org.cymetix.model.world.structure.Building;
import org.cymetix.model.world.structure.Mine;
import org.cymetix.model.world.structure.Quarry;
import org.cymetix.model.world.structure.Wall;

public class TypeSuggestor
{
	
	
	/**
	 * Runs every applicable check and collects all results, so one name can yield several errors
	 * and suggestions at once; an empty list means nothing was flagged.
	 */
	public static List<TypeAssessment> assess(String proposedName, RRObjectType type, RRObjectSubType subtype)
	{
		var assessment = new ArrayList<TypeAssessment>();

		// check for anonymous
		String proposedName_lowercase = proposedName == null ? "" : proposedName.toLowerCase();
		// Anonymous names start with "[", which is the form createAnonymousName produces; a null
		// name is neither anonymous nor matched by any keyword, because its lowercase form is "".
		boolean isAnonymous = proposedName != null && proposedName.startsWith("[");
		if(isAnonymous && type != null && !isTypeAllowedToBeAnonymous(type))
			assessment.add(new TypeError("A " + type.shortName().toLowerCase() + " can not be anonymous."));

		// check for existing name
		if(RRObject.all(new Name(proposedName)) != null)
			assessment.add(new TypeError("An object with this name already exists."));

		// Army
		if(type == Army.TYPE)
		{
			// Matches either the word "infantry" or any Infantry subtype short name as a
			// case-insensitive substring.
			boolean couldBeInfantry = (proposedName_lowercase.contains("infantry"))
				|| Infantry.TYPE.subtypes().stream().anyMatch(st -> proposedName_lowercase.contains(st.shortName().toLowerCase()));
			if(couldBeInfantry)
				assessment.add(new TypeSuggestion("This should be an Infantry type with a subtype instead of an Army type.", Infantry.TYPE));
			
			boolean couldBeCavalry = (proposedName_lowercase.contains("cavalry"))
				|| Cavalry.TYPE.subtypes().stream().anyMatch(st -> proposedName_lowercase.contains(st.shortName().toLowerCase()));
			if(couldBeCavalry)
				assessment.add(new TypeSuggestion("This should be a Cavalry type with a subtype instead of an Army type.", Cavalry.TYPE));
		
			// Unlike the two checks above, the suggestion here carries Infantry.TYPE as its type.
			boolean couldBeUnitType = List.of("artillery", "archer", "cannon", "armor").stream().anyMatch(u -> proposedName_lowercase.contains(u.toLowerCase()));
			if(couldBeUnitType)
				assessment.add(new TypeSuggestion("This should be a unit type instead of an Army type.", Infantry.TYPE));
		
		}
		
		// Building
		if(type == Building.TYPE)
		{
			// Only when the caller gave no subtype, this suggests the first Building subtype whose
			// short name occurs in the name, in the order subtypes() returns them. The Ship,
			// Infantry and Cavalry blocks below follow the same pattern.
			if(type != null && subtype == null)			
				type.subtypes().stream().filter(st -> proposedName_lowercase.contains(st.shortName().toLowerCase())).findFirst().ifPresent(st->assessment.add(new TypeSuggestion("Is this of subtype " + st.shortName().toLowerCase() + "?", st)));
		}

		// Ship
		if(type == Ship.TYPE)
		{
			if(subtype == null && type != null)
			{
				var couldBeSubType = type.subtypes().stream().filter(st -> proposedName_lowercase.contains(st.shortName().toLowerCase())).findFirst();
				couldBeSubType.ifPresent(st->assessment.add(new TypeSuggestion("Is this of subtype " + st.shortName().toLowerCase() + "?", st)));
			}
		}
		
		// Infantry
		if(type == Infantry.TYPE)
		{
			if(type != null && subtype == null)			
				type.subtypes().stream().filter(st -> proposedName_lowercase.contains(st.shortName().toLowerCase())).findFirst().ifPresent(st->assessment.add(new TypeSuggestion("Is this of subtype " + st.shortName().toLowerCase() + "?", st)));
		}
		
		// Cavalry
		if(type == Cavalry.TYPE)
		{
			if(type != null && subtype == null)			
				type.subtypes().stream().filter(st -> proposedName_lowercase.contains(st.shortName().toLowerCase())).findFirst().ifPresent(st->assessment.add(new TypeSuggestion("Is this of subtype " + st.shortName().toLowerCase() + "?", st)));
		}
		
		return assessment;
	}
	
	/**
	 * The tests run in a fixed order and the first match wins, so order decides the result. "Fort
	 * Worth Road" contains "fort" and returns Building.TYPE before the Road test is reached. Army
	 * is tested before Infantry, so "garrison" or "legion" always gives Army. "ship" gives
	 * Ship.TYPE before the Navy test, so only "fleet" can reach Navy. Returns null when nothing
	 * matches.
	 */
	public static RRObjectType getTypeForName(Name proposedName)
	{
		if(proposedName == null)
			return null;
	
		// Buildings and such
		if(doesNameContainItemFromArray(proposedName, "Building", "Church", "Cathedral", "Monastary", "Monastery", "Market", "Theater", "Temple", "Office", "Castle", "Hotel", "Hospital", "Bank", "Airport", "Stadium", "Library", "Bridge", "School", "Fort", "Palace", "Museum", "Station"))
			return Building.TYPE;
		// Tried only after the literal list fails, so any Building subtype short name also marks a
		// building.
		if(doesNameContainItemFromSubtype(proposedName, Building.TYPE))
			return Building.TYPE;
		
		// Wars
		if(doesNameContainItemFromArray(proposedName, "War"))
			return War.TYPE;
		
		// Battles
		if(doesNameContainItemFromArray(proposedName, "Battle", "Seige", "Attack", "Skirmish"))
			return Battle.TYPE;
		
		// Walls
		if(doesNameContainItemFromArray(proposedName, "Wall", "Palisade", "Fortification"))
			return Wall.TYPE;
	
		// Army-class
		if(doesNameContainItemFromArray(proposedName, "Ship", "Boat"))
			return Ship.TYPE;
		if(doesNameContainItemFromArray(proposedName, "Army", "force", "garrison", "legio", "legion"))
			return Army.TYPE;
		if(doesNameContainItemFromArray(proposedName, "infantry", "batallion", "garrison", "legio", "legion"))
			return Infantry.TYPE;
		else if(doesNameContainItemFromSubtype(proposedName, Infantry.TYPE))
			return Infantry.TYPE;
		
		if(doesNameContainItemFromArray(proposedName, "cavalry"))
			return Cavalry.TYPE;
		else if(doesNameContainItemFromSubtype(proposedName, Cavalry.TYPE))
			return Cavalry.TYPE;
		
		if(doesNameContainItemFromArray(proposedName, "archer"))
			return Archer.TYPE;
		
		if(doesNameContainItemFromArray(proposedName, "artillery", "cannon", "battery"))
			return Artillery.TYPE;
		else if(doesNameContainItemFromSubtype(proposedName, Artillery.TYPE))
			return Artillery.TYPE;
		
		if(doesNameContainItemFromArray(proposedName, "fleet", "ship"))
			return Navy.TYPE;
	
		// other Planet types
		if(doesNameContainItemFromArray(proposedName, "Park", "Preserve"))
			return Park.TYPE;
	
		if(doesNameContainItemFromArray(proposedName, "Plaza", "Piazza", "Forum", "Square", "Campo"))
			return Plaza.TYPE;
		
		if(doesNameContainItemFromArray(proposedName, "Lake", "Pond"))
			return Lake.TYPE;
		
		if(doesNameContainItemFromArray(proposedName, "River"))
			return River.TYPE;
		
		// Entries such as "Rio dei" are already covered by the shorter "Rio", because any name
		// that contains them also contains "rio".
		if(doesNameContainItemFromArray(proposedName, "Canal", "Rio", "Rio dei", "Rio della", "Rio de la", "Rio delle"))
			return Canal.TYPE;
	
		if(doesNameContainItemFromArray(proposedName, "Stream", "Creek"))
			return Stream.TYPE;
	
		if(doesNameContainItemFromArray(proposedName, "Bay", "Sea", "Sound", "Inlet", "Harbor"))
			return Bay.TYPE;
		
		if(doesNameContainItemFromArray(proposedName, "Province", "county"))
			return Province.TYPE;
		
		if(doesNameContainItemFromArray(proposedName, "City"))
			return City.TYPE;
	
		if(doesNameContainItemFromArray(proposedName, "Hill"))
			return Hill.TYPE;
		
		if(doesNameContainItemFromArray(proposedName, "Glacier"))
			return Glacier.TYPE;
	
		if(doesNameContainItemFromArray(proposedName, "Mine"))
			return Mine.TYPE;
	
		if(doesNameContainItemFromArray(proposedName, "Quarry"))
			return Quarry.TYPE;
	
		if(doesNameContainItemFromArray(proposedName, "People", "Culture"))
			return CulturalGroup.TYPE;
		
		if(doesNameContainItemFromArray(proposedName, "Railroad", "Railway"))
			return RailLine.TYPE;
		
		if(doesNameContainItemFromArray(proposedName, "republic", "kingdom", "duchy", "empire", "confederacy", "shogunate", "monarchy", "electorate", "dynasty", "crown", "commonwealth", "caliphate", "imamate", "sultanate", "emirate", "free state"))
			return Nation.TYPE;
	
		// Leading-space entries like " Rd" need a space before them, so that "Rd" matches only as
		// a separate word ending. Without the space, "St" would match inside many unrelated words,
		// for example.
		if(doesNameContainItemFromArray(proposedName, "Road", "Street", "Lane", "Bridge", "Avenue", "Blvd", "Boulevard", "Rue", "Quai", "Place", "Ave", "Lane", "Highway", "Way", " Rd", " St", " Ln", " Pl", "Alley", "Walk", "Path", "Mews", "Pike", "Turnpike", "Calle", "Paseo", "Via", "Viale", "Dori", "Hutong", "Fondamenta"))
			return Road.TYPE;	
		
		return null;
	}
	
	/**
	 * Returns the first world link whose definition equals the value, ignoring case. A link that
	 * points at a subtype is lifted to its parent type, so the caller always gets a top-level type
	 * or an empty Optional.
	 */
	public static Optional<RRObjectType> getType(String value)
	{
		return Directory.getCurrentWorld().links()
			.filter(link -> link.definition.equalsIgnoreCase(value))
			.map(link -> link.rrtype instanceof RRObjectSubType ? ((RRObjectSubType)link.rrtype).getType() : link.rrtype)
			.map(type -> (RRObjectType) type)
			.findFirst();

	}
	
	/**
	 * Unlike the other name checks, this match is case-sensitive against the reference spelling.
	 * The first literal in array order wins, so "Castle Hotel" yields the Castle subtype. The
	 * result is empty when the world has no Building subtype with that name.
	 */
	public static Optional<RRObjectSubType> getSubtypeForName(Name proposedName)
	{
		if(proposedName == null)
			return Optional.empty(); 
		
		// Architecture
		String[] literals = new String[] { "Theater", "Castle", "Cathedral", "Hotel", "Hospital", "Bank", "Airport", "Stadium", "Library", "Bridge", "School", "Fort", "Palace", "Museum" };
		for(String literal : literals)
			if(proposedName.getReferenceSpelling().contains(literal))
				return Optional.ofNullable(Directory.getCurrentWorld().subtype(literal, Building.TYPE));

		return Optional.empty();
	}
	
	public static Optional<RRObjectSubType> getSubtype(String value)
	{
		if(value == null)
			return Optional.empty();
		
		// First stage: a world link defined as this value, ignoring case, that points directly at
		// a subtype.
		var link = Directory.getCurrentWorld().links()
			.filter(l -> l.definition.equalsIgnoreCase(value))
			.filter(l -> l.rrtype instanceof RRObjectSubType)
			.findFirst();
		if(link.isPresent())
			return Optional.of((RRObjectSubType)link.get().rrtype);

		// Second stage: case-sensitive literal search. A match returns at once, even if the world
		// lacks that subtype, and in that case the OSM table is never consulted.
		String[] literals = new String[] { "Theater", "Castle", "Cathedral", "Hotel", "Hospital", "Bank", "Airport", "Stadium", "Library", "Bridge", "School", "Fort", "Palace", "Museum" };
		for(String literal : literals)
			if(value.contains(literal))
				return Optional.ofNullable(Directory.getCurrentWorld().subtype(literal, Building.TYPE));
		
		// OSM building tags mapped to building subtypes
		String mappedvalue = OSM2RRSubTypes.get(value.toLowerCase());
		if(mappedvalue != null && mappedvalue.length() != 0)
		{
			return Optional.ofNullable(Directory.getCurrentWorld().subtype(mappedvalue, Building.TYPE));
		}
		
		return Optional.empty();
	}
	
	/**
	 * Keys must be lowercase because getSubtype lowercases before lookup. Each value must match a
	 * Building subtype name in the world, or the lookup yields an empty Optional. Several tags
	 * collapse to one subtype; chapel, mosque, synagogue and shrine all become "Temple".
	 */
	private static final Map<String, String> OSM2RRSubTypes = new HashMap<>() 
	{
		{
			put("house", "House");
			put("residential", "House");
			put("detached", "House");
			put("apartments", "Apartment Building");
			put("dormitory", "College Building");
			put("hotel", "Hotel");
			put("industrial", "Factory");
			put("manufacture", "Factory");
			put("university", "College Building");
			put("school", "School");
			put("retail", "Shop");
			put("warehouse", "Warehouse");
			put("cathedral", "Cathedral");
			put("chapel", "Temple");
			put("church", "Church");
			put("mosque", "Temple");
			put("temple", "Temple");
			put("synagogue", "Temple");
			put("shrine", "Temple");
			put("civic", "Government Office Building");
			put("farm", "Farmhouse");
			put("office", "Commercial Office Building");
			put("train_station", "Rail Station");
			put("stadium", "Stadium");
			put("hospital", "Hospital");
			// The same key was put earlier with the same value, so this put changes nothing.
			put("university", "College Building");
			put("barn", "Barn");
			put("public", "Government Office Building");
			put("supermarket", "Marketplace");
			put("stable", "Barn");
			put("palace", "Palace");
			put("palazzo", "Palace");
		}
	};
	
	/**
	 * Every overload funnels into the (type, Name, Random) version, passing null for any missing
	 * argument.
	 */
	public static Name createAnonymousName(RRObjectType type)
	{
		return createAnonymousName(type, (Name)null);
	}
	
	public static Name createAnonymousName(RRObjectType type, Random r)
	{
		return createAnonymousName(type, (Name)null, r);
	}
	
	public static Name createAnonymousName(RRObjectType type, RRObject enclosingObject)
	{
		return createAnonymousName(type, enclosingObject == null ? null : enclosingObject.name());
	}
	
	public static Name createAnonymousName(RRObjectType type, Name enclosingObject)
	{
		return createAnonymousName(type, enclosingObject, (Random)null);
	}
	
	public static Name createAnonymousName(RRObjectType type, RRObject enclosingObject, Random r)
	{
		return createAnonymousName(type, enclosingObject == null ? null : enclosingObject.name(), r);
	}
	
	/**
	 * Builds "[enclosing][scope][shortName][number]". For an Army inside a City named Rome, that
	 * gives "[Rome][Government][" + shortName + "][42]". Any other type inside a city gets
	 * "[Structures]", and anything inside a Nation gets "[Government]". With no enclosing object
	 * there is no prefix, but the name still starts with "[", so assess sees it as anonymous.
	 */
	public static Name createAnonymousName(RRObjectType type, Name enclosingObject, Random r)
	{
		String prefix = "";
		if(enclosingObject != null)
		{
			prefix = "[" + enclosingObject.getReferenceSpelling() + "]";
			
			if(enclosingObject.getObject() != null && enclosingObject.getObject().type() == City.TYPE)
			{
				if(type == Army.TYPE)
					prefix += "[Government]";
				else
					prefix += "[Structures]";
			}

			if(enclosingObject.getObject() != null && enclosingObject.getObject().type() == Nation.TYPE)
				prefix += "[Government]";
			
			// An explicit Random takes precedence; otherwise the enclosing name's randomizer is
			// used, and a fresh Random is used only as a last resort.
			if(r == null)
				r = enclosingObject.getRandomizer();
		}
		
		if(r == null)
			r = new Random();
		
		// nextInt(m) draws from 0 to 9,999,999, and a draw is repeated whenever the current world
		// already holds an object with the candidate name.
		int m = 10000000;
		String name = "";
		// pick random numbers until the name is not taken
		do
			name = prefix + "[" + type.shortName() + "][" + r.nextInt(m) + "]";
		while(Directory.getCurrentWorld().object(name) != null);
		
		return new Name(name);
	}
	
	/**
	 * Nations, cities and provinces must carry real names, and every other type may be anonymous.
	 * assess reports an error when an anonymous name is proposed for one of these three.
	 */
	public static boolean isTypeAllowedToBeAnonymous(RRObjectType type)
	{
		if(type == Nation.TYPE || type == City.TYPE || type == Province.TYPE)
			return false;
		
		return true;
	}
	
	/**
	 * Case-insensitive substring test that returns true on the first array entry found anywhere in
	 * the reference spelling, including inside longer words.
	 */
	private static boolean doesNameContainItemFromArray(Name name, String... array)
	{
		final String n = name.getReferenceSpelling().toLowerCase();
		for(String s : array)
			if(n.contains(s.toLowerCase()))
				return true;
		
		return false;
	}
	
	/**
	 * Same substring rule, applied to each subtype short name of the given type.
	 */
	private static boolean doesNameContainItemFromSubtype(Name name, RRObjectType type)
	{
		final String n = name.getReferenceSpelling().toLowerCase();
		return type.subtypes().stream().anyMatch(st -> n.contains(st.shortName().toLowerCase()));
	}
	
	/**
	 * Base result of assess; label holds the human-readable message shown for the finding.
	 */
	public static class TypeAssessment
	{
		public final String label;
		
		public TypeAssessment(String label)
		{
			this.label = label;
		}
	}

	/**
	 * Marks a finding that blocks the name as proposed, such as a duplicate name or a forbidden
	 * anonymous one.
	 */
	public static class TypeError extends TypeAssessment
	{
		public TypeError(String label)
		{
			super(label);
		}
	}

	/**
	 * Advisory finding. At most one of type or subtype is set, depending on which constructor was
	 * used, and the label-only constructor leaves both null.
	 */
	public static class TypeSuggestion extends TypeAssessment
	{
		public RRObjectType type = null;
		public RRObjectSubType subtype = null;
		
		public TypeSuggestion(String label)
		{
			super(label);
		}
		
		public TypeSuggestion(String label, RRObjectType type)
		{
			super(label);
			this.type = type;
		}
		
		public TypeSuggestion(String label, RRObjectSubType subtype)
		{
			super(label);
			this.subtype = subtype;
		}
	}



}
