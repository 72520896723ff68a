/*
 * Builds factoids that describe one historical scene from a SceneFactoidRequest and later submits
 * them through the current agent and world. createFactoids validates the request and works out a
 * date, a center and a radius; indoor scenes take these from the chosen building. It then adds
 * event, person and optional crowd factoids, each with a placement note and, if given, a time
 * note. injectFactoids takes that list or a subset of it, saves new citations, creates objects
 * that are not yet in the world, and proposes each factoid. It records each failure as an error
 * and carries on. A type factoid is added only when neither the world object nor the factoid
 * database already records that type; a type conflict throws.
 */
package org.cymetix.kernal.engine.tools;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.cymetix.api.agent.Agent;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.Note;
import org.cymetix.api.data.Projection;
import org.cymetix.api.data.Region;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.TypeSuggestor;
import org.cymetix.api.world.FactoidDatabase;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.model.demography.Crowd;
import org.cymetix.model.demography.Person;
import org.cymetix.model.demography.culture.GenericEvent;
import org.cymetix.model.world.structure.Building;
import org.cymetix.model.world.structure.relationship.StructureData;

/**
 * Generates factoids describing a scene and injects them through the current agent.
 */
public final class SceneAssistant
{
	/** Actions that can be assigned to a scene person; each becomes factoid content. */
	public static final List<String> ACTIONS =
		List.of("unknown", "walk", "stand", "write", "sit", "speak", "fire", "defend", "attack");

	/**
	 * Only static members are used, so no instance is ever made.
	 */
	private SceneAssistant() { }

	/** Whether a named person is in the world model and alive at the scene date. */
	public enum PersonStatus
	{
		ALIVE_AT_SCENE,
		NOT_ALIVE_AT_SCENE,
		/**
		 * Also reported for a null or blank name, where no search is run.
		 */
		NOT_IN_WORLD_MODEL
	}

	/** A world-model lookup result. */
	public record PersonMatch(/*@Nullable*/RRObject person, PersonStatus status)
	{
		/** A concise user-facing explanation of the lookup result. */
		public String description()
		{
			// The switch covers every status, so no default branch is needed.
			return switch (status)
			{
				case ALIVE_AT_SCENE -> "In world model; alive at scene date";
				case NOT_ALIVE_AT_SCENE -> "In world model; not alive at scene date";
				case NOT_IN_WORLD_MODEL -> "Will be auto-created";
			};
		}
	}

	/** A person proposed for the scene. */
	public record ScenePerson(String name, boolean center, String action) { }

	/** Complete user input for generation. */
	public record SceneFactoidRequest(String sceneName,
		CalendarDate sceneDate,
		String sceneTime,
		Coordinate sceneCenter,
		int radiusInMeters,
		/*@Nullable*/RRObject indoorBuilding,
		List<ScenePerson> people,
		boolean includeCrowd,
		int approximateCrowdSize,
		/*@Nullable*/Citation citation)
	{
	}

	/** Summary returned after injection is attempted. */
	public record InjectionResult(int submittedCount, List<String> errors)
	{
	}

	/** Looks up a person by name in the world model without changing it. */
	public static PersonMatch findPerson(/*@Nullable*/String name, CalendarDate sceneDate)
	{
		// A null or blank name returns early, so the trimmed name below is never empty.
		if (name == null || name.isBlank())
			return new PersonMatch(null, PersonStatus.NOT_IN_WORLD_MODEL);
		final var proposedName = name.trim();
		// Candidates pass the tolerant name comparison first. The comparator key is false for an
		// exact match, and false sorts before true, so an exact spelling wins over a tolerant one.
		final RRObject person = RRObject.all(Person.TYPE)
			.filter(candidate ->
				candidate.name().equalsWithinTolerance(proposedName, false, 0))
			/* Prefer an exact spelling match. */
			.min(Comparator.comparing(candidate -> !candidate.name().equals(proposedName)))
			.orElse(null);
		if (person == null)
			return new PersonMatch(null, PersonStatus.NOT_IN_WORLD_MODEL);
		// A found person with a null scene date is reported as not alive, because existsOn is
		// never asked.
		return new PersonMatch(person, sceneDate != null && person.existsOn(sceneDate)
			? PersonStatus.ALIVE_AT_SCENE
			: PersonStatus.NOT_ALIVE_AT_SCENE);
	}

	/** Finds the nearest building existing on the scene date within the given distance. */
	public static Optional<RRObject> findNearestBuilding(Coordinate sceneCenter,
		CalendarDate sceneDate,
		double maxDistanceInMeters)
	{
		// Bad input gives an empty result instead of throwing. A distance of zero is allowed but
		// only matches a building exactly at the center.
		if (sceneCenter == null
			|| sceneCenter == Coordinate.NOWHERE
			|| sceneDate == null
			|| maxDistanceInMeters < 0.0)
		{
			return Optional.empty();
		}

		// Buildings that do not exist on the date, or that have no location or coordinate, are
		// dropped before any distance is measured. The distance is computed again in the
		// comparator to pick the nearest of those left.
		return RRObject.all(Building.TYPE)
			.filter(building -> building.existsOn(sceneDate))
			.filter(building -> building.stateOn(sceneDate).location() != null)
			.filter(building -> building.stateOn(sceneDate).coordinate() != Coordinate.NOWHERE)
			.filter(building -> Projection.Equirectangular.getDistanceInM(sceneCenter,
				building.stateOn(sceneDate).coordinate()) <= maxDistanceInMeters)
			.min(Comparator.comparingDouble(building ->
				Projection.Equirectangular.getDistanceInM(sceneCenter,
					building.stateOn(sceneDate).coordinate())));
	}

	/** Approximates a building's radius in meters from its structure bounds. */
	public static double buildingRadiusInMeters(RRObject building, CalendarDate sceneDate)
	{
		// Unlike the other lookups, a missing argument throws here instead of giving the 20 m
		// default.
		if (building == null || sceneDate == null)
			throw new IllegalArgumentException("A building and scene date are required.");

		try
		{
			// The 20 m default is used when the building has no structure data or no 3D pattern.
			final StructureData structure =
				building.stateOn(sceneDate).appearance(StructureData.class);
			if (structure == null || structure.pattern3D() == null)
				return 20.0;

			final Rectangle2D bounds = structure.pattern3D().getBounds();
			// The radius is the farthest bounds corner from the pattern origin. For x from -5 to
			// 15 and y from -3 to 4, the corners give 5.83, 6.40, 15.30 and 15.52, so the result
			// is 15.52.
			final double radius = Math.max(
				Math.max(Math.hypot(bounds.getMinX(), bounds.getMinY()),
					Math.hypot(bounds.getMinX(), bounds.getMaxY())),
				Math.max(Math.hypot(bounds.getMaxX(), bounds.getMinY()),
					Math.hypot(bounds.getMaxX(), bounds.getMaxY())));
			// A NaN, infinite or zero result falls back to 20 m.
			return Double.isFinite(radius) && radius > 0.0 ? radius : 20.0;
		}
		catch (Exception ignored)
		{
			// Any failure while reading the appearance also gives the default, so an indoor scene
			// never fails on its radius.
			return 20.0;
		}
	}

	/** Creates the generated factoids without injecting them. */
	public static List<Factoid> createFactoids(SceneFactoidRequest request)
	{
		// Validation runs first, so the steps below can rely on a date, a located center or
		// building, a citation and a non-null people list.
		validate(request);

		final List<Factoid> factoids = new ArrayList<>();
		// An exact "HH:MM" time is folded into the factoid date. Any other text is kept only as a
		// qualitative note, and a null time yields neither.
		final CalendarDate factoidDate = dateWithTime(request.sceneDate(), request.sceneTime());
		final String qualitativeTime = isExactTime(request.sceneTime()) ? null
			: request.sceneTime();
		final boolean indoors = request.indoorBuilding() != null;
		// Indoors, the building's radius and coordinate replace the user's radius and center.
		// validate has already rejected a building with no coordinate on the date.
		final double sceneRadiusInMeters = indoors
			? buildingRadiusInMeters(request.indoorBuilding(), request.sceneDate())
			: request.radiusInMeters();
		final Coordinate sceneCenter = indoors
			? request.indoorBuilding().stateOn(request.sceneDate()).coordinate()
			: request.sceneCenter();

		/* Scene/event
		 */
		final String sceneName = request.sceneName() == null ? "" : request.sceneName().trim();
		// A blank scene name produces no event factoids, and the crowd then gets no enclosing
		// name.
		if (!sceneName.isBlank())
		{
			final Name eventName = new Name(sceneName);
			final RRObject existingEvent = RRObject.all(eventName);
			// An existing object of another type stops generation for the whole scene before any
			// factoid is returned.
			if (existingEvent != null && existingEvent.type() != GenericEvent.TYPE)
			{
				throw new IllegalArgumentException("An object named \"" + sceneName
					+ "\" already exists and is not a GenericEvent.");
			}
			addTypeFactoidIfNeeded(factoids, eventName, GenericEvent.TYPE, request.citation());
			factoids.add(locationFactoid(eventName, factoidDate, sceneCenter, sceneRadiusInMeters,
				indoors ? request.indoorBuilding() : null, request.citation(), qualitativeTime,
				indoors
					? "The scene took place inside ["
					+ request.indoorBuilding().name().getReferenceSpelling()
					+ "]; its precise location within the building is uncertain."
					: "The precise scene location is uncertain within approximately "
					+ formatMeters(sceneRadiusInMeters) + " m of these coordinates."));
		}

		/* People
		 */
		for (ScenePerson configuredPerson : request.people())
		{
			// A matched person keeps the world's own name, so factoids attach to that object.
			// Otherwise the typed name, trimmed, names a new person.
			final PersonMatch match = findPerson(configuredPerson.name(), request.sceneDate());
			final Name personName = match.person() != null
				? match.person().name()
				: new Name(configuredPerson.name().trim());
			addTypeFactoidIfNeeded(factoids, personName, Person.TYPE, request.citation());

			// A primary participant gets a tenth of the scene radius; for a 50 m scene that is 5
			// m, and everyone else gets the full 50 m.
			final double uncertaintyInMeters =
				(configuredPerson.center() ? sceneRadiusInMeters * 0.1 : sceneRadiusInMeters);
			final String placementNote;
			if (indoors)
			{
				placementNote = configuredPerson.center()
					? "This person was a primary participant inside ["
					+ request.indoorBuilding().name().getReferenceSpelling()
					+ "]; their precise position within the building is uncertain."
					: "This person was present inside ["
					+ request.indoorBuilding().name().getReferenceSpelling()
					+ "]; their precise position within the building is uncertain.";
			}
			else
			{
				placementNote = configuredPerson.center()
					? "This person was a primary participant; their precise position within"
					+ " approximately " + formatMeters(uncertaintyInMeters)
					+ " m of the main activity is uncertain."
					: "This person's precise position within approximately "
					+ formatMeters(uncertaintyInMeters)
					+ " m of the main activity is uncertain.";
			}

			// Indoors, the location names the building, so the uncertainty here only appears in
			// the notes for outdoor scenes.
			factoids.add(locationFactoid(personName, factoidDate, sceneCenter, uncertaintyInMeters,
				indoors ? request.indoorBuilding() : null, request.citation(), qualitativeTime,
				placementNote));

			// An unlisted or null action becomes "unknown", which adds no action factoid;
			// otherwise the factoid content is the bare action word.
			final String action = normalizeAction(configuredPerson.action());
			if (!"unknown".equals(action))
			{
				final var actionFactoid = new Factoid(personName, factoidDate, action,
					request.citation());
				addQualitativeTimeNote(actionFactoid, qualitativeTime);
				factoids.add(actionFactoid);
			}
		}

		/* Anonymous crowd
		 */
		if (request.includeCrowd())
		{
			final var enclosingName = sceneName.isBlank() ? null : new Name(sceneName);
			// The crowd gets an anonymous name placed under the scene event when there is one.
			final Name crowdName =
				TypeSuggestor.createAnonymousName(Crowd.TYPE, enclosingName);
			addTypeFactoidIfNeeded(factoids, crowdName, Crowd.TYPE, request.citation());
			final Region crowdRegion = createCrowdRegion(sceneCenter, sceneRadiusInMeters);
			final var crowdLocation = new Factoid(crowdName, factoidDate,
				"[Territory] has " + crowdRegion.toFactoidFormat(), request.citation());
			// The crowd note is set first; the time note is then added to a copy of this list.
			crowdLocation.notes = List.of(new Note(
				"Anonymous crowd of approximately " + request.approximateCrowdSize()
				+ " people; its precise distribution around the primary participants is"
				+ " uncertain."));
			addQualitativeTimeNote(crowdLocation, qualitativeTime);
			factoids.add(crowdLocation);
		}

		// The returned list cannot be changed, so callers must copy it to pick a subset before
		// injecting.
		return List.copyOf(factoids);
	}

	/** Saves new citations, creates missing objects and proposes the factoids through the current agent. */
	public static InjectionResult injectFactoids(List<Factoid> factoids)
	{
		// An empty request returns before the agent and world are looked up.
		if (factoids == null || factoids.isEmpty())
			return new InjectionResult(0, List.of());

		final Agent agent = Directory.getCurrentAgent();
		final World world = Directory.getCurrentWorld();
		final List<String> errors = new ArrayList<>();
		// The LinkedHashMap keeps each object's first appearance in order, so objects are created
		// in list order.
		final Map<Name, List<Factoid>> factoidsByObject = new LinkedHashMap<>();
		for (Factoid factoid : factoids)
		{
			factoidsByObject.computeIfAbsent(factoid.object, ignored -> new ArrayList<>())
				.add(factoid);
		}

		// Each distinct citation with a non-blank key is stored and written once, and only if the
		// database has no entry under that key. A failure is recorded and the other citations are
		// still tried.
		factoids.stream()
			.map(factoid -> factoid.citation)
			.filter(citation -> citation != null && citation.cite != null
				&& !citation.cite.isBlank())
			.distinct()
			.forEach(citation ->
			{
				try
				{
					if (world.citationDatabase().get(citation.cite) == null)
					{
						world.citationDatabase().add(citation);
						world.persistence().myFactoidsXMLFile().writeCitation(citation);
					}
				}
				catch (Exception ex)
				{
					errors.add("Could not save citation \"" + citation.cite + "\": " + message(ex));
				}
			});

		for (Map.Entry<Name, List<Factoid>> entry : factoidsByObject.entrySet())
		{
			// Objects already in the world are not created again. Their factoids go straight to
			// the proposal loop.
			if (RRObject.all(entry.getKey()) != null)
				continue;
			try
			{
				// The type is read from this object's own factoids in the given list. If creation
				// fails, the error is recorded and the object's factoids are skipped below.
				final var type = RRObjectType.lookupFromFactoidList(entry.getValue());
				agent.create(entry.getKey(), type);
			}
			catch (Exception ex)
			{
				errors.add("Could not create [" + entry.getKey().getReferenceSpelling()
					+ "] from the selected factoids: " + message(ex));
			}
		}

		int submitted = 0;
		for (Factoid factoid : factoids)
		{
			final RRObject object = RRObject.all(factoid.object);
			// Any object still missing at this point had no usable type, so its factoids are
			// reported and not proposed.
			if (object == null)
			{
				errors.add("Skipped " + factoid.content + " for ["
					+ factoid.object.getReferenceSpelling()
					+ "] because its type factoid was not selected.");
				continue;
			}
			try
			{
				// The count goes up before propose is called, so submittedCount includes proposals
				// that then threw.
				submitted++;
				agent.propose(object, factoid);
			}
			catch (Exception ex)
			{
				errors.add("[" + factoid.object.getReferenceSpelling() + "] "
					+ factoid.content + ": " + message(ex));
			}
		}
		return new InjectionResult(submitted, List.copyOf(errors));
	}

	/**
	 * The checks run in this order, so the user sees the first missing setting. The radius check
	 * only applies outdoors, since indoor scenes use the building's size.
	 */
	private static void validate(SceneFactoidRequest request)
	{
		if (request == null)
			throw new IllegalArgumentException("No scene configuration was provided.");
		if (request.sceneDate() == null)
			throw new IllegalArgumentException("Select a scene date.");
		if (request.sceneCenter() == null || request.sceneCenter() == Coordinate.NOWHERE)
			throw new IllegalArgumentException("Select a scene location.");
		if (request.indoorBuilding() == null && request.radiusInMeters() < 1)
			throw new IllegalArgumentException("The scene radius must be at least one meter.");
		if (request.indoorBuilding() != null && (!request.indoorBuilding().existsOn(request.sceneDate())
			|| request.indoorBuilding().stateOn(request.sceneDate()).coordinate()
			== Coordinate.NOWHERE))
		{
			throw new IllegalArgumentException("The selected building does not have a location on the scene date.");
		}
		if (request.citation() == null || request.citation().cite == null
			|| request.citation().cite.isBlank())
		{
			throw new IllegalArgumentException("Select a citation for the generated factoids.");
		}
		if (request.people() == null)
			throw new IllegalArgumentException("The scene people list is unavailable.");
		if (request.includeCrowd() && request.approximateCrowdSize() < 1)
		{
			throw new IllegalArgumentException("The approximate crowd size must be at least one.");
		}
	}

	private static void addTypeFactoidIfNeeded(List<Factoid> factoids,
		Name objectName,
		RRObjectType type,
		Citation citation)
	{
		if (hasTypeFactoid(objectName, type))
			return;
		// Type factoids carry a null date, unlike the dated location and action factoids.
		factoids.add(new Factoid(objectName, null, "type = " + type.name(), citation));
	}

	private static boolean hasTypeFactoid(Name objectName, RRObjectType type)
	{
		// An existing world object counts as typed if its type matches, and a mismatch throws
		// instead of returning false.
		final RRObject existingObject = RRObject.all(objectName);
		if (existingObject != null)
		{
			if (existingObject.type() != type)
			{
				throw new IllegalArgumentException("[" + objectName.getReferenceSpelling()
					+ "] already exists as " + existingObject.type().shortName()
					+ ", not " + type.shortName() + ".");
			}
			return true;
		}

		try
		{
			// Non-voided factoids that start with "type =" or "type=" after trimming are the only
			// ones read. They must resolve to the same type, or this throws.
			final var typeFactoids = Directory.getCurrentWorld().factoidDatabase()
				.getByObject(objectName).stream()
				.filter(factoid -> !factoid.isVoided)
				.filter(factoid -> factoid.content != null)
				.filter(factoid -> factoid.content.trim().startsWith("type =")
					|| factoid.content.trim().startsWith("type="))
				.toList();
			if (typeFactoids.isEmpty())
				return false;
			final var existingType = RRObjectType.lookupFromFactoidList(typeFactoids);
			if (existingType != type)
			{
				throw new IllegalArgumentException("[" + objectName.getReferenceSpelling()
					+ "] already has a " + existingType.shortName()
					+ " type factoid, not " + type.shortName() + ".");
			}
			return true;
		}
		catch (FactoidDatabase.FactoidDatabaseException unavailable)
		{
			/* An unavailable factoid database counts as having no type factoid. */
			return false;
		}
	}

	private static Factoid locationFactoid(Name objectName,
		CalendarDate date,
		Coordinate sceneCenter,
		double uncertaintyInMeters,
		/*@Nullable*/RRObject building,
		/*@Nullable*/Citation citation,
		/*@Nullable*/String qualitativeTime,
		String placementNote)
	{
		final String location;
		// With a building, the location is the bracketed building name and the uncertainty is not
		// used.
		if (building != null)
		{
			location = '[' + building.name().getReferenceSpelling() + ']';
		}
		else
		{
			final var uncertainLocation = new Coordinate(sceneCenter);
			// The uncertainty is turned from meters into degrees of latitude. If the projection
			// gives 111,000 m per degree, then 50 m becomes about 0.00045.
			uncertainLocation.uncertainty = (float)(uncertaintyInMeters
				/ Projection.Equirectangular.getMPerLatitude(sceneCenter.latitude));
			location = uncertainLocation.toFactoidFormat().trim();
		}

		final var factoid = new Factoid(objectName, date,
			"[Location] has location = " + location, citation);
		// The placement note always comes first, and the time note is appended after it.
		final List<Note> notes = new ArrayList<>();
		notes.add(new Note(placementNote));
		factoid.notes = notes;
		addQualitativeTimeNote(factoid, qualitativeTime);
		return factoid;
	}

	private static CalendarDate dateWithTime(CalendarDate sceneDate, String sceneTime)
	{
		if (!isExactTime(sceneTime))
			return sceneDate;
		// For "09:30" the parts give hour 9 and minute 30 on an editable copy of the scene date.
		final String[] time = sceneTime.split(":");
		final var date = sceneDate.toEditableDate();
		date.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
		date.set(Calendar.MINUTE, Integer.parseInt(time[1]));
		return date.toFixedDate();
	}

	private static boolean isExactTime(/*@Nullable*/String sceneTime)
	{
		// The whole string must be exactly two digits, a colon and two digits, so "9:30" is
		// treated as qualitative text.
		return sceneTime != null && sceneTime.matches("\\d{2}:\\d{2}");
	}

	private static void addQualitativeTimeNote(Factoid factoid, /*@Nullable*/String qualitativeTime)
	{
		// A blank or "unknown" time, in any case, adds no note.
		if (qualitativeTime == null || qualitativeTime.isBlank()
			|| "unknown".equalsIgnoreCase(qualitativeTime))
		{
			return;
		}
		// Existing notes are copied first, because the crowd factoid's notes come from List.of and
		// cannot be changed.
		final List<Note> notes =
			factoid.notes == null ? new ArrayList<>() : new ArrayList<>(factoid.notes);
		notes.add(new Note("The scene time was described as " + qualitativeTime + "."));
		factoid.notes = notes;
	}

	/**
	 * The border runs along an outer arc from -135 to 135 degrees in 30-degree steps, 10 points.
	 * It returns along an inner arc at a tenth of the radius, 10 more points, giving a 270-degree
	 * band of 20 vertices around the participants. For 50 m the arcs lie at 0.05 km and 0.005 km.
	 */
	private static Region createCrowdRegion(Coordinate center, double radiusInMeters)
	{
		final List<Coordinate> border = new ArrayList<>();
		final double outerRadiusInKM = radiusInMeters / 1000.0;
		final double innerRadiusInKM = radiusInMeters * 0.1 / 1000.0;
		for (int angle = -135; angle <= 135; angle += 30)
			border.add(crowdCoordinate(center, outerRadiusInKM, angle));
		for (int angle = 135; angle >= -135; angle -= 30)
			border.add(crowdCoordinate(center, innerRadiusInKM, angle));
		return new Region.Editable(border);
	}

	private static Coordinate crowdCoordinate(Coordinate center,
		double distanceInKM,
		double angleInDegrees)
	{
		final var coordinate = new Coordinate(center, distanceInKM, angleInDegrees);
		// The border vertices carry zero uncertainty, so the region is drawn exactly.
		coordinate.uncertainty = 0f;
		return coordinate;
	}

	private static String normalizeAction(/*@Nullable*/String action)
	{
		if (action == null)
			return "unknown";
		// Matching ignores case and surrounding spaces by using the root locale, so " Walk "
		// becomes "walk".
		final String normalized = action.trim().toLowerCase(Locale.ROOT);
		return ACTIONS.contains(normalized) ? normalized : "unknown";
	}

	private static String formatMeters(double meters)
	{
		// Whole values print with no decimals, so 50.0 gives "50", while 12.34 gives "12.3".
		if (meters == Math.rint(meters))
			return Long.toString(Math.round(meters));
		return String.format(Locale.ROOT, "%.1f", meters);
	}

	private static String message(Exception ex)
	{
		// When there is no message, the exception's class name is used, so every error line still
		// says something.
		return ex.getMessage() == null || ex.getMessage().isBlank()
			? ex.getClass().getSimpleName()
			: ex.getMessage();
	}
}
