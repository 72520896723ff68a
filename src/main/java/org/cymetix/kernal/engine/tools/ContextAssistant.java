/*
 * Builds a readable English description of a model object on a given date, and separately collects
 * the Wikipedia URLs tied to it. generateContext writes a header with name, type and date, then
 * reads the object's State on that date and runs a fixed chain of appenders over one
 * StringBuilder: gender, military unit details, motion, location, birth place, same-day events,
 * nearby generic events and nearby battles. Linked knowledge works and the object's own Wikipedia
 * summary are appended after that chain. Most lookups scan every object of one type in
 * Directory.getCurrentWorld() and measure equirectangular distance to it. Nearly every lookup
 * catches its own exceptions and adds nothing instead of failing the whole text. The class keeps
 * no state of its own; the current world from Directory is the only shared state.
 */
package org.cymetix.kernal.engine.tools;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Projection;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.event.RREventTimeline;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.State;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.api.relationship.RelationshipStream;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.resource.type.wiki.WikiPage;
import org.cymetix.manager.resource.type.wiki.WikiSynopsis;
import org.cymetix.model.demography.Inventory;
import org.cymetix.model.demography.Person;
import org.cymetix.model.demography.culture.GenericEvent;
import org.cymetix.model.demography.family.Birth;
import org.cymetix.model.demography.physique.PhysiqueData;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.government.Province;
import org.cymetix.model.organization.government.relationship.Governed;
import org.cymetix.model.organization.military.AirForce;
import org.cymetix.model.organization.military.Army;
import org.cymetix.model.organization.military.Battle;
import org.cymetix.model.organization.military.Navy;
import org.cymetix.model.organization.military.relationship.UnitsData;
import org.cymetix.model.technology.knowledge.event.Created;
import org.cymetix.model.technology.knowledge.event.Written;
import org.cymetix.model.technology.knowledge.relationship.Artist;
import org.cymetix.model.technology.knowledge.relationship.Author;
import org.cymetix.model.technology.knowledge.relationship.InscriptionData;
import org.cymetix.model.technology.knowledge.relationship.TextData;
import org.cymetix.model.technology.vehicle.Archer;
import org.cymetix.model.technology.vehicle.Armor;
import org.cymetix.model.technology.vehicle.Artillery;
import org.cymetix.model.technology.vehicle.Cavalry;
import org.cymetix.model.technology.vehicle.Infantry;
import org.cymetix.model.technology.vehicle.Marines;
import org.cymetix.model.technology.vehicle.MechanizedInfantry;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.Site;
import org.cymetix.model.world.location.relationship.MovementData;
import org.cymetix.model.world.location.relationship.TerritoryData;

/**
 * Static-only utility; the private constructor below keeps it from being instantiated.
 */
public final class ContextAssistant {
	private final static Logger log = Logger.getLogger(ContextAssistant.class.getName());
	/**
	 * Distance thresholds are in metres and are compared with
	 * Projection.Equirectangular.getDistanceInM results; battles use a wider radius than generic
	 * events.
	 */
	private final static double NEARBY_EVENT_DISTANCE_M = 15_000.0d;
	private final static double NEARBY_GENERIC_EVENT_DISTANCE_M = 1_000.0d;
	/**
	 * Must agree with the hard-coded "within 2 km" wording in appendNearbyCities, because that
	 * text does not read this constant.
	 */
	private final static double NEARBY_CITY_DISTANCE_M = 2_000.0d;
	private final static double NEARBY_ENCAMPMENT_DISTANCE_M = 1_000.0d;
	private final static double MARCHING_INTO_BATTLE_DISTANCE_M = 20_000.0d;
	/**
	 * Half-width of the window around the context date, so a battle up to 10 days before or after
	 * counts as marching distance.
	 */
	private final static int MARCHING_INTO_BATTLE_WINDOW_DAYS = 10;
	/**
	 * The lookback used for battle weariness, casualties and strength decline; the output text
	 * calls it "the prior six months".
	 */
	private final static int BATTLE_WEARINESS_LOOKBACK_DAYS = 183;
	/**
	 * Caps both the listed nearby events and the number of their Wikipedia summaries and URLs.
	 */
	private final static int MAX_EVENT_SUMMARIES = 2;
	private final static int MAX_CITY_SUMMARIES = 3;
	private final static int MAX_RECENT_BATTLES = 5;
	/**
	 * Cut-off in characters before "..." is added, so a summary can reach 503 characters.
	 */
	private final static int MAX_SUMMARY_LENGTH = 500;

	private ContextAssistant() {
	}

	/**
	 * A null object returns a fixed message and a null date falls back to CalendarDate.NOW.
	 * Sentences are appended in call order, and the reader sees them in that same order.
	 */
	public static String generateContext(RRObject object, CalendarDate date) {
		if (object == null) {
			return "No object selected.";
		}

		CalendarDate contextDate = date == null ? CalendarDate.NOW : date;
		String referenceName = object.name().getReferenceSpelling();
		String displayName = object.name().getDisplaySpelling();
		String typeName = object.type() == null ? "Unknown type" : object.type().shortName();
		String subtypeName = object.subtype() == null ? null : object.subtype().shortName();

		StringBuilder context = new StringBuilder();
		context.append(displayName);
		// The reference spelling is bracketed only when it differs. For example, display "A" with
		// reference "B" starts the text as "A [B] is a ...", and identical spellings print once.
		if (referenceName != null && !referenceName.equals(displayName)) {
			context.append(" [").append(referenceName).append("]");
		}
		context.append(" is a ").append(typeName);
		if (subtypeName != null && !subtypeName.isBlank()) {
			context.append(" / ").append(subtypeName);
		}
		context.append(". Date: ").append(contextDate).append(".");

		// One try covers every state-based appender. If stateOn or any appender throws, the text
		// written so far stays, the remaining appenders in the block are skipped, and a "No model
		// state" sentence is added.
		try {
			State state = object.stateOn(contextDate);
			appendPersonData(context, state);
			appendMilitaryUnitData(context, object, state, contextDate);
			appendMotionContext(context, object, state, contextDate);
			appendLocation(context, state, contextDate);
			appendBirthLocation(context, object);
			appendDirectEvents(context, object, state);
			appendNearbyGenericEventContext(context, object, state, contextDate);
			appendNearbyBattleContext(context, object, state, contextDate);
		} catch (Exception ex) {
			context.append(" No model state is available for this object on ").append(contextDate).append(".");
		}
		// These two run outside the try, so linked works and the object's own summary still appear
		// when no state is available.
		context.append(generateLinkedKnowledgeContext(object, contextDate));
		appendWikipediaSummary(context, "Person Wikipedia summary", object);

		return context.toString();
	}

	/**
	 * URLs come in this order: the object's own constructed URL, then cited URLs of linked works,
	 * then up to two nearest battles and two nearest generic events. The LinkedHashSet drops
	 * repeats and keeps the order in which each URL was first seen.
	 */
	public static List<URL> associatedWikipediaURLs(RRObject object, CalendarDate date) {
		if (object == null) {
			return List.of();
		}
		CalendarDate contextDate = date == null ? CalendarDate.NOW : date;

		LinkedHashSet<URL> urls = new LinkedHashSet<>();
		wikipediaURL(object).ifPresent(urls::add);
		for (RRObject work : linkedKnowledgeObjects(object, contextDate)) {
			urls.addAll(citedWikipediaURLs(work));
		}

		// Any failure while reading state or scanning the world silently returns only the URLs
		// gathered so far.
		try {
			Coordinate location = safeCoordinate(object.stateOn(contextDate));
			if (isUsable(location)) {
				findNearbyBattles(location, contextDate).stream()
						.limit(MAX_EVENT_SUMMARIES)
						.map(NearbyObject::object)
						.map(ContextAssistant::wikipediaURL)
						.flatMap(Optional::stream)
						.forEach(urls::add);
				findNearbyGenericEvents(location, contextDate).stream()
						.limit(MAX_EVENT_SUMMARIES)
						.map(NearbyObject::object)
						.map(ContextAssistant::wikipediaURL)
						.flatMap(Optional::stream)
						.forEach(urls::add);
			}
		} catch (Exception ignored) {

		}
		return new ArrayList<>(urls);
	}

	/**
	 * Only Person objects can have linked works. An object counts as a work when the class of its
	 * type sits in the knowledge package or one of its subpackages.
	 */
	public static List<RRObject> linkedKnowledgeObjects(RRObject object, CalendarDate date) {
		if (object == null || object.type() != Person.TYPE) {
			return List.of();
		}

		LinkedHashSet<RRObject> works = new LinkedHashSet<>();
		try {
			State state = object.stateOn(date == null ? CalendarDate.NOW : date);
			for (Relationship relationship : state.relationships()
					.skipUnresolved(Directory.getCurrentWorld())
					.relationshipList()) {
				RRObject other = relationship.getOther(object);
				// Skips unresolved far ends, self-links and untyped objects; the identity check
				// catches a relationship whose other side is this same object.
				if (other == null || other == object || other.type() == null) {
					continue;
				}
				String packageName = other.type().getClass().getPackageName();
				// The trailing dot limits the prefix match to real subpackages, so a sibling
				// package whose name only begins with "knowledge" is not matched.
				if (!packageName.equals("org.cymetix.model.technology.knowledge")
						&& !packageName.startsWith("org.cymetix.model.technology.knowledge.")) {
					continue;
				}
				works.add(other);
			}
		} catch (Exception ex) {
			// On failure the works collected before the error are still returned.
			log.log(Level.FINE, "Could not read linked knowledge objects for " + object.name(), ex);
		}
		return new ArrayList<>(works);
	}

	/**
	 * For each linked work this appends, in order: a header, source metadata from the factoid
	 * database, each relationship between person and work on the date, creation events, quoted
	 * text, inscription, and then one Wikipedia summary per cited URL. A null object produces no
	 * works and therefore an empty string.
	 */
	public static String generateLinkedKnowledgeContext(RRObject object, CalendarDate date) {
		CalendarDate contextDate = date == null ? CalendarDate.NOW : date;
		StringBuilder context = new StringBuilder();

		for (RRObject work : linkedKnowledgeObjects(object, contextDate)) {
			context.append("\nLinked work: ")
					.append(work.name().getDisplaySpelling())
					.append(" (").append(work.type().shortName()).append(")");
			appendWorkSourceMetadata(context, "Linked work source", work, linkedWorkFactoids(work), contextDate);
			// The try is per work, so a failure on one work does not stop the others. A failure
			// partway through still drops the remaining text and inscription output for that work.
			try {
				for (Relationship relationship : object.stateOn(contextDate).relationships()
						.byObject(work)
						.relationshipList()) {
					appendWorkRelationship(context, object, work, relationship, contextDate);
				}

				State workState = work.stateOn(contextDate);
				appendWorkCreationEvents(context, work, workState, contextDate);
				// Text is quoted only when it is non-blank. Its own source metadata and record
				// dates come first, and the caution paragraph follows it.
				TextData text = workState.relationship(TextData.class);
				if (text != null && text.text() != null && !text.text().isBlank()) {
					appendWorkSourceMetadata(context, "Work text source", work, text.factoids(), contextDate);
					appendRecordedDates(context, "Work text", text, contextDate);
					context.append("\nWork text (").append(text.format()).append("): \"")
							.append(text.text())
							.append("\"");
					appendWorkTextQualification(context);
				}
				InscriptionData inscription = workState.relationship(InscriptionData.class);
				if (inscription != null && inscription.text() != null && !inscription.text().isBlank()) {
					appendWorkSourceMetadata(context, "Inscription source", work, inscription.factoids(), contextDate);
					appendRecordedDates(context, "Inscription text", inscription, contextDate);
					context.append("\nInscription text: \"").append(inscription.text()).append("\"");
					appendWorkTextQualification(context);
				}
			} catch (Exception ex) {
				log.log(Level.FINE, "Could not read text for linked work " + work.name(), ex);
			}

			// Each cited URL is fetched and summarised independently; a failing URL is logged at
			// FINE and skipped, and blank summaries add nothing.
			for (URL url : citedWikipediaURLs(work)) {
				try {
					String summary = new WikiPage(url).summaryText();
					if (!summary.isBlank()) {
						context.append("\nWork Wikipedia summary for ")
								.append(work.name().getDisplaySpelling())
								.append(" (").append(url).append("): ")
								.append(summary);
					}
				} catch (Exception ex) {
					log.log(Level.FINE, "Could not read Wikipedia summary for " + url, ex);
				}
			}
		}
		return context.toString();
	}

	/**
	 * Looks factoids up by the work's name in the current world; a missing world or any error
	 * yields an empty list.
	 */
	private static List<Factoid> linkedWorkFactoids(RRObject work) {
		try {
			if (Directory.getCurrentWorld() != null) {
				return Directory.getCurrentWorld().factoidDatabase().getByObject(work.name());
			}
		} catch (Exception ex) {
			log.log(Level.FINE, "Could not read linked work citations for " + work.name(), ex);
		}
		return List.of();
	}

	/**
	 * Emits one line holding a compact JSON object, for example Label:
	 * {"reference_name":"R","citations":["C"],"citation_urls":["U"]}. Both arrays may be empty.
	 */
	private static void appendWorkSourceMetadata(StringBuilder context,
			String label,
			RRObject work,
			Iterable<Factoid> factoids,
			CalendarDate date) {
		LinkedHashSet<String> citations = new LinkedHashSet<>();
		LinkedHashSet<String> urls = new LinkedHashSet<>();
		for (Factoid factoid : factoids) {
			// Voided, erroneous and uncited factoids are dropped, and so are factoids dated after
			// the context date. Undated factoids are kept.
			if (factoid.isVoided || factoid.isError || factoid.citation == null || (factoid.date != null && factoid.date.after(date))) {
				continue;
			}
			Citation citation = factoid.citation;
			// A non-blank cite string is preferred over the citation name; the sets keep each
			// distinct citation and URL once in first-seen order.
			String citationName = citation.cite != null && !citation.cite.isBlank() ? citation.cite : citation.name;
			if (citationName != null && !citationName.isBlank()) {
				citations.add(citationName);
			}
			if (citation.url != null && !citation.url.isBlank()) {
				urls.add(citation.url);
			}
		}
		JsonArrayBuilder citationArray = Json.createArrayBuilder();
		citations.forEach(citationArray::add);
		JsonArrayBuilder urlArray = Json.createArrayBuilder();
		urls.forEach(urlArray::add);
		JsonObject metadata = Json.createObjectBuilder()
				.add("reference_name", work.name().getReferenceSpelling())
				.add("citations", citationArray)
				.add("citation_urls", urlArray)
				.build();
		context.append("\n").append(label).append(": ").append(metadata);
	}

	/**
	 * Author and Artist wording states outright that the link does not date the work. Inventory is
	 * phrased as carrying the work on the date. Any other relationship uses the preferred
	 * relationship name for the person's type.
	 */
	private static void appendWorkRelationship(StringBuilder context,
			RRObject person,
			RRObject work,
			Relationship relationship,
			CalendarDate date) {
		String personName = person.name().getDisplaySpelling();
		String workName = work.name().getDisplaySpelling();
		context.append("\nRelationship: ").append(personName);
		if (relationship instanceof Author) {
			context.append(" authored ").append(workName)
					.append("; the relationship alone does not establish the writing date");
		} else if (relationship instanceof Artist) {
			context.append(" created ").append(workName)
					.append("; the relationship alone does not establish the creation date");
		} else if (relationship instanceof Inventory) {
			context.append(" was carrying ").append(workName).append(" on ").append(date);
		} else {
			context.append(" is linked to ").append(workName)
					.append(" through ")
					.append(Relationship.determinePreferredName(relationship.getClass(), person.type()))
					.append(" on ").append(date);
		}
		context.append(".");

		RREvent start = relationship.getAssociatedInitiatingEvent();
		RREvent end = relationship.getAssociatedConcludingEvent();
		// Start and end events are reported only when dated on or before the context date, so a
		// link that ends after that date shows no end.
		if (start != null && start.getDate() != null && !start.getDate().after(date)) {
			context.append(" Relationship began with ").append(start.toDisplay())
					.append(" on ").append(start.getDate()).append(".");
		}
		if (end != null && end.getDate() != null && !end.getDate().after(date)) {
			context.append(" Relationship ended with ").append(end.toDisplay())
					.append(" on ").append(end.getDate()).append(".");
		}
		appendRecordedDates(context, "Relationship", relationship, date);
	}

	/**
	 * Lists the distinct factoid dates on or before the date, sorted. For example, valid dates D2,
	 * D1, D1 give "Label recorded on: D1, D2 (record dates, ...)". Sorting relies on the dates'
	 * natural ordering, and any failure is logged and adds nothing.
	 */
	private static void appendRecordedDates(StringBuilder context,
			String label,
			Relationship relationship,
			CalendarDate date) {
		try {
			List<String> dates = relationship.factoids()
					.stream()
					.filter(factoid -> !factoid.isVoided && !factoid.isError && factoid.date != null && !factoid.date.after(date))
					.map(factoid -> factoid.date)
					.distinct()
					.sorted()
					.map(Object::toString)
					.toList();
			if (!dates.isEmpty()) {
				context.append(" ").append(label).append(" recorded on: ").append(String.join(", ", dates))
						.append(" (record dates, not necessarily creation dates).");
			}
		} catch (Exception ex) {
			log.log(Level.FINE, "Could not read recorded dates for " + label, ex);
		}
	}

	/**
	 * Merges the events of the dated state with the work's full timeline; the LinkedHashSet
	 * removes an event seen in both places. Only Written or Created events whose first object is
	 * this work, and that are dated on or before the context date, are written out. The second
	 * object is treated as the creator.
	 */
	private static void appendWorkCreationEvents(StringBuilder context, RRObject work, State state, CalendarDate date) {
		LinkedHashSet<RREvent> events = new LinkedHashSet<>(state.events());
		RREventTimeline.of(work).forEach(events::add);
		for (RREvent event : events) {
			if (!(event instanceof Written)
					&& !(event instanceof Created)) {
				continue;
			}
			if (event.getObject1() != work || event.getDate() == null || event.getDate().after(date)) {
				continue;
			}
			RRObject creator = event.getObject2();
			context.append("\nCreation event: ");
			if (creator != null) {
				context.append(creator.name().getDisplaySpelling())
						.append(event instanceof Written ? " wrote " : " created ")
						.append(work.name().getDisplaySpelling());
			} else {
				context.append(work.name().getDisplaySpelling())
						.append(event instanceof Written ? " was written" : " was created")
						.append(" (creator not specified in this event)");
			}
			context.append(" on ").append(event.getDate()).append(".");
		}
	}

	/**
	 * Fixed caution paragraph appended after every quoted text and inscription.
	 */
	private static void appendWorkTextQualification(StringBuilder context) {
		context.append("\nThis is quoted source content. It may express opinions, beliefs, or unverified claims; ")
				.append("when this person is the author, use it as evidence of this individual's perspective at the time of writing. ")
				.append("Do not treat its claims about the world as established historical facts, generalize its views to other people, or assume that merely holding a document means sharing its author's views.");
	}

	public static List<URL> citedWikipediaURLs(RRObject object) {
		LinkedHashSet<URL> urls = new LinkedHashSet<>();
		if (object == null || Directory.getCurrentWorld() == null) {
			return List.of();
		}
		try {
			for (Factoid factoid : Directory.getCurrentWorld().factoidDatabase().getByObject(object.name())) {
				if (factoid.isVoided || factoid.isError || factoid.citation == null) {
					continue;
				}
				Citation citation = factoid.citation;
				URL article = null;
				if (citation.url != null) {
					try {
						URL candidate = new URL(citation.url);
						if (candidate.getHost().endsWith(".wikipedia.org")
								&& (candidate.getPath().startsWith("/wiki/")
								|| (candidate.getPath().equals("/w/index.php")
								&& candidate.getQuery() != null
								&& candidate.getQuery().contains("title=")))) {
							article = candidate;
						}
					} catch (MalformedURLException ignored) {

					}
				}
				if (article != null) {
					urls.add(article);
				} else if ("Wikipedia".equalsIgnoreCase(citation.cite) || "Wikipedia".equalsIgnoreCase(citation.name)) {
					wikipediaURL(object).ifPresent(urls::add);
				}
			}
		} catch (Exception ex) {
			log.log(Level.FINE, "Could not read Wikipedia citations for " + object.name(), ex);
		}
		return new ArrayList<>(urls);
	}

	/**
	 * Runs for any object type that has PhysiqueData. It writes the lowercased enum name and skips
	 * missing or UNKNOWN gender.
	 */
	private static void appendPersonData(StringBuilder context, State state) {
		PhysiqueData physique = state.relationship(PhysiqueData.class);
		if (physique == null || physique.gender() == null || physique.gender() == PhysiqueData.Gender.UNKNOWN) {
			return;
		}
		context.append(" Gender: ").append(physique.gender().name().toLowerCase()).append(".");
	}

	/**
	 * unitAndParents starts with the unit and gains each parent found below. That set then drives
	 * the flag nation, battle weariness and strength checks. details is a set, so identical detail
	 * strings appear once, joined by "; ".
	 */
	private static void appendMilitaryUnitData(StringBuilder context, RRObject object, State state, CalendarDate date) {
		if (!isMilitaryUnit(object)) {
			return;
		}

		LinkedHashSet<String> details = new LinkedHashSet<>();
		LinkedHashSet<RRObject> unitAndParents = new LinkedHashSet<>();
		unitAndParents.add(object);
		if (object.subtype() != null && object.subtype().shortName() != null && !object.subtype().shortName().isBlank()) {
			details.add("subtype " + object.subtype().shortName());
		}

		// Only the unit's own relationships are scanned, so a parent's own parents are never
		// followed.
		for (Relationship relationship : state.relationships()
				.skipUnresolved(Directory.getCurrentWorld())
				.relationshipList()) {
			addMilitaryParentDetail(details, unitAndParents, object, relationship);
		}
		addFlagNationDetails(details, unitAndParents, date);
		addRecentBattleWearinessDetail(details, unitAndParents, date);
		addStrengthAndCasualtyDetails(details, unitAndParents, date);

		if (!details.isEmpty()) {
			context.append(" Military unit context: ").append(String.join("; ", details)).append(".");
		}
	}

	/**
	 * Compares the type by identity against ten unit TYPE constants; any other type, including
	 * null, is not a unit.
	 */
	private static boolean isMilitaryUnit(RRObject object) {
		RRObjectType type = object.type();
		return type == Army.TYPE
				|| type == Navy.TYPE
				|| type == AirForce.TYPE
				|| type == Infantry.TYPE
				|| type == Cavalry.TYPE
				|| type == Artillery.TYPE
				|| type == Armor.TYPE
				|| type == Archer.TYPE
				|| type == Marines.TYPE
				|| type == MechanizedInfantry.TYPE;
	}

	/**
	 * Military units take their own branch. For any other object a sentence is written only while
	 * moving, and the wording says "this person" whatever the type.
	 */
	private static void appendMotionContext(StringBuilder context, RRObject object, State state, CalendarDate date) {
		if (isMilitaryUnit(object)) {
			appendMilitaryMotionContext(context, state, date);
			return;
		}
		MovementData movement = state.location(MovementData.class);
		if (movement == null || !isMoving(movement)) {
			return;
		}
		String speedText = speedText(movement);
		context.append(" Movement context: this person was in motion on this date");
		if (!speedText.isBlank()) {
			context.append(" ").append(speedText);
		}
		context.append(".");
	}

	/**
	 * Cases: not moving and near an encampment gives "encamped". Moving gives "marching out" when
	 * near both an encampment and a battle, "marching into battle" when near a battle only, and
	 * "performing training" otherwise, with "nearby" when an encampment is close. Not moving and
	 * no encampment writes nothing, even with a battle nearby.
	 */
	private static void appendMilitaryMotionContext(StringBuilder context, State state, CalendarDate date) {
		MovementData movement = state.location(MovementData.class);
		boolean moving = movement != null && isMoving(movement);
		Coordinate location = safeCoordinate(state);
		boolean nearEncampment = hasNearbyEncampment(location, date);
		boolean nearBattle = hasNearbyBattleWithinMarchingWindow(location, date);
		if (!moving && !nearEncampment) {
			return;
		}

		context.append(" Movement context: this military unit ");
		if (!moving) {
			context.append("was encamped on this date");
		} else if (nearEncampment && nearBattle) {
			context.append("was encamped nearby and in motion on this date, marching out to battle");
		} else if (nearBattle) {
			context.append("was in motion on this date, marching into battle");
		} else if (nearEncampment) {
			context.append("was encamped nearby and in motion on this date, performing training");
		} else {
			context.append("was in motion on this date, performing training");
		}
		String speedText = movement == null ? "" : speedText(movement);
		if (!speedText.isBlank()) {
			context.append(" ").append(speedText);
		}
		context.append(".");
	}

	/**
	 * A unit that is starting or stopping a motion also counts as moving.
	 */
	private static boolean isMoving(MovementData movement) {
		return movement.isInMotion() || movement.isStartingOrStoppingAMotion();
	}

	/**
	 * Non-finite, zero, negative and values of 1000 or more print nothing. For example, 4.26
	 * prints "at about 4.3 km/hr", with the decimal separator set by the default locale.
	 */
	private static String speedText(MovementData movement) {
		double speed = movement.speed();
		if (!Double.isFinite(speed) || speed <= 0.0d || speed >= 1_000.0d) {
			return "";
		}
		return "at about %.1f km/hr".formatted(speed);
	}

	/**
	 * Uses a window of plus or minus 10 days around the date. Each battle is placed at its own
	 * battleDate and matches within 20 km. An unusable location, a null date or any error gives
	 * false.
	 */
	private static boolean hasNearbyBattleWithinMarchingWindow(Coordinate unitLocation, CalendarDate date) {
		if (!isUsable(unitLocation) || date == null) {
			return false;
		}
		CalendarDate startDate = date.toFixedDate().getProximateDay((double) -MARCHING_INTO_BATTLE_WINDOW_DAYS);
		CalendarDate endDate = date.toFixedDate().getProximateDay((double) MARCHING_INTO_BATTLE_WINDOW_DAYS);
		try {
			return Directory.getCurrentWorld()
					.objects(Battle.TYPE)
					.filter(battle -> battleDateInRange(battle, startDate, endDate))
					.map(battle -> toNearbyObject(battle, unitLocation, battleDate(battle)))
					.anyMatch(nearby -> nearby != null && nearby.distanceM() <= MARCHING_INTO_BATTLE_DISTANCE_M);
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Only Sites that exist on the date, have an "Encampment" subtype in any case, and lie within
	 * 1 km count as an encampment.
	 */
	private static boolean hasNearbyEncampment(Coordinate unitLocation, CalendarDate date) {
		if (!isUsable(unitLocation) || date == null) {
			return false;
		}
		try {
			return Directory.getCurrentWorld()
					.objects(Site.TYPE)
					.filter(site -> site.existsOn(date))
					.filter(ContextAssistant::isEncampment)
					.map(site -> toNearbyObject(site, unitLocation, date))
					.anyMatch(nearby -> nearby != null && nearby.distanceM() <= NEARBY_ENCAMPMENT_DISTANCE_M);
		} catch (Exception ex) {
			return false;
		}
	}

	private static boolean isEncampment(RRObject object) {
		return object.subtype() != null
				&& object.subtype().shortName() != null
				&& object.subtype().shortName().equalsIgnoreCase("Encampment");
	}

	/**
	 * A relationship counts as a parent link when the link class on this unit's side carries the
	 * RelationshipLink.Element annotation. The other side is then recorded both as a parent and as
	 * a "part of" detail. Errors skip just this relationship.
	 */
	private static void addMilitaryParentDetail(LinkedHashSet<String> details,
			LinkedHashSet<RRObject> unitAndParents,
			RRObject object,
			Relationship relationship) {
		try {
			if (!relationship.getRelationshipLinkClass(object).isAnnotationPresent(RelationshipLink.Element.class)) {
				return;
			}
			RRObject parent = relationship.getOther(object);
			if (parent != null) {
				unitAndParents.add(parent);
				details.add("part of " + describeObject(parent));
			}
		} catch (Exception ignored) {

		}
	}

	/**
	 * Adds a "flag nation" detail for the Nation side of every Governed relationship of the unit
	 * and each parent on the date; a failing object is skipped.
	 */
	private static void addFlagNationDetails(LinkedHashSet<String> details,
			Collection<RRObject> unitAndParents,
			CalendarDate date) {
		for (RRObject unitOrParent : unitAndParents) {
			try {
				for (Relationship relationship : unitOrParent.stateOn(date)
						.relationships()
						.skipUnresolved(Directory.getCurrentWorld())
						.byType(Governed.class)
						.relationshipList()) {
					RRObject nation = relationship.getObject(Nation.TYPE);
					if (nation != null) {
						details.add("flag nation " + describeObject(nation));
					}
				}
			} catch (Exception ignored) {

			}
		}
	}

	/**
	 * Looks back 183 days through the date inclusive and keeps at most five names. Weariness is
	 * claimed only when more than one distinct name is found, so one battle adds nothing and three
	 * are all listed.
	 */
	private static void addRecentBattleWearinessDetail(LinkedHashSet<String> details,
			Collection<RRObject> unitAndParents,
			CalendarDate date) {
		CalendarDate startDate = date.toFixedDate().getProximateDay((double) -BATTLE_WEARINESS_LOOKBACK_DAYS);
		List<String> recentBattles = findRecentBattleNames(unitAndParents, startDate, date).stream()
				.limit(MAX_RECENT_BATTLES)
				.toList();
		if (recentBattles.size() > 1) {
			details.add("recent battle weariness indicator: involved in multiple battles in the prior six months, including "
					+ String.join(", ", recentBattles));
		}
	}

	/**
	 * Names come from two sources: Battle objects dated in the window that hold any relationship
	 * with the unit or a parent, then Battle events on their timeline states. A name found in both
	 * sources is kept once, in its first position.
	 */
	private static List<String> findRecentBattleNames(Collection<RRObject> unitAndParents, CalendarDate startDate, CalendarDate endDate) {
		LinkedHashSet<String> battleNames = new LinkedHashSet<>();
		try {
			Directory.getCurrentWorld()
					.objects(Battle.TYPE)
					.filter(battle -> battleDateInRange(battle, startDate, endDate))
					.filter(battle -> battleInvolvesAny(battle, unitAndParents, battleDate(battle)))
					.map(battle -> battle.name().getDisplaySpelling())
					.forEach(battleNames::add);
		} catch (Exception ignored) {

		}
		for (RRObject unitOrParent : unitAndParents) {
			addRecentBattleEventNames(battleNames, unitOrParent, startDate, endDate);
		}
		return new ArrayList<>(battleNames);
	}

	/**
	 * The earliest date of real data is preferred, with the earliest timeline date as fallback;
	 * the result may still be null.
	 */
	private static CalendarDate battleDate(RRObject battle) {
		CalendarDate date = battle.timeline().getEarliestDateOfRealData();
		if (date == null) {
			date = battle.timeline().getEarliestDate();
		}
		return date;
	}

	private static boolean battleDateInRange(RRObject battle, CalendarDate startDate, CalendarDate endDate) {
		CalendarDate date = battleDate(battle);
		return date != null && isWithinInclusive(date, startDate, endDate);
	}

	/**
	 * Checks the battle's relationships on its own date against the unit and each parent; the
	 * first match returns true and errors count as no involvement.
	 */
	private static boolean battleInvolvesAny(RRObject battle, Collection<RRObject> unitAndParents, CalendarDate battleDate) {
		if (battleDate == null) {
			return false;
		}
		try {
			RelationshipStream relationships = battle.stateOn(battleDate)
					.relationships()
					.skipUnresolved(Directory.getCurrentWorld());
			for (RRObject unitOrParent : unitAndParents) {
				if (relationships.byObject(unitOrParent).hasRelationship()) {
					return true;
				}
			}
		} catch (Exception ignored) {

		}
		return false;
	}

	/**
	 * Walks every state on the object's timeline and keeps only those dated inside the window. The
	 * event class is written out in full because the simple name Battle already refers to the
	 * object type.
	 */
	private static void addRecentBattleEventNames(LinkedHashSet<String> battleNames, RRObject object, CalendarDate startDate, CalendarDate endDate) {
		try {
			for (State state : object.timeline().navigator()) {
				if (!isWithinInclusive(state.date(), startDate, endDate)) {
					continue;
				}
				state.events().stream()
						.filter(event -> event instanceof org.cymetix.model.organization.military.event.Battle)
						.filter(event -> event.getName() != null)
						.map(event -> event.getName().getDisplaySpelling())
						.forEach(battleNames::add);
			}
		} catch (Exception ignored) {

		}
	}

	/**
	 * For each unit or parent, over the same 183-day window, adds a casualty-data note and,
	 * separately, a strength-decline note.
	 */
	private static void addStrengthAndCasualtyDetails(LinkedHashSet<String> details, Collection<RRObject> unitAndParents, CalendarDate date) {
		CalendarDate startDate = date.toFixedDate().getProximateDay((double) -BATTLE_WEARINESS_LOOKBACK_DAYS);
		for (RRObject unitOrParent : unitAndParents) {
			if (hasCasualtyFactoid(unitOrParent, startDate, date)) {
				details.add("casualty data is present for " + unitOrParent.name().getDisplaySpelling()
						+ " in the prior six months");
			}
			addStrengthDeclineDetail(details, unitOrParent, startDate, date);
		}
	}

	/**
	 * Any UnitsData factoid in the window whose lowercased content contains "casualt" matches,
	 * which covers both "casualty" and "casualties".
	 */
	private static boolean hasCasualtyFactoid(RRObject object, CalendarDate startDate, CalendarDate endDate) {
		try {
			for (State state : object.timeline().navigator()) {
				if (!isWithinInclusive(state.date(), startDate, endDate)) {
					continue;
				}
				UnitsData unitsData = state.relationship(UnitsData.class);
				if (unitsData != null && unitsData.factoids().stream()
						.anyMatch(factoid -> factoid.content != null && factoid.content.toLowerCase().contains("casualt"))) {
					return true;
				}
			}
		} catch (Exception ignored) {

		}
		return false;
	}

	/**
	 * Compares the unit count at the window start with the count at its end. For example, 1200
	 * then 950 reports "from 1200 to 950", while a zero start, no change or a rise reports
	 * nothing.
	 */
	private static void addStrengthDeclineDetail(LinkedHashSet<String> details, RRObject object, CalendarDate startDate, CalendarDate endDate) {
		try {
			UnitsData startUnits = object.stateOn(startDate).relationship(UnitsData.class);
			UnitsData endUnits = object.stateOn(endDate).relationship(UnitsData.class);
			if (startUnits == null || endUnits == null) {
				return;
			}
			long startStrength = startUnits.getCountOfObjects();
			long endStrength = endUnits.getCountOfObjects();
			if (startStrength > 0L && endStrength >= 0L && endStrength < startStrength) {
				details.add("strength declined for " + object.name().getDisplaySpelling()
						+ " from " + startStrength + " to " + endStrength
						+ " in the prior six months");
			}
		} catch (Exception ignored) {

		}
	}

	/**
	 * Both ends are inclusive; a null date is never within the range.
	 */
	private static boolean isWithinInclusive(CalendarDate date, CalendarDate startDate, CalendarDate endDate) {
		return date != null
				&& (date.equals(startDate) || date.after(startDate))
				&& (date.equals(endDate) || date.before(endDate));
	}

	/**
	 * Produces "Name (Type / Subtype)", or "Name (Type)" when the subtype name is blank, or just
	 * the name when there is no type.
	 */
	private static String describeObject(RRObject object) {
		StringBuilder description = new StringBuilder(object.name().getDisplaySpelling());
		if (object.type() != null) {
			description.append(" (").append(object.type().shortName());
			if (object.subtype() != null && object.subtype().shortName() != null && !object.subtype().shortName().isBlank()) {
				description.append(" / ").append(object.subtype().shortName());
			}
			description.append(")");
		}
		return description.toString();
	}

	/**
	 * A usable coordinate is written in factoid format, followed by its province, nation and
	 * nearby cities; otherwise the text says "unknown".
	 */
	private static void appendLocation(StringBuilder context, State state, CalendarDate date) {
		Coordinate location = safeCoordinate(state);
		if (isUsable(location)) {
			context.append(" Location: ").append(location.toFactoidFormat().trim()).append(".");
			appendPoliticalLocation(context, location, date, "Current location");
			appendNearbyCities(context, location, date);
		} else {
			context.append(" Location: unknown.");
		}
	}

	/**
	 * Province is listed before nation. The label tells current location apart from birth
	 * location, and nothing is written when neither is found.
	 */
	private static void appendPoliticalLocation(StringBuilder context, Coordinate location, CalendarDate date, String label) {
		List<String> places = new ArrayList<>();
		findContainingObject(location, date, Province.TYPE)
				.ifPresent(province -> places.add("province " + province.name().getDisplaySpelling()));
		findContainingObject(location, date, Nation.TYPE)
				.ifPresent(nation -> places.add("nation " + nation.name().getDisplaySpelling()));
		if (!places.isEmpty()) {
			context.append(" ").append(label).append(": ").append(String.join(", ", places)).append(".");
		}
	}

	/**
	 * Among territories of the type that exist on the date and contain the point, the one with the
	 * smallest area wins. For example, containing provinces of area 500 and 20 give the area-20
	 * one. Any error gives empty.
	 */
	private static Optional<RRObject> findContainingObject(Coordinate location, CalendarDate date, RRObjectType type) {
		try {
			return Directory.getCurrentWorld()
					.objects(type)
					.filter(object -> object.existsOn(date))
					.map(object -> toContainingObject(object, location, date))
					.flatMap(Optional::stream)
					.sorted(Comparator.comparingDouble(ContainingObject::areaKm2))
					.map(ContainingObject::object)
					.findFirst();
		} catch (Exception ex) {
			return Optional.empty();
		}
	}

	/**
	 * Objects with no TerritoryData, whose territory misses the point, or that throw are left out.
	 */
	private static Optional<ContainingObject> toContainingObject(RRObject object, Coordinate location, CalendarDate date) {
		try {
			TerritoryData territory = object.stateOn(date).location(TerritoryData.class);
			if (territory == null || !territory.contains(location)) {
				return Optional.empty();
			}
			return Optional.of(new ContainingObject(object, territory.area()));
		} catch (Exception ex) {
			return Optional.empty();
		}
	}

	/**
	 * Lists up to three nearest cities with distance in km to one decimal; for example, 1830 m is
	 * shown as "1.8 km away".
	 */
	private static void appendNearbyCities(StringBuilder context, Coordinate location, CalendarDate date) {
		List<NearbyObject> nearbyCities = findNearbyCities(location, date);
		if (nearbyCities.isEmpty()) {
			return;
		}
		List<String> cityTexts = nearbyCities.stream()
				.limit(MAX_CITY_SUMMARIES)
				.map(nearby -> "%s (%.1f km away)".formatted(
						nearby.object().name().getDisplaySpelling(),
						nearby.distanceM() / 1000.0d))
				.toList();
		context.append(" Nearby cities within 2 km: ")
				.append(String.join("; ", cityTexts))
				.append(".");
	}

	/**
	 * Cities that exist on the date and lie within 2 km, nearest first; any error gives an empty
	 * list.
	 */
	private static List<NearbyObject> findNearbyCities(Coordinate location, CalendarDate date) {
		try {
			return Directory.getCurrentWorld()
					.objects(City.TYPE)
					.filter(city -> city.existsOn(date))
					.map(city -> toNearbyObject(city, location, date))
					.filter(nearby -> nearby != null && nearby.distanceM() <= NEARBY_CITY_DISTANCE_M)
					.sorted(Comparator.comparingDouble(NearbyObject::distanceM))
					.toList();
		} catch (Exception ex) {
			return List.of();
		}
	}

	/**
	 * Only for persons. The state holding the first Birth event supplies both the place and the
	 * date used for political and city context.
	 */
	private static void appendBirthLocation(StringBuilder context, RRObject object) {
		if (object.type() != Person.TYPE) {
			return;
		}
		findBirthState(object).ifPresent(birthState -> {
			Coordinate birthLocation = safeCoordinate(birthState);
			if (!isUsable(birthLocation)) {
				// This return only leaves the lambda, so an unusable birth coordinate just skips
				// the birth sentence.
				return;
			}
			context.append(" Known birth location: ").append(birthLocation.toFactoidFormat().trim())
					.append(" on ").append(birthState.date()).append(".");
			appendPoliticalLocation(context, birthLocation, birthState.date(), "Birth location context");
			appendNearbyCities(context, birthLocation, birthState.date());
		});
	}

	/**
	 * Returns the first state, in navigator order, whose events include any Birth instance; errors
	 * are ignored and give empty.
	 */
	private static Optional<State> findBirthState(RRObject object) {
		try {
			for (State state : object.timeline().navigator()) {
				if (state.events().stream().anyMatch(event -> event instanceof Birth)) {
					return Optional.of(state);
				}
			}
		} catch (Exception ignored) {

		}
		return Optional.empty();
	}

	/**
	 * Lists every event in the state on the date. Termination events are tagged as life-ending,
	 * and event classes whose lowercased simple name contains "ill" are tagged as health events.
	 */
	private static void appendDirectEvents(StringBuilder context, RRObject object, State state) {
		List<RREvent> events = state.events();
		if (events.isEmpty()) {
			return;
		}
		List<String> eventTexts = new ArrayList<>();
		for (RREvent event : events) {
			String description = event.toDisplay();
			if (event instanceof RREvent.Termination) {
				description = description + " (life-ending event)";
			} else if (event.getClass().getSimpleName().toLowerCase().contains("ill")) {
				description = description + " (health event)";
			}
			// Adds the event's other party when one exists; a failed lookup leaves the description
			// without it.
			try {
				RRObject other = event.getOtherObject(object);
				if (other != null) {
					description = description + " with " + other.name().getDisplaySpelling();
				}
			} catch (Exception ignored) {

			}
			eventTexts.add(description);
		}
		context.append(" Same-day events involving this person: ").append(String.join("; ", eventTexts)).append(".");
	}

	/**
	 * Describes at most two generic events within 1 km, each as either directly tied or merely
	 * near, and then appends Wikipedia summaries for those same events.
	 */
	private static void appendNearbyGenericEventContext(StringBuilder context, RRObject object, State state, CalendarDate date) {
		Coordinate location = safeCoordinate(state);
		if (!isUsable(location)) {
			return;
		}
		List<NearbyObject> nearbyEvents = findNearbyGenericEvents(location, date);
		if (nearbyEvents.isEmpty()) {
			return;
		}
		context.append(" Nearby historical events: ");
		List<String> eventTexts = new ArrayList<>();
		for (NearbyObject nearby : nearbyEvents.stream().limit(MAX_EVENT_SUMMARIES).toList()) {
			String relationship = hasDirectEventWith(object, nearby.object(), date)
					? "participating in or directly tied to"
					: "near";
			eventTexts.add("%s was %s %s (%.1f km away)".formatted(
					object.name().getDisplaySpelling(),
					relationship,
					nearby.object().name().getDisplaySpelling(),
					nearby.distanceM() / 1000.0d));
		}
		context.append(String.join("; ", eventTexts)).append(".");
		nearbyEvents.stream()
				.limit(MAX_EVENT_SUMMARIES)
				.forEach(nearby -> appendWikipediaSummary(context, "Event Wikipedia summary for " + nearby.object().name().getDisplaySpelling(), nearby.object()));
	}

	/**
	 * GenericEvent objects that exist on the date and lie within 1 km, nearest first; any error
	 * gives an empty list.
	 */
	private static List<NearbyObject> findNearbyGenericEvents(Coordinate location, CalendarDate date) {
		try {
			return Directory.getCurrentWorld()
					.objects(GenericEvent.TYPE)
					.filter(event -> event.existsOn(date))
					.map(event -> toNearbyObject(event, location, date))
					.filter(nearby -> nearby != null && nearby.distanceM() <= NEARBY_GENERIC_EVENT_DISTANCE_M)
					.sorted(Comparator.comparingDouble(NearbyObject::distanceM))
					.toList();
		} catch (Exception ex) {
			return List.of();
		}
	}

	/**
	 * Mirrors the generic-event section but for Battle objects within 15 km, again capped at two,
	 * with their Wikipedia summaries.
	 */
	private static void appendNearbyBattleContext(StringBuilder context, RRObject object, State state, CalendarDate date) {
		Coordinate location = safeCoordinate(state);
		if (!isUsable(location)) {
			return;
		}
		List<NearbyObject> nearbyBattles = findNearbyBattles(location, date);
		if (nearbyBattles.isEmpty()) {
			return;
		}

		context.append(" Nearby battles/events: ");
		List<String> battleTexts = new ArrayList<>();
		for (NearbyObject nearby : nearbyBattles.stream().limit(MAX_EVENT_SUMMARIES).toList()) {
			String relationship = hasDirectEventWith(object, nearby.object(), date)
					? "participating in or directly tied to"
					: "near";
			battleTexts.add("%s was %s %s (%.1f km away)".formatted(
					object.name().getDisplaySpelling(),
					relationship,
					nearby.object().name().getDisplaySpelling(),
					nearby.distanceM() / 1000.0d));
		}
		context.append(String.join("; ", battleTexts)).append(".");

		nearbyBattles.stream()
				.limit(MAX_EVENT_SUMMARIES)
				.forEach(nearby -> appendWikipediaSummary(context, "Event Wikipedia summary for " + nearby.object().name().getDisplaySpelling(), nearby.object()));
	}

	/**
	 * Battles that exist on the date and lie within 15 km, nearest first; any error gives an empty
	 * list.
	 */
	private static List<NearbyObject> findNearbyBattles(Coordinate location, CalendarDate date) {
		try {
			return Directory.getCurrentWorld()
					.objects(Battle.TYPE)
					.filter(battle -> battle.existsOn(date))
					.map(battle -> toNearbyObject(battle, location, date))
					.filter(nearby -> nearby != null && nearby.distanceM() <= NEARBY_EVENT_DISTANCE_M)
					.sorted(Comparator.comparingDouble(NearbyObject::distanceM))
					.toList();
		} catch (Exception ex) {
			return List.of();
		}
	}

	/**
	 * Returns null rather than an Optional when the object has no usable location or an error
	 * occurs, so every caller filters out nulls.
	 */
	private static NearbyObject toNearbyObject(RRObject object, Coordinate referenceLocation, CalendarDate date) {
		try {
			Coordinate objectLocation = object.stateOn(date).coordinate();
			if (!isUsable(objectLocation)) {
				return null;
			}
			return new NearbyObject(object, Projection.Equirectangular.getDistanceInM(referenceLocation, objectLocation));
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Checks both states, because a shared event may be recorded on only one side; a null argument
	 * or any error gives false.
	 */
	private static boolean hasDirectEventWith(RRObject object, RRObject other, CalendarDate date) {
		if (object == null || other == null) {
			return false;
		}
		try {
			boolean objectHasEvent = object.stateOn(date).events().stream()
					.anyMatch(event -> event.hasObject(other));
			if (objectHasEvent) {
				return true;
			}
			return other.stateOn(date).events().stream()
					.anyMatch(event -> event.hasObject(object));
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Writes one labelled sentence, or nothing when no summary is available.
	 */
	private static void appendWikipediaSummary(StringBuilder context, String label, RRObject object) {
		String summary = wikipediaSummary(object);
		if (summary == null || summary.isBlank()) {
			return;
		}
		context.append(" ").append(label).append(": ").append(summary).append(".");
	}

	/**
	 * Collapses all whitespace runs into single spaces. Over 500 characters, the first 500 are
	 * kept, trimmed and followed by "...", so an 800-character summary ends near 503. Any error
	 * gives null.
	 */
	private static String wikipediaSummary(RRObject object) {
		try {
			String summary = new WikiSynopsis(object).summary;
			if (summary == null || summary.isBlank()) {
				return null;
			}
			summary = summary.replaceAll("\\s+", " ").trim();
			if (summary.length() > MAX_SUMMARY_LENGTH) {
				summary = summary.substring(0, MAX_SUMMARY_LENGTH).trim() + "...";
			}
			return summary;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Builds an English Wikipedia article URL from the object's Wikipedia catalog name, falling
	 * back to its reference spelling. Spaces become underscores before UTF-8 form encoding, so
	 * "Battle of X" becomes "Battle_of_X" and "A/B" becomes "A%2FB".
	 */
	private static Optional<URL> wikipediaURL(RRObject object) {
		try {
			if (object == null || object.name() == null || object.name().getReferenceSpelling() == null) {
				return Optional.empty();
			}
			Citation wikipedia = Citation.lookup("Wikipedia");
			String wikiName = wikipedia == null
					? object.name().getReferenceSpelling()
					: object.name().byCatalog(wikipedia).orElse(object.name().getReferenceSpelling());
			if (wikiName == null || wikiName.isBlank()) {
				return Optional.empty();
			}
			wikiName = wikiName.replace(" ", "_");
			String encoded = URLEncoder.encode(wikiName, StandardCharsets.UTF_8).replace("+", "_");
			return Optional.of(new URL("https://en.wikipedia.org/wiki/" + encoded));
		} catch (MalformedURLException ex) {
			return Optional.empty();
		}
	}

	/**
	 * Any exception from reading the coordinate maps to Coordinate.NOWHERE, which isUsable
	 * rejects.
	 */
	private static Coordinate safeCoordinate(State state) {
		try {
			return state.coordinate();
		} catch (Exception ex) {
			return Coordinate.NOWHERE;
		}
	}

	/**
	 * A usable coordinate is non-null, is not the NOWHERE instance, and has finite latitude and
	 * longitude.
	 */
	private static boolean isUsable(Coordinate coordinate) {
		return coordinate != null
				&& coordinate != Coordinate.NOWHERE
				&& Double.isFinite(coordinate.latitude)
				&& Double.isFinite(coordinate.longitude);
	}

	/**
	 * Pairs an object with its distance in metres from the reference point; the distance is the
	 * sort key and the threshold value.
	 */
	private record NearbyObject(RRObject object, double distanceM) {

	}

	/**
	 * Pairs an object with the area of its TerritoryData, which is used only to choose the
	 * smallest containing territory.
	 */
	private record ContainingObject(RRObject object, double areaKm2) {

	}
}
