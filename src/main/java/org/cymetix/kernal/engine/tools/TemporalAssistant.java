/*
 * Suggests timeline corrections for world objects by comparing them with other objects and with
 * factoids. Three public searches scan a candidate list, or every object in the current world when
 * the list is null. The first finds present-day versions of a proposed map feature. The second
 * finds objects whose high-fidelity states overlap a proposed location. The third finds bounding
 * roads and overlapping buildings whose change dates may alter a block's polygon. A fourth search
 * reports historical factoids dated after a timeline that ends with a termination. Geometry tests
 * either use raw longitude and latitude or project points into a local metre plane around an
 * origin, and then use JTS for union, intersection and distance. Timeline states are copied under
 * the timeline's lock before they are walked, and runtime failures in geometry work count as "no
 * match".
 */
package org.cymetix.kernal.engine.tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.Set;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.operation.union.UnaryUnionOp;
import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Fidelity;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.Projection;
import org.cymetix.api.data.Region;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.State;
import org.cymetix.api.world.FactoidDatabase;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.util.RetrievalKey;
import org.cymetix.model.demography.ethnicity.CulturalGroup;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.relationship.LocationData;
import org.cymetix.model.world.location.relationship.Movement;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryData;
import org.cymetix.model.world.planet.Bay;
import org.cymetix.model.world.planet.Beach;
import org.cymetix.model.world.planet.Farmland;
import org.cymetix.model.world.planet.Lake;
import org.cymetix.model.world.planet.Shallows;
import org.cymetix.model.world.planet.Waterfall;
import org.cymetix.model.world.route.Canal;
import org.cymetix.model.world.route.RailLine;
import org.cymetix.model.world.route.River;
import org.cymetix.model.world.route.Road;
import org.cymetix.model.world.route.Stream;
import org.cymetix.model.world.route.UrbanArea;
import org.cymetix.model.world.route.relationship.Route;
import org.cymetix.model.world.route.relationship.RouteData;
import org.cymetix.model.world.structure.BlockOfBuildings;
import org.cymetix.model.world.structure.Building;
import org.cymetix.model.world.structure.relationship.Structure;

/**
 * Holds only static helpers and the suggestion records they return; every search returns a new
 * list, and returns an empty list rather than null when required input is missing.
 */
public class TemporalAssistant {
    /**
     * Share of the smaller footprint's area that two structure polygons must cover together to
     * count as overlapping; 30 m² shared between footprints of 100 m² and 200 m² gives 30 / 100 =
     * 0.3, which passes.
     */
    private static final double MINIMUM_STRUCTURE_FOOTPRINT_OVERLAP = 0.25;
    /**
     * Two structures located by points count as overlapping when their centres are this many
     * metres apart or closer.
     */
    private static final double MAXIMUM_POINT_STRUCTURE_OVERLAP_IN_METERS = 20.0;
    /**
     * Slack added to half a road's width when deciding whether the road runs along a block's
     * boundary; a road of the default 8 m width qualifies within 4 + 25 = 29 m of the boundary
     * ring.
     */
    private static final double BLOCK_BOUNDARY_ROAD_TOLERANCE_IN_METERS = 25.0;
    /**
     * Width used when a road's state has no width relationship, or its width is not finite or not
     * positive.
     */
    private static final double ROAD_DEFAULT_WIDTH_IN_METERS = 8.0;

    /**
     * Tells on which side of the reference or proposed date a found date lies.
     */
    public enum RelativeDate {
        PAST,
        FUTURE
    }

    /**
     * An existing object of the same type that is absent on the proposed date, exists now, and has
     * current bounds that intersect the proposed bounds; this class always sets existingObjectDate
     * to CalendarDate.NOW.
     */
    public record PresentDayVersionSuggestion(RRObject existingObject,
                                              CalendarDate existingObjectDate,
                                              boolean nameOrCatalogMatches,
                                              CoordinateBounds proposedBounds,
                                              CoordinateBounds existingBounds) {
    }

    /**
     * A candidate state that overlaps the proposed location. For a PAST overlap only
     * suggestedStartDate is filled, one proximate day after the overlap. For a FUTURE overlap only
     * suggestedEndDate is filled, one proximate day before it.
     */
    public record GeographicOverlapSuggestion(RRObject overlappingObject,
                                              CalendarDate overlapDate,
                                              RelativeDate relativeDate,
                                              CalendarDate suggestedStartDate,
                                              CalendarDate suggestedEndDate,
                                              CoordinateBounds proposedBounds,
                                              CoordinateBounds overlappingBounds) {
    }

    /**
     * AFTER_TIMELINE_END collects factoids dated strictly after the timeline end.
     * SAME_DAY_MIDNIGHT_END collects factoids on the end's calendar day when the end time is
     * exactly 00:00.
     */
    public enum TimelineEndFactoidSuggestionType {
        AFTER_TIMELINE_END,
        SAME_DAY_MIDNIGHT_END
    }

    /**
     * One group of factoids of a single kind, found against a terminated timeline's end date.
     */
    public record TimelineEndFactoidSuggestion(TimelineEndFactoidSuggestionType type,
                                               CalendarDate timelineEndDate,
                                               List<Factoid> factoids) {
        public TimelineEndFactoidSuggestion {
            // Copies into an unmodifiable list, so later changes to the caller's list do not show
            // here; List.copyOf throws on a null list or a null element.
            factoids = List.copyOf(factoids);
        }
    }

    /**
     * Why a block polygon may need a new version on the change date.
     */
    public enum BlockPolygonChangeReason {
        BOUNDING_ROAD_CHANGE,
        BUILDING_CONSTRUCTION
    }

    /**
     * One date on which a road or building near a block changed, placed before or after the
     * reference date.
     */
    public record BlockPolygonChangeSuggestion(RRObject relatedObject,
                                               CalendarDate changeDate,
                                               RelativeDate relativeDate,
                                               BlockPolygonChangeReason reason) {
    }

    /**
     * Loads every factoid stored under the object's name from the current world's factoid
     * database, then applies the two-argument overload; database failures propagate to the caller.
     */
    public static List<TimelineEndFactoidSuggestion> findFactoidsAfterTimelineEnd(RRObject object) throws FactoidDatabase.FactoidDatabaseException {
        if (object == null) {
            return List.of();
        }

        return findFactoidsAfterTimelineEnd(object, Directory.getCurrentWorld().factoidDatabase().getByObject(object.name()));
    }

    /**
     * Reports factoids that describe the object after its timeline has ended by a termination.
     * Nothing is reported when the latest date is missing or estimated, or when no high-fidelity
     * state dated exactly on that end carries an RREvent.Termination.
     */
    public static List<TimelineEndFactoidSuggestion> findFactoidsAfterTimelineEnd(RRObject object, Iterable<Factoid> factoids) {
        if (object == null || factoids == null) {
            return List.of();
        }

        CalendarDate timelineEndDate = object.timeline().getLatestDate();
        if (timelineEndDate == null || object.timeline().isLatestDateEstimated()) {
            return List.of();
        }

        // Collects the termination events on the end date so that factoids cited by them can be
        // left out; a factoid recording the end itself is not evidence that the object lived on.
        List<RREvent> terminatingEvents = new ArrayList<>();
        for (State state : snapshotHighFidelityStates(object)) {
            if (!timelineEndDate.equals(state.date())) {
                continue;
            }

            // Walks a copy of the state's events, so the loop does not depend on the live
            // collection staying unchanged.
            for (RREvent event : List.copyOf(state.events())) {
                if (event instanceof RREvent.Termination) {
                    terminatingEvents.add(event);
                }
            }
        }
        if (terminatingEvents.isEmpty()) {
            return List.of();
        }

        // A midnight end is read as a date without a time of day, so factoids on that same day are
        // reported apart from the later ones. With an end at 14:30 instead, a same-day factoid at
        // 18:00 goes to the later list and one at 09:00 goes to neither.
        boolean timelineEndsAtMidnight = timelineEndDate.get(Calendar.HOUR_OF_DAY) == 0 && timelineEndDate.get(Calendar.MINUTE) == 0;
        List<Factoid> laterFactoids = new ArrayList<>();
        List<Factoid> sameDayFactoids = new ArrayList<>();
        for (Factoid factoid : factoids) {
            // Skips factoids that belong to another object, are voided, metadata or absence
            // statements, and factoids that are the evidence for the termination itself.
            if (!isHistoricalFactoidForObject(factoid, object) || isSourceOfTermination(factoid, terminatingEvents)) {
                continue;
            }
            // The same-day test runs first, so with a midnight end a factoid later that day lands
            // only in the same-day group and never in both groups.
            if (timelineEndsAtMidnight && isSameCalendarDay(factoid.date, timelineEndDate)) {
                sameDayFactoids.add(factoid);
            } else if (factoid.date.after(timelineEndDate)) {
                laterFactoids.add(factoid);
            }
        }

        // Both groups are sorted by Factoid.DATE_COMPARATOR, so the earliest conflicting evidence
        // comes first.
        laterFactoids.sort(Factoid.DATE_COMPARATOR);
        sameDayFactoids.sort(Factoid.DATE_COMPARATOR);

        // At most two suggestions are returned, and the same-day one comes before the after-end
        // one when both exist.
        List<TimelineEndFactoidSuggestion> suggestions = new ArrayList<>(2);
        if (!sameDayFactoids.isEmpty()) {
            suggestions.add(new TimelineEndFactoidSuggestion(TimelineEndFactoidSuggestionType.SAME_DAY_MIDNIGHT_END, timelineEndDate, sameDayFactoids));
        }
        if (!laterFactoids.isEmpty()) {
            suggestions.add(new TimelineEndFactoidSuggestion(TimelineEndFactoidSuggestionType.AFTER_TIMELINE_END, timelineEndDate, laterFactoids));
        }
        return suggestions;
    }

    /**
     * Accepts factoids that are not voided and not metadata, have a date and content, and name
     * this object. Factoids whose trimmed content is "does not exist", in any letter case, are
     * refused because they state absence rather than presence.
     */
    private static boolean isHistoricalFactoidForObject(Factoid factoid, RRObject object) {
        return factoid != null
            && factoid.object != null
            && factoid.object.equals(object.name())
            && factoid.date != null
            && factoid.content != null
            && !factoid.isVoided
            && !factoid.isMetaData()
            && !factoid.content.trim().equalsIgnoreCase("does not exist");
    }

    /**
     * Builds the factoid's retrieval key and checks whether any termination event cites a factoid
     * under that key.
     */
    private static boolean isSourceOfTermination(Factoid factoid, List<RREvent> terminatingEvents) {
        RetrievalKey factoidKey = new RetrievalKey(factoid);
        return terminatingEvents.stream().anyMatch(event -> event.hasFactoid(factoidKey));
    }

    /**
     * Compares the first date against the second's year, month and day only, so the time of day is
     * ignored.
     */
    private static boolean isSameCalendarDay(CalendarDate first, CalendarDate second) {
        return first.equals(second.year(), second.month(), second.day());
    }

    /**
     * Finds roads that bound a block on the reference date, and buildings that overlap it, whose
     * known change dates fall inside the block's effective timeline; each such date is when the
     * block polygon may have changed. The block must be a block-of-buildings object with a
     * territory location, and a reference date is required; otherwise the list is empty.
     */
    public static List<BlockPolygonChangeSuggestion> findBlockPolygonChanges(RRObject block,
                                                                            Location blockLocation,
                                                                            CalendarDate referenceDate,
                                                                            Iterable<RRObject> candidates) {
        if (block == null || block.type() != BlockOfBuildings.TYPE || !(blockLocation instanceof TerritoryData blockTerritory) || referenceDate == null) {
            return List.of();
        }

        // The block centre is the origin of the metre plane used for every geometry below, so the
        // block, its roads and its buildings are measured in one frame.
        Coordinate origin = blockTerritory.getCenter();
        if (origin == null || origin == Coordinate.NOWHERE) {
            return List.of();
        }

        // An empty or invalid block footprint ends the search, because distance and intersection
        // results on it would not be reliable.
        Geometry blockFootprint = structureGeometryInMeters(blockTerritory, origin);
        if (blockFootprint == null || blockFootprint.isEmpty() || !blockFootprint.isValid()) {
            return List.of();
        }

        // A null candidate list means scanning every object in the current world through its
        // object stream's iterator.
        Iterable<RRObject> objectsToCheck = candidates != null ? candidates : Directory.getCurrentWorld().objects()::iterator;
        List<BlockPolygonChangeSuggestion> suggestions = new ArrayList<>();
        for (RRObject candidate : objectsToCheck) {
            if (candidate == null || candidate == block) {
                continue;
            }

            // A road must bound the block on the reference date. Each of its explicit change dates
            // can then become a suggestion, so one road may give several.
            if (candidate.type() == Road.TYPE && isBoundingRoad(candidate, referenceDate, blockFootprint, origin)) {
                for (CalendarDate changeDate : roadChangeDates(candidate)) {
                    if (isRelevantChangeDate(block, referenceDate, changeDate)) {
                        suggestions.add(new BlockPolygonChangeSuggestion(
                            candidate,
                            changeDate,
                            relativeTo(changeDate, referenceDate),
                            BlockPolygonChangeReason.BOUNDING_ROAD_CHANGE));
                    }
                }
            } else if (candidate.type() == Building.TYPE) {
                // A building contributes only its best-known construction date, and its overlap is
                // tested with its state on that date; a null date fails the relevance check.
                CalendarDate constructionDate = bestKnownConstructionDate(candidate);
                if (isRelevantChangeDate(block, referenceDate, constructionDate) && buildingOverlapsBlock(candidate, constructionDate, blockFootprint, origin)) {
                    suggestions.add(new BlockPolygonChangeSuggestion(
                        candidate,
                        constructionDate,
                        relativeTo(constructionDate, referenceDate),
                        BlockPolygonChangeReason.BUILDING_CONSTRUCTION));
                }
            }
        }

        // Sorts by distance in whole years from the reference year, then by date, then by
        // reference spelling. With a reference year of 1900, changes in 1895 and 1905 tie at 5
        // years, and the date comparison breaks the tie.
        suggestions.sort((first, second) -> {
            int comparison = Integer.compare(
                Math.abs(first.changeDate().year() - referenceDate.year()),
                Math.abs(second.changeDate().year() - referenceDate.year()));
            if (comparison == 0) {
                comparison = first.changeDate().compareTo(second.changeDate());
            }
            if (comparison == 0) {
                comparison = first.relatedObject().name().getReferenceSpelling().compareTo(
                    second.relatedObject().name().getReferenceSpelling());
            }
            return comparison;
        });
        return suggestions;
    }

    /**
     * True when the road exists on the reference date and its centre line on that date lies within
     * half its width plus the tolerance of the block's boundary ring. The ring is used rather than
     * the area, so a road crossing deep inside the block does not count.
     */
    private static boolean isBoundingRoad(RRObject road,
                                          CalendarDate referenceDate,
                                          Geometry blockFootprint,
                                          Coordinate origin) {
        if (!road.existsOn(referenceDate)) {
            return false;
        }

        try {
            State state = road.stateOn(referenceDate);
            RouteData routeData = state.location(RouteData.class);
            // JTS needs at least two coordinates to build a line string.
            if (routeData == null || routeData.route() == null || routeData.route().getNumberOfCoordinates() < 2) {
                return false;
            }

            LineString centerLine = routeInMeters(routeData.route(), origin);
            // Takes the width from the state's width relationship when it is finite and positive,
            // and falls back to the default width otherwise.
            double width = state.relationshipWhich(Appearance.HasWidthData.class)
                .map(Appearance.HasWidthData::width)
                .filter(value -> Double.isFinite(value) && value > 0)
                .orElse(ROAD_DEFAULT_WIDTH_IN_METERS);
            return centerLine != null && blockFootprint.getBoundary().distance(centerLine) <= (width / 2.0) + BLOCK_BOUNDARY_ROAD_TOLERANCE_IN_METERS;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Collects dates on which the road's geometry may have changed: the timeline's start and end
     * when they are not estimated, plus every high-fidelity state whose route or width is not
     * fully interpolated. The LinkedHashSet drops duplicates but keeps insertion order, so a state
     * dated on the timeline's start is listed once.
     */
    private static Set<CalendarDate> roadChangeDates(RRObject road) {
        Set<CalendarDate> dates = new LinkedHashSet<>();
        CalendarDate earliestDate = road.timeline().getEarliestDate();
        if (earliestDate != null && !road.timeline().isEarliestDateEstimated()) {
            dates.add(earliestDate);
        }
        CalendarDate latestDate = road.timeline().getLatestDate();
        if (latestDate != null && !road.timeline().isLatestDateEstimated()) {
            dates.add(latestDate);
        }

        for (State state : snapshotHighFidelityStates(road)) {
            RouteData routeData = state.location(RouteData.class);
            boolean explicitRoute = routeData != null && routeData.fidelity() != Fidelity.FULLY_INTERPOLATED;
            boolean explicitWidth = state.relationshipWhich(Appearance.HasWidthData.class)
                .map(width -> width.fidelity() != Fidelity.FULLY_INTERPOLATED)
                .orElse(false);
            if (explicitRoute || explicitWidth) {
                dates.add(state.date());
            }
        }

        return dates;
    }

    /**
     * Uses the timeline start when it is not estimated, and otherwise the earliest date backed by
     * real data, which may be null.
     */
    private static CalendarDate bestKnownConstructionDate(RRObject building) {
        CalendarDate earliestDate = building.timeline().getEarliestDate();
        if (earliestDate != null && !building.timeline().isEarliestDateEstimated()) {
            return earliestDate;
        }
        return building.timeline().getEarliestDateOfRealData();
    }

    /**
     * Tests whether the building, as located on its construction date, touches the block footprint
     * at all; no share of area is required. Both shapes are in the block's metre plane.
     */
    private static boolean buildingOverlapsBlock(RRObject building,
                                                 CalendarDate constructionDate,
                                                 Geometry blockFootprint,
                                                 Coordinate origin) {
        try {
            if (constructionDate == null || !building.existsOn(constructionDate)) {
                return false;
            }

            // The state's location may be something other than a Location, and the pattern test
            // rejects those cases.
            Object location = building.stateOn(constructionDate).location();
            if (!(location instanceof Location buildingLocation)) {
                return false;
            }

            Geometry buildingGeometry = structureGeometryInMeters(buildingLocation, origin);
            return buildingGeometry != null && buildingGeometry.isValid() && blockFootprint.intersects(buildingGeometry);
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * A change date counts when it is known, differs from the reference date, and lies inside the
     * block's effective timeline, so changes before the block existed or after it ended are
     * dropped.
     */
    private static boolean isRelevantChangeDate(RRObject block,
                                                CalendarDate referenceDate,
                                                CalendarDate changeDate) {
        return changeDate != null
            && !changeDate.equals(referenceDate)
            && existsWithinEffectiveTimeline(block, changeDate);
    }

    /**
     * A date equal to the reference date would come out as FUTURE, but the callers exclude such
     * dates beforehand.
     */
    private static RelativeDate relativeTo(CalendarDate changeDate, CalendarDate referenceDate) {
        return changeDate.before(referenceDate) ? RelativeDate.PAST : RelativeDate.FUTURE;
    }

    /**
     * Overload for a proposal that is not yet an object: no candidate is excluded as the proposal
     * itself, and no check of the proposal's own timeline applies.
     */
    public static List<PresentDayVersionSuggestion> findPossiblePresentDayVersions(Name proposedName,
                                                                                    RRObjectType proposedType,
                                                                                    Location proposedLocation,
                                                                                    CalendarDate proposedDate,
                                                                                    Iterable<RRObject> candidates) {
        return findPossiblePresentDayVersions(proposedName, proposedType, proposedLocation, proposedDate, candidates, null);
    }

    /**
     * Uses the object's name and type, and passes the object along so that it is excluded from the
     * candidates and its own timeline is checked.
     */
    public static List<PresentDayVersionSuggestion> findPossiblePresentDayVersions(RRObject proposedObject,
                                                                                    Location proposedLocation,
                                                                                    CalendarDate proposedDate,
                                                                                    Iterable<RRObject> candidates) {
        if (proposedObject == null) {
            return List.of();
        }

        return findPossiblePresentDayVersions(proposedObject.name(), proposedObject.type(), proposedLocation, proposedDate, candidates, proposedObject);
    }

    /**
     * Looks for an existing object of the same type that is absent on the proposed date, exists
     * now, and lies where the proposal lies; the proposal may then be an older state of that
     * object. Only structure types and route-located types qualify, and a proposal whose own
     * timeline has a firm end after 2000 is skipped.
     */
    private static List<PresentDayVersionSuggestion> findPossiblePresentDayVersions(Name proposedName,
                                                                                      RRObjectType proposedType,
                                                                                      Location proposedLocation,
                                                                                      CalendarDate proposedDate,
                                                                                      Iterable<RRObject> candidates,
                                                                                      RRObject proposedObject) {
        if (!isPresentDayMapFeature(proposedType) || proposedLocation == null || proposedDate == null) {
            return List.of();
        }
        if (hasExplicitPresentDayTimeline(proposedObject)) {
            return List.of();
        }

        CoordinateBounds proposedBounds = boundsOf(proposedLocation);
        if (proposedBounds == null) {
            return List.of();
        }

        Iterable<RRObject> objectsToCheck = candidates != null ? candidates : Directory.getCurrentWorld().objects()::iterator;
        List<PresentDayVersionSuggestion> suggestions = new ArrayList<>();
        for (RRObject candidate : objectsToCheck) {
            // Candidates that exist on the proposed date are skipped, as they already cover that
            // date; candidates that do not exist now cannot be present-day versions.
            if (candidate == null || candidate == proposedObject || candidate.type() != proposedType || candidate.existsOn(proposedDate) || !candidate.existsOn(CalendarDate.NOW)) {
                continue;
            }

            // Computed for every candidate that passes the type and date tests; it affects only
            // the sort order, not whether a match is included.
            boolean nameOrCatalogMatches = nameOrCatalogMatches(proposedName, candidate);
            State candidateState = candidate.stateOn(CalendarDate.NOW);
            CoordinateBounds candidateBounds = boundsOf(candidateState);
            // The bounding boxes must intersect first. Structure types must also have centres
            // within 20 m of each other, or polygons sharing at least a quarter of the smaller
            // footprint. Route types need only the box test.
            if (candidateBounds != null
                    && proposedBounds.intersects(candidateBounds)
                    && (!proposedType.relationships().contains(Structure.class)
                        || hasMeaningfulStructureFootprintOverlap(proposedLocation, candidateState.location()))) {
                suggestions.add(new PresentDayVersionSuggestion(candidate, CalendarDate.NOW, nameOrCatalogMatches, proposedBounds, candidateBounds));
            }
        }

        // Reversing the natural Boolean order puts name or catalog matches first, followed by
        // alphabetical order of reference spelling.
        suggestions.sort(Comparator.comparing(PresentDayVersionSuggestion::nameOrCatalogMatches).reversed()
            .thenComparing(s -> s.existingObject().name().getReferenceSpelling()));
        return suggestions;
    }

    /**
     * Structure types and route-located types count as map features.
     */
    private static boolean isPresentDayMapFeature(RRObjectType type) {
        return type.relationships().contains(Structure.class) || type.getAllowedLocationRelationshipClass() == Route.class;
    }

    /**
     * Only roads, buildings and rail lines are checked; for them, a non-estimated latest date in a
     * year after 2000 means the proposal already runs to a firm late end.
     */
    private static boolean hasExplicitPresentDayTimeline(RRObject object) {
        if (object == null || (object.type() != Road.TYPE && object.type() != Building.TYPE && object.type() != RailLine.TYPE)) {
            return false;
        }

        CalendarDate latestDate = object.timeline().getLatestDate();
        return latestDate != null && !object.timeline().isLatestDateEstimated() && latestDate.year() > 2000;
    }

    /**
     * Overload without a proposed object: no candidate is excluded as the proposal itself, and no
     * proposal timeline filter applies.
     */
    public static List<GeographicOverlapSuggestion> findGeographicOverlaps(RRObjectType proposedType,
                                                                            Location proposedLocation,
                                                                            CalendarDate proposedDate,
                                                                            Iterable<RRObject> candidates) {
        return findGeographicOverlaps(proposedType, proposedLocation, proposedDate, candidates, null);
    }

    public static List<GeographicOverlapSuggestion> findGeographicOverlaps(RRObject proposedObject,
                                                                            Location proposedLocation,
                                                                            CalendarDate proposedDate,
                                                                            Iterable<RRObject> candidates) {
        if (proposedObject == null) {
            return List.of();
        }

        return findGeographicOverlaps(proposedObject.type(), proposedLocation, proposedDate, candidates, proposedObject);
    }

    /**
     * For each candidate whose overlap class may meet the proposal's class, walks its
     * high-fidelity states in timeline order and takes the first one that is off the proposed
     * date, lies within the proposal's effective timeline, and truly overlaps the proposed
     * location. A state before the proposed date suggests starting the proposal after it, and a
     * state after suggests ending the proposal before it.
     */
    private static List<GeographicOverlapSuggestion> findGeographicOverlaps(RRObjectType proposedType,
                                                                              Location proposedLocation,
                                                                              CalendarDate proposedDate,
                                                                              Iterable<RRObject> candidates,
                                                                              RRObject proposedObject) {
        GeographicOverlapType proposedOverlapType = geographicOverlapTypeOf(proposedType);
        if (proposedOverlapType == GeographicOverlapType.NONE || proposedLocation == null || proposedDate == null) {
            return List.of();
        }

        CoordinateBounds proposedBounds = boundsOf(proposedLocation);
        if (proposedBounds == null) {
            return List.of();
        }

        Iterable<RRObject> objectsToCheck = candidates != null ? candidates : Directory.getCurrentWorld().objects()::iterator;
        List<GeographicOverlapSuggestion> suggestions = new ArrayList<>();
        for (RRObject candidate : objectsToCheck) {
            // A null candidate maps to NONE, so computing its class does not dereference it; the
            // skip test below then drops it.
            GeographicOverlapType candidateOverlapType = candidate == null ? GeographicOverlapType.NONE : geographicOverlapTypeOf(candidate.type());
            if (candidate == null
                    || candidate == proposedObject
                    || !mayOverlap(proposedType, proposedOverlapType, candidate.type(), candidateOverlapType)
                    || (proposedOverlapType == GeographicOverlapType.TERRITORY && candidate.type() != proposedType)) {
                continue;
            }

            // States are walked in the timeline order of the high-fidelity iterator, so "first" in
            // the rule above means earliest in that order.
            for (State state : snapshotHighFidelityStates(candidate)) {
                if (state.date().equals(proposedDate)) {
                    continue;
                }
                // When the proposal is a known object, states outside its effective timeline
                // cannot conflict with it.
                if (proposedObject != null && !existsWithinEffectiveTimeline(proposedObject, state.date())) {
                    continue;
                }

                CoordinateBounds candidateBounds = boundsOf(state);
                // The cheap bounding-box test runs before the costly geometry test.
                if (candidateBounds == null
                        || !proposedBounds.intersects(candidateBounds)
                        || !hasVerifiedGeographicOverlap(
                            proposedType, proposedOverlapType, proposedLocation,
                            proposedObject, proposedDate,
                            candidateOverlapType, state, candidate)) {
                    continue;
                }

                if (state.date().before(proposedDate)) {
                    // A state on a date before the proposed date suggests a start one proximate
                    // day after that state's fixed date, and leaves the end open.
                    suggestions.add(new GeographicOverlapSuggestion(candidate, state.date(), RelativeDate.PAST, state.date().toFixedDate().getProximateDay(1), null, proposedBounds, candidateBounds));
                } else if (state.date().after(proposedDate)) {
                    suggestions.add(new GeographicOverlapSuggestion(candidate, state.date(), RelativeDate.FUTURE, null, state.date().toFixedDate().getProximateDay(-1), proposedBounds, candidateBounds));
                }
                // Only the first qualifying state of each candidate is reported. A state exactly
                // on the proposed date never qualifies, so every state that reaches here takes one
                // of the two branches above.
                break;
            }
        }

        // Sorts by distance in whole years from the proposed year, then alphabetically by
        // reference spelling.
        suggestions.sort(Comparator.comparing((GeographicOverlapSuggestion s) -> Math.abs(s.overlapDate().year() - proposedDate.year()))
            .thenComparing(s -> s.overlappingObject().name().getReferenceSpelling()));
        return suggestions;
    }

    /**
     * Copies the high-fidelity states while holding the timeline's monitor, so the walk happens in
     * one locked step and callers then iterate the copy without the lock.
     */
    private static List<State> snapshotHighFidelityStates(RRObject object) {
        List<State> states = new ArrayList<>();
        synchronized (object.timeline()) {
            ListIterator<State> iterator = object.timeline().navigator().iterator_highfidelity();
            while (iterator.hasNext()) {
                states.add(iterator.next());
            }
        }
        return states;
    }

    /**
     * Coarse classes that decide which object types are compared for geographic overlap and which
     * geometry test applies to a pair.
     */
    private enum GeographicOverlapType {
        STRUCTURE,
        CULTURAL_GROUP,
        CITY,
        NATION,
        TERRITORY,
        WATER,
        NONE
    }

    /**
     * True when the reference spellings are equal, or when both names carry an equal entry under
     * the catalog looked up as "OpenStreetMap" or as "OSM".
     */
    private static boolean nameOrCatalogMatches(Name proposedName, RRObject candidate) {
        if (proposedName == null) {
            return false;
        }

        if (proposedName.getReferenceSpelling() != null && proposedName.getReferenceSpelling().equals(candidate.name().getReferenceSpelling())) {
            return true;
        }

        return matchingCatalogName(proposedName, candidate, Citation.lookup("OpenStreetMap"))
            || matchingCatalogName(proposedName, candidate, Citation.lookup("OSM"));
    }

    /**
     * Both names need an entry under the catalog and the entries must be equal; a catalog that
     * cannot be found gives false.
     */
    private static boolean matchingCatalogName(Name proposedName, RRObject candidate, Citation catalog) {
        if (catalog == null) {
            return false;
        }

        Optional<String> proposedCatalogName = proposedName.byCatalog(catalog);
        Optional<String> candidateCatalogName = candidate.name().byCatalog(catalog);
        return proposedCatalogName.isPresent() && candidateCatalogName.isPresent() && proposedCatalogName.get().equals(candidateCatalogName.get());
    }

    /**
     * The order of checks matters. Urban areas and movement-located types are excluded first, and
     * structure membership is tested before the named types, so a type that fits both is classed
     * as STRUCTURE.
     */
    private static GeographicOverlapType geographicOverlapTypeOf(RRObjectType type) {
        if (type == null || type == UrbanArea.TYPE || type.getAllowedLocationRelationshipClass() == Movement.class) {
            return GeographicOverlapType.NONE;
        }
        if (type == BlockOfBuildings.TYPE) {
            return GeographicOverlapType.STRUCTURE;
        }
        if (type.relationships().contains(Structure.class)) {
            return GeographicOverlapType.STRUCTURE;
        }
        if (type == CulturalGroup.TYPE) {
            return GeographicOverlapType.CULTURAL_GROUP;
        }
        if (type == City.TYPE) {
            return GeographicOverlapType.CITY;
        }
        if (type == Nation.TYPE) {
            return GeographicOverlapType.NATION;
        }
        // Both area water bodies and route water bodies share the WATER class; the structure-water
        // test handles each kind of location separately.
        if (type == Bay.TYPE || type == Beach.TYPE || type == Lake.TYPE || type == Shallows.TYPE || type == Waterfall.TYPE || type == Canal.TYPE || type == River.TYPE || type == Stream.TYPE) {
            return GeographicOverlapType.WATER;
        }
        // Any remaining territory-located type falls into the generic TERRITORY class.
        if (type.getAllowedLocationRelationshipClass() == Territory.class) {
            return GeographicOverlapType.TERRITORY;
        }
        return GeographicOverlapType.NONE;
    }

    /**
     * A block may always be compared with farmland, whatever class farmland falls into. Otherwise
     * structures meet structures and water, water meets structures, and each territory-like class
     * meets only itself.
     */
    private static boolean mayOverlap(RRObjectType proposedObjectType, GeographicOverlapType proposedType, RRObjectType candidateObjectType, GeographicOverlapType candidateType) {
        if (proposedObjectType == BlockOfBuildings.TYPE && candidateObjectType == Farmland.TYPE) {
            return true;
        }
        return switch (proposedType) {
            case STRUCTURE -> candidateType == GeographicOverlapType.STRUCTURE || candidateType == GeographicOverlapType.WATER;
            case CULTURAL_GROUP -> candidateType == GeographicOverlapType.CULTURAL_GROUP;
            case CITY -> candidateType == GeographicOverlapType.CITY;
            case NATION -> candidateType == GeographicOverlapType.NATION;
            case TERRITORY -> candidateType == GeographicOverlapType.TERRITORY;
            case WATER -> candidateType == GeographicOverlapType.STRUCTURE;
            case NONE -> false;
        };
    }

    /**
     * Chooses the geometry test for the pair: shared polygon area for a block against farmland and
     * for matching territory classes, footprint overlap for two structures, and a
     * structure-in-water test in either direction. Any other pair gives false.
     */
    private static boolean hasVerifiedGeographicOverlap(RRObjectType proposedObjectType,
                                                        GeographicOverlapType proposedType,
                                                        Location proposedLocation,
                                                        RRObject proposedObject,
                                                        CalendarDate proposedDate,
                                                        GeographicOverlapType candidateType,
                                                        State candidateState,
                                                        RRObject candidateObject) {
        Object candidateLocation = candidateState.location();
        if (proposedObjectType == BlockOfBuildings.TYPE && candidateObject.type() == Farmland.TYPE) {
            return hasPolygonAreaOverlap(proposedLocation, candidateLocation);
        }
        if (proposedType == GeographicOverlapType.STRUCTURE && candidateType == GeographicOverlapType.STRUCTURE) {
            return hasMeaningfulStructureFootprintOverlap(proposedLocation, candidateLocation);
        }
        if (proposedType == GeographicOverlapType.STRUCTURE && candidateType == GeographicOverlapType.WATER) {
            return hasMeaningfulStructureWaterOverlap(proposedLocation, candidateLocation, candidateState, candidateObject);
        }
        if (proposedType == GeographicOverlapType.WATER && candidateType == GeographicOverlapType.STRUCTURE) {
            // When the proposal is the water body, its width comes from its own state on the
            // proposed date if the proposed object exists then; otherwise the default width for
            // its type applies.
            State proposedState = proposedObject != null && proposedObject.existsOn(proposedDate) ? proposedObject.stateOn(proposedDate) : null;
            return candidateLocation instanceof Location structureLocation
                && hasMeaningfulStructureWaterOverlap(structureLocation, proposedLocation, proposedState, proposedObject);
        }
        if (isTerritoryOverlapType(proposedType) && proposedType == candidateType) {
            return hasPolygonAreaOverlap(proposedLocation, candidateLocation);
        }
        return false;
    }

    private static boolean isTerritoryOverlapType(GeographicOverlapType type) {
        return type == GeographicOverlapType.CULTURAL_GROUP
            || type == GeographicOverlapType.CITY
            || type == GeographicOverlapType.NATION
            || type == GeographicOverlapType.TERRITORY;
    }

    /**
     * Both locations must be territories, and their longitude/latitude polygons must share
     * positive area, so borders that only touch do not count.
     */
    private static boolean hasPolygonAreaOverlap(Location proposedLocation, Object candidateLocation) {
        if (proposedLocation instanceof TerritoryData proposedTerritory && candidateLocation instanceof TerritoryData candidateTerritory) {
            try {
                Geometry proposedGeometry = footprintOf(proposedTerritory);
                Geometry candidateGeometry = footprintOf(candidateTerritory);
                if (proposedGeometry == null || candidateGeometry == null || !proposedGeometry.isValid() || !candidateGeometry.isValid()) {
                    return false;
                }
                // The area is in square degrees, which does not matter for a greater-than-zero
                // test.
                return proposedGeometry.intersection(candidateGeometry).getArea() > 0;
            } catch (RuntimeException exception) {
                return false;
            }
        }
        return false;
    }

    /**
     * Fills a missing or estimated timeline end from the type's duration estimator when the type
     * has one, then tests the date inclusively; an end still null leaves that side open. For
     * example, with a known start of 1800 and an estimated end that the estimator sets at 1900, a
     * date in 1900 is inside and one in 1901 is not.
     */
    private static boolean existsWithinEffectiveTimeline(RRObject object, CalendarDate date) {
        CalendarDate earliestDate = object.timeline().getEarliestDate();
        CalendarDate latestDate = object.timeline().getLatestDate();
        if (object.type().getDurationEstimator() != null) {
            if (earliestDate == null || object.timeline().isEarliestDateEstimated()) {
                earliestDate = object.type().getDurationEstimator().estimateEarliestDateWithinEvidence(object);
            }
            if (latestDate == null || object.timeline().isLatestDateEstimated()) {
                latestDate = object.type().getDurationEstimator().estimateLatestDateWithinEvidence(object);
            }
        }
        return (earliestDate == null || !date.before(earliestDate)) && (latestDate == null || !date.after(latestDate));
    }

    private static boolean hasMeaningfulStructureFootprintOverlap(Location proposedLocation, Object candidateLocation) {
        // Two point structures are compared by the equirectangular distance between their centres;
        // a missing or NOWHERE centre fails the test.
        if (proposedLocation instanceof LocationData proposedPoint && candidateLocation instanceof LocationData candidatePoint) {
            Coordinate proposedCenter = proposedPoint.getCenter();
            Coordinate candidateCenter = candidatePoint.getCenter();
            return proposedCenter != null
                && candidateCenter != null
                && proposedCenter != Coordinate.NOWHERE
                && candidateCenter != Coordinate.NOWHERE
                && Projection.Equirectangular.getDistanceInM(proposedCenter, candidateCenter) <= MAXIMUM_POINT_STRUCTURE_OVERLAP_IN_METERS;
        }

        if (proposedLocation instanceof TerritoryData proposedTerritory && candidateLocation instanceof TerritoryData candidateTerritory) {
            try {
                Geometry proposedFootprint = footprintOf(proposedTerritory);
                Geometry candidateFootprint = footprintOf(candidateTerritory);
                if (proposedFootprint == null || candidateFootprint == null || !proposedFootprint.isValid() || !candidateFootprint.isValid()) {
                    return false;
                }

                // Dividing by the smaller area means a small structure wholly inside a large one
                // scores 1.0, however large the other one is.
                Geometry intersection = proposedFootprint.intersection(candidateFootprint);
                double smallerFootprintArea = Math.min(proposedFootprint.getArea(), candidateFootprint.getArea());
                return !intersection.isEmpty()
                    && smallerFootprintArea > 0
                    && (intersection.getArea() / smallerFootprintArea) >= MINIMUM_STRUCTURE_FOOTPRINT_OVERLAP;
            } catch (RuntimeException exception) {
                return false;
            }
        }

        return false;
    }

    /**
     * Builds one polygon per region in raw degrees, with x as longitude and y as latitude. Regions
     * with fewer than three border points are skipped, as are polygons that come out empty,
     * invalid or of zero area. The rest are unioned, and null is returned when none remain. The
     * resulting areas are in square degrees, which only suits ratios and positive-area tests.
     */
    private static Geometry footprintOf(TerritoryData territory) {
        GeometryFactory geometryFactory = new GeometryFactory();
        List<Geometry> regions = new ArrayList<>();
        for (Region region : territory.regions()) {
            if (region == null || region.getNumberOfBorderCoordinates() < 3) {
                continue;
            }
            // One extra slot holds the closing point, because a JTS ring must end on its first
            // coordinate.
            org.locationtech.jts.geom.Coordinate[] coordinates = new org.locationtech.jts.geom.Coordinate[region.getNumberOfBorderCoordinates() + 1];
            int index = 0;
            for (org.cymetix.api.data.Coordinate coordinate : region.getBorderAsCoordinates()) {
                coordinates[index++] = new org.locationtech.jts.geom.Coordinate(coordinate.longitude, coordinate.latitude);
            }
            coordinates[index] = coordinates[0].copy();
            Geometry footprint = geometryFactory.createPolygon(coordinates);
            if (!footprint.isEmpty() && footprint.isValid() && footprint.getArea() > 0) {
                regions.add(footprint);
            }
        }

        return regions.isEmpty() ? null : UnaryUnionOp.union(regions);
    }

    /**
     * Tests whether a structure sits in water. For a water body with a territory, a point
     * structure must lie inside it and a polygon structure must intersect it. For a route water
     * body, the structure in metres must lie within half the water's width of the centre line.
     */
    private static boolean hasMeaningfulStructureWaterOverlap(Location structureLocation,
                                                              Object waterLocation,
                                                              State waterState,
                                                              RRObject waterObject) {
        if (waterLocation instanceof TerritoryData waterTerritory) {
            if (structureLocation instanceof LocationData structurePoint) {
                return waterTerritory.contains(structurePoint.getCenter());
            }
            if (structureLocation instanceof TerritoryData structureTerritory) {
                Geometry structureFootprint = footprintOf(structureTerritory);
                Geometry waterFootprint = footprintOf(waterTerritory);
                return structureFootprint != null && waterFootprint != null && !structureFootprint.intersection(waterFootprint).isEmpty();
            }
            return false;
        }

        if (waterLocation instanceof RouteData waterRoute) {
            try {
                // The structure's own centre is the origin of the metre plane for both shapes.
                org.cymetix.api.data.Coordinate origin = structureLocation.getCenter();
                if (origin == null || origin == Coordinate.NOWHERE || waterRoute.route().getNumberOfCoordinates() < 2) {
                    return false;
                }

                Geometry structure = structureGeometryInMeters(structureLocation, origin);
                LineString waterCenterLine = routeInMeters(waterRoute.route(), origin);
                if (structure == null || waterCenterLine == null) {
                    return false;
                }

                // A finite, positive width from the water state wins; otherwise the default for
                // the water's type is used, including when there is no state.
                double waterWidth = waterState != null
                    ? waterState.relationshipWhich(Appearance.HasWidthData.class)
                        .map(Appearance.HasWidthData::width)
                        .filter(width -> Double.isFinite(width) && width > 0)
                        .orElseGet(() -> defaultWaterWidthInMeters(waterObject))
                    : defaultWaterWidthInMeters(waterObject);
                return structure.distance(waterCenterLine) <= (waterWidth / 2.0);
            } catch (RuntimeException exception) {
                return false;
            }
        }

        return false;
    }

    /**
     * Projects a structure location into metres around the origin. A point becomes a JTS point,
     * and a territory becomes the union of its region polygons with no validity filtering. Any
     * other kind of location gives null.
     */
    private static Geometry structureGeometryInMeters(Location structureLocation, org.cymetix.api.data.Coordinate origin) {
        GeometryFactory geometryFactory = new GeometryFactory();
        if (structureLocation instanceof LocationData structurePoint) {
            return geometryFactory.createPoint(metricCoordinate(structurePoint.getCenter(), origin));
        }

        if (structureLocation instanceof TerritoryData structureTerritory) {
            List<Geometry> regions = new ArrayList<>();
            for (Region region : structureTerritory.regions()) {
                if (region == null || region.getNumberOfBorderCoordinates() < 3) {
                    continue;
                }
                org.locationtech.jts.geom.Coordinate[] coordinates = new org.locationtech.jts.geom.Coordinate[region.getNumberOfBorderCoordinates() + 1];
                int index = 0;
                for (Coordinate coordinate : region.getBorderAsCoordinates()) {
                    coordinates[index++] = metricCoordinate(coordinate, origin);
                }
                coordinates[index] = coordinates[0].copy();
                regions.add(geometryFactory.createPolygon(coordinates));
            }
            return regions.isEmpty() ? null : UnaryUnionOp.union(regions);
        }

        return null;
    }

    /**
     * The array is sized from getNumberOfCoordinates, so iterating the path must yield exactly
     * that many coordinates; the callers ensure there are at least two.
     */
    private static LineString routeInMeters(org.cymetix.api.data.Path route, org.cymetix.api.data.Coordinate origin) {
        GeometryFactory geometryFactory = new GeometryFactory();
        org.locationtech.jts.geom.Coordinate[] coordinates = new org.locationtech.jts.geom.Coordinate[route.getNumberOfCoordinates()];
        int index = 0;
        for (Coordinate coordinate : route.getPathAsCoordinates()) {
            coordinates[index++] = metricCoordinate(coordinate, origin);
        }
        return geometryFactory.createLineString(coordinates);
    }

    /**
     * Equirectangular approximation: degree offsets from the origin are scaled by metres per
     * degree at the origin's latitude, giving x in metres east and y in metres north. Errors grow
     * with distance from the origin, so the result serves only nearby shapes.
     */
    private static org.locationtech.jts.geom.Coordinate metricCoordinate(org.cymetix.api.data.Coordinate coordinate, org.cymetix.api.data.Coordinate origin) {
        double metersPerLatitude = Projection.Equirectangular.getMPerLatitude(origin.latitude);
        double metersPerLongitude = Projection.Equirectangular.getMPerLongitudeAtLatitude(origin.latitude);
        return new org.locationtech.jts.geom.Coordinate(
            (coordinate.longitude - origin.longitude) * metersPerLongitude,
            (coordinate.latitude - origin.latitude) * metersPerLatitude);
    }

    /**
     * A river without a width is taken as 150 m wide and any other water type as 10 m. A structure
     * therefore counts as in such a river within 75 m of its centre line, and as in a stream
     * within 5 m.
     */
    private static double defaultWaterWidthInMeters(RRObject waterObject) {
        return waterObject != null && waterObject.type() == River.TYPE ? 150.0 : 10.0;
    }

    /**
     * A null state, or a state whose location is not a Location, has no bounds.
     */
    private static CoordinateBounds boundsOf(State state) {
        if (state == null) {
            return null;
        }
        Object location = state.location();
        if (location instanceof Location locationData) {
            return boundsOf(locationData);
        }
        return null;
    }

    /**
     * getBounds may throw IllegalStateException; this is turned into null so that callers skip the
     * location instead of failing.
     */
    private static CoordinateBounds boundsOf(Location location) {
        try {
            return location.getBounds();
        } catch (IllegalStateException exception) {
            return null;
        }
    }
}
