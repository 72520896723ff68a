/*
 * Turns an Overpass JSON response into geometry and draft records. The raw element array is parsed
 * once, lazily, into node coordinates, ways and relations held in id-keyed maps. Ways then swap
 * their node ids for shared Coordinate objects, and relations flatten their members into way
 * lists, so two ways meet exactly when they hold the same Coordinate instance. Path, region,
 * footprint and location requests all run that parse and then hand ways to WayCombiner, which
 * chains them end to end into one coordinate list or closed ring. Name and draft output reads the
 * raw JSON tags and adds measurement, material, condition and Wikidata-derived factoids according
 * to the proposed type.
 */
package org.cymetix.manager.resource.parse.osm;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.openide.util.Exceptions;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Condition;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.Path;
import org.cymetix.api.data.Projection;
import org.cymetix.api.data.Region;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.data.element3d.Polygon;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.world.DraftObject;
import org.cymetix.api.world.NameTypePair;
import org.cymetix.kernal.engine.tools.GeographicAssistant;
import org.cymetix.manager.object.edit.EditorPolicy;
import org.cymetix.manager.resource.type.wiki.WikiDataRecord;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryData;
import org.cymetix.model.world.route.RailTracks;
import org.cymetix.model.world.route.River;
import org.cymetix.model.world.route.Road;
import org.cymetix.model.world.route.Stream;
import org.cymetix.model.world.route.relationship.Route;
import org.cymetix.model.world.structure.Building;

/**
 * Holds one Overpass response together with the optional type filter, search center and enclosing
 * city used to turn it into results. The parsed maps are filled by parseElements and reused by
 * every later geometry call on the same instance.
 */
public class OSMOverpassResult {

    /**
     * Width that inferredRoadWidthInMeters falls back to for road types it does not list;
     * roadWidthFactoid treats an inferred value equal to it as no information and emits nothing.
     */
    private static final double DEFAULT_ROAD_WIDTH_METERS = 8;
    /**
     * Matches a bare number with an optional metric or imperial unit, e.g. "2.5 m", "250cm" or
     * "12'". Group 1 is the number and group 2 is the unit, or null when there is none, which
     * measurementInMeters reads as meters. Only unsigned decimals with a dot match.
     */
    private static final Pattern MEASUREMENT_NUMBER_AND_UNIT = Pattern
            .compile("^([0-9]+(?:\\.[0-9]+)?)\\s*(m|meters?|metres?|cm|mm|ft|feet|foot|'|in|inches?|\")?$",
            Pattern.CASE_INSENSITIVE);
    /**
     * Matches feet followed by an optional inch count, e.g. "5'6\"" or "5ft 6in". Group 2 is null
     * for a plain "12 ft", which measurementInMeters then hands on to the single-unit pattern.
     */
    private static final Pattern MEASUREMENT_FEET_AND_INCHES = Pattern
            .compile("^([0-9]+(?:\\.[0-9]+)?)\\s*(?:ft|feet|foot|')\\s*([0-9]+(?:\\.[0-9]+)?)?\\s*"
            + "(?:in|inches?|\")?$", Pattern.CASE_INSENSITIVE);
    
    /**
     * Only the "elements" array of this object is read; a null object makes the query methods
     * return empty results.
     */
    private JsonObject json;
    /**
     * Types that asNameTypePairs keeps; an empty list keeps every type.
     */
    private List<RRObjectType> filterTypes;
    /**
     * Point used to choose the way a path is assembled from; when it is null, the first usable way
     * is taken.
     */
    private Coordinate center;
    /**
     * City whose reference spelling is passed to name determination, and which becomes each
     * draft's parent when it is set.
     */
    private Name enclosingCity;
    
    /**
     * Citation stamped on every draft and passed to name determination.
     */
    public static Citation citation = Citation.lookup("OpenStreetMap");
    
    /**
     * Sentinel id meaning every element in the response, accepted in place of a real id by toPath,
     * toRegions and selectedWays.
     */
    public static long ALL_IDs = 0;
    
    /**
     * Node coordinates in radians, keyed by node id. Ways take their Coordinate objects from this
     * map, so a node shared by two ways is the same instance in both.
     */
    HashMap<Long,Coordinate> coordinates = new HashMap<>();
    /**
     * Parsed ways keyed by way id; empty until parseElements runs.
     */
    HashMap<Long,Way> ways = new HashMap<>();
    /**
     * Parsed relations keyed by relation id; empty until parseElements runs.
     */
    HashMap<Long,Relation> relations = new HashMap<>();
    /**
     * Ids of area-relation members that either carry no route key or outline a pedestrian area;
     * isPathWay rejects them so area outlines do not become path segments.
     */
    private final Set<Long> areaBoundaryOnlyWays = new HashSet<>();
    /**
     * Ids of area-relation members that only restate their area; asNameTypePairs skips them so the
     * area is not listed twice.
     */
    private final Set<Long> redundantAreaMemberWays = new HashSet<>();
    
    /**
     * With no filter, no center and no city, asNameTypePairs keeps every type and toPath starts
     * from the first usable way.
     */
    protected OSMOverpassResult(JsonObject result_raw) {
        json = result_raw;
        filterTypes = Collections.EMPTY_LIST;
        center = null;
        enclosingCity = null;
    }
    
    protected OSMOverpassResult(JsonObject result_raw, List<RRObjectType> filterTypes, Coordinate center, 
            Name enclosingCity) {
        this.json = result_raw;
        this.filterTypes = filterTypes;
        this.center = center;
        this.enclosingCity = enclosingCity;
    }
    
    /**
     * Queries this overpass result for the tags for a given ID.  Returns an empty {@link JSONTags} 
     * object if none are found for the given ID.
     * 
     * @param id
     * @return 
     */
    public JSONTags tags(long id) {
        // Scans the raw element array on every call instead of the parsed maps, so it works before
        // parseElements has run. The first way or relation with a matching id wins, and nodes are
        // never matched.
        try {
            if (json == null) return new JSONTags();
            JsonArray elements = json.getJsonArray("elements");
            for (int i=0; i<elements.size(); i++) {
                JsonObject o = elements.getJsonObject(i);
                if (o.getString("type","").equals("way") || o.getString("type","").equals("relation")) {
                    long id_confirm = o.getJsonNumber("id").longValue();
                    if (id == id_confirm) return new JSONTags( o.getJsonObject("tags") );
                }
            }
        }
        catch (Exception ex) {
            // A malformed element, such as one without a numeric id, ends the scan with empty tags
            // rather than an error.
            return new JSONTags();
        }
        return new JSONTags();
    }
    
    /**
     * Route-bound types combine every id into one path; any other type uses only the first id, so
     * the list must hold at least one element.
     */
    public Location toLocation(List<Long> ids, RRObjectType type) throws JSONException {
        if (type.getAllowedLocationRelationshipClass() == Route.class) return toPath(ids);
        return toLocation(ids.get(0), type);
    }
    
    /**
     * Chooses the geometry from the type's allowed location relationship: routes become a path,
     * territories become regions, plain locations become the center of the selected ways' points,
     * and any other relationship falls back to a path.
     */
    public Location toLocation(long id, RRObjectType type) throws JSONException {
        if (type.getAllowedLocationRelationshipClass() == Route.class) return toPath(id);
        if (type.getAllowedLocationRelationshipClass() == Territory.class) return toTerritory(id);
        if (type.getAllowedLocationRelationshipClass() == 
               org.cymetix.model.world.location.relationship.Location.class) {
            // geometryCenter reads the parsed maps, which stay empty until this runs.
            parseElements();
            return geometryCenter(id);
        }
        return toPath(id);
    }
    
    /**
     * An id that yields no closed ring gives territory data built with a null object instead of an
     * empty region list.
     */
    public TerritoryData toTerritory(long id) throws JSONException {
        List<Region> regions = toRegions(id);
        return regions.isEmpty() ? new TerritoryData((RRObject) null) : new TerritoryData(null, regions);
    }
    
    public Path toPath(long id) throws JSONException {
        return toPath(List.of(id));
    }
    
    public Path toPath(List<Long> ids) throws JSONException {
        // All relations and ways are needed before role exclusions and name matching can be worked
        // out.
        parseElements();
        ArrayList<Way> waysAsList = new ArrayList<>();
        HashSet<Way> excludedMembers = new HashSet<>();
        // For each selected relation that is not an area, collects the member ways its role rules
        // drop: every member reached without role filtering, minus the role-filtered
        // relation.ways. These stay out of the path even when they are selected directly or would
        // be pulled in by name later.
        for (Relation relation : relations.values()) {
            if (!ids.contains(ALL_IDs) && !ids.contains(relation.id)) {
                continue;
            }
            if (OSMOverpassSuggestor.isArea(relation.tags)) {
                continue;
            }
            ArrayList<Way> excluded = relation.memberWays(ways, relations, true, false);
            excluded.removeAll(relation.ways);
            excludedMembers.addAll(excluded);
        }
        // Area relations contribute no path ways; a plain way id or ALL_IDs still goes through
        // selectedWays.
        ids.forEach((id) -> {
            if (id != ALL_IDs && relations.containsKey(id) && OSMOverpassSuggestor.isArea(relations.get(id).tags)) {
                return;
            }
            waysAsList.addAll(selectedWays(id));
        });
        // Keeps only ways with at least two resolved points that are not areas, not area outlines
        // and not role-excluded members.
        waysAsList.removeIf(way -> {
            return !isPathWay(way) || excludedMembers.contains(way);
        });
        // The segment nearest the center seeds the chain; with no candidates left the result is an
        // empty path.
        Way startingSegment = WayCombiner.getClosest(waysAsList, this.center);
        if (startingSegment == null) {
            return new Path();
        }
        // When the selection is a strict subset of the parsed ways, other path ways are added if
        // they share a name (by OSMRouteName.same) and a non-empty route key with some selected
        // named way. For example, selecting one segment of a named street also pulls in its other
        // segments with the same route key. They are added in id order, so the result does not
        // depend on HashMap iteration order.
        if (waysAsList.size() < ways.size()) {
            List<Way> selectedWays = List.copyOf(waysAsList);
            ways.values().stream()
                .filter(this::isPathWay)
                .filter(way -> !excludedMembers.contains(way))
                .filter(way -> {
                    return selectedWays.stream().anyMatch(selected -> {
                        return !selected.tags.optString("name").isBlank()
                                && OSMRouteName.same(
                                        way.tags.optString("name"), selected.tags.optString("name"))
                                && !OSMOverpassSuggestor.routeKey(selected.tags).isEmpty()
                                && OSMOverpassSuggestor.routeKey(selected.tags).equals(
                                OSMOverpassSuggestor.routeKey(way.tags));
                    });
                })
                .filter(way -> !waysAsList.contains(way))
                .sorted(Comparator.comparingLong(way -> way.id))
                .forEach(waysAsList::add);
        }
        // Bridge or tunnel ways that link the ends of two selected ways of the same route are
        // added, so a crossing split into its own way does not break the chain. Candidates are
        // sorted by id to give a stable search order.
        waysAsList.addAll(WayCombiner.structuralConnections(waysAsList,
                ways.values().stream()
                .filter(this::isPathWay)
                .filter(way -> !excludedMembers.contains(way))
                .sorted(Comparator.comparingLong(way -> way.id))
                .toList()));
        // Chains the ways outward from the starting segment; ways that never connect, or touch the
        // chain only at interior points, are left out.
        List<Coordinate> combinedcoordinates = WayCombiner.createCombinedContiguousCoordinateListFromMultipleWays(
                startingSegment, waysAsList);
        return GeographicAssistant.normalizePrecision(new Path(combinedcoordinates),
                EditorPolicy.GeometrySimplification.policy());
    }
    
    public List<Path> toPaths(long id) throws JSONException {
        return List.of( toPath(id) );
    }

    /**
     * A way counts as a path piece only with at least two resolved points, no area tags and no
     * area-boundary mark from parseElements.
     */
    private boolean isPathWay(Way way) {
        return way != null
                && way.hasGeometry()
                && !OSMOverpassSuggestor.isArea(way.tags)
                && !areaBoundaryOnlyWays.contains(way.id);
    }

    /**
     * Resolves an id to ways: ALL_IDs gives every parsed way in id order, a relation id gives its
     * role-filtered member ways, a way id gives that way, and an unknown id gives an empty list.
     * Relations are checked before ways, so an id present in both maps resolves to the relation.
     */
    private List<Way> selectedWays(long id) {
        if (id == ALL_IDs) {
            return ways.values().stream()
                    .sorted(Comparator.comparingLong(way -> way.id))
                    .toList();
        }
        if (relations.containsKey(id)) {
            return relations.get(id).ways;
        }
        return ways.containsKey(id) ? List.of(ways.get(id)) : List.of();
    }

    /**
     * Takes Path.getCenter over the points of every selected way with geometry, in way order. With
     * no geometry the result is Coordinate.NOWHERE rather than null.
     */
    private Coordinate geometryCenter(long id) {
        List<Coordinate> points = selectedWays(id).stream()
                .filter(Way::hasGeometry)
                .flatMap(way -> way.coordinates().stream())
                .toList();
        return points.isEmpty() ? Coordinate.NOWHERE : new Path(points).getCenter();
    }
    
    public Region toRegion(long id) throws JSONException {
        List<Region> regions = toRegions(id);
        // With no closed ring the result is an empty editable region; with several, only the first
        // is returned.
        return regions.isEmpty() ? new Region.Editable() : regions.getFirst();
    }
    
    public List<Region> toRegions(long id) throws JSONException {
        // Uses the natural simplification profile with the editor's current geometry policy.
        return toRegions(id, GeographicAssistant.SimplificationOptions.automatic(
                GeographicAssistant.SimplificationProfile.NATURAL,
                EditorPolicy.GeometrySimplification.policy()));
    }

    public List<Region> toRegions(
            long id,
            GeographicAssistant.SimplificationOptions simplificationOptions) throws JSONException {
        // Ring building needs the resolved ways and the relation member lists.
        parseElements();
        ArrayList<Region> results = new ArrayList<>();
        // For ALL_IDs, each area relation contributes rings built from its outer and role-less
        // member ways. Every closed way that is not a member of some area relation, inner members
        // included, becomes its own region, so area outlines are not counted twice. Open ways
        // outside area relations produce nothing here.
        if (id == ALL_IDs) {
            HashSet<Way> areaMembers = new HashSet<>();
            for (Relation relation : relations.values()) {
                if (OSMOverpassSuggestor.isArea(relation.tags)) {
                    results.addAll(regionsFromWays(relation.ways, simplificationOptions));
                    areaMembers.addAll(relation.memberWays(ways, relations, true));
                }
            }
            for (Way way : selectedWays(ALL_IDs)) {
                if (!areaMembers.contains(way) && way.isClosed()) {
                    results.addAll(regionsFromWays(List.of(way), simplificationOptions));
                }
            }
        } else {
            // A single id turns all of its selected ways into rings, whatever their tags.
            results.addAll(regionsFromWays(selectedWays(id), simplificationOptions));
        }
        return results;
    }

    /**
     * Builds as many closed rings as it can from the boundary ways. waysAlreadyUsed is shared
     * across iterations, so a way joined into one ring never starts or joins another.
     */
    private static List<Region> regionsFromWays(
            List<Way> boundaryWays,
            GeographicAssistant.SimplificationOptions simplificationOptions) {
        ArrayList<Region> results = new ArrayList<>();
        ArrayList<Way> waysAlreadyUsed = new ArrayList<>();
        for (Way way : boundaryWays) {
            if (!way.hasGeometry() || waysAlreadyUsed.contains(way)) {
                continue;
            }
            List<Coordinate> ring = WayCombiner.createCombinedContiguousCoordinateListFromMultipleWays(
                    way, boundaryWays, waysAlreadyUsed, true);
            // A ring needs at least four points with the closing node repeated, checked by
            // identity, so a triangle closes as A, B, C, A. Chains that never close are dropped.
            if (ring.size() >= 4 && ring.getFirst() == ring.getLast()) {
                results.add(GeographicAssistant.normalizePrecision(new Region.Editable(ring), simplificationOptions));
            }
        }
        return results;
    }
    
    public Pattern3D toPattern3D(long id) throws JSONException {
        parseElements();
        // Returns null rather than an empty pattern when nothing was parsed or no closed footprint
        // exists; the parse must come first because isEmpty reads the parsed maps.
        if (isEmpty()) return null;
        List<Element3D> f = toFootprint(id);
        if (f.isEmpty()) return null;
        return new Pattern3D(f);
    }
    
    public List<Element3D> toFootprint(long id) throws JSONException {
        // Uses the simplification profile the editor assigns to buildings.
        return toFootprint(id, GeographicAssistant.SimplificationOptions.automatic(
                EditorPolicy.simplificationProfile(Building.TYPE),
                EditorPolicy.GeometrySimplification.policy()));
    }

    public List<Element3D> toFootprint(
            long id,
            GeographicAssistant.SimplificationOptions simplificationOptions) throws JSONException {
        List<Region> regions = toRegions(id, simplificationOptions);
        // Every footprint polygon is anchored at the same center, which is taken from all selected
        // ways of the id and not from each ring separately.
        Coordinate center = geometryCenter(id);
        return regions.stream()
                .<Element3D>map(region -> {
                    ArrayList<Coordinate> coordinates = new ArrayList<>();
                    region.getBorderAsCoordinates().forEach(coordinates::add);
                    return new Polygon(coordinates, center);
                })
                .toList();
    }
    
    public List<Coordinate> toCoordinates() {
        // Copies the parsed node coordinates in HashMap order. This does not start parsing, so the
        // list is empty until some geometry call has run parseElements.
        return new ArrayList<Coordinate>(coordinates.values());
    }

    /**
     * Set only after a complete pass, so the maps are built once per instance. The method is
     * synchronized so that two concurrent callers cannot both fill the maps.
     */
    private boolean hasBeenParsed = false;
    /**
     * Gets the Overpass data to memory and fully fleshes out the path and name objects.
     * @throws org.json.JSONException
     */
    private synchronized void parseElements() throws JSONException {
        // A missing or null element array leaves the maps empty and the flag unset, so a later
        // call checks again.
        if (json == null) return;
        if (!json.containsKey("elements")) return;
        if (json.isNull("elements")) return;
        if (hasBeenParsed) return;
        JsonArray elements = json.getJsonArray("elements");
        for (int i=0; i<elements.size(); i++) {
            JsonObject element = elements.getJsonObject(i);
            // Converts node positions from degrees to radians here, so geometry built from this
            // result is in radians.
            if (element.getString("type","").equals("node")) {
                Coordinate c = new Coordinate(
                        Math.toRadians(element.getJsonNumber("lat").doubleValue()),
                        Math.toRadians(element.getJsonNumber("lon").doubleValue()));
                coordinates.put(element.getJsonNumber("id").longValue(), c);
            }
            else if (element.getString("type","").equals("way")) {
                Way way = new Way(element);
                ways.put(element.getJsonNumber("id").longValue(), way);
            }
            else if (element.getString("type","").equals("relation")) {
                Relation relation = new Relation(element);
                relations.put(element.getJsonNumber("id").longValue(), relation);
            }
        }
        // Ways are resolved before relations, so relation member lists point to ways that already
        // hold their coordinates.
        ways.values().forEach((w) -> {
            w.resolveLinks(coordinates);
        });
        relations.values().forEach((r) -> {
            r.resolveLinks(ways, coordinates, relations);
        });
        // After all links exist, marks members of area relations, inner rings included; these
        // marks are used by isPathWay and asNameTypePairs.
        for (Relation relation : relations.values()) {
            if (!OSMOverpassSuggestor.isArea(relation.tags)) {
                continue;
            }
            for (Way way : relation.memberWays(ways, relations, true)) {
                // A member with no name, or with the relation's own name, counts as the same
                // feature as the area.
                boolean sameName = way.tags.optString("name").isBlank()
                        || way.tags.optString("name").equals(relation.tags.optString("name"));
                // A pedestrian way around a pedestrian or square area, not tagged area=no, is
                // treated as the area's edge rather than as a street.
                boolean pedestrianOutline = way.tags.optString("highway").equals("pedestrian")
                        && (relation.tags.optString("highway").equals("pedestrian")
                        || relation.tags.optString("place").equals("square"))
                        && !way.tags.optString("area").equals("no")
                        && sameName;
                // Members without a route key cannot be paths in any case, so they are marked as
                // boundary only. Members with a route key stay usable as paths unless they are
                // pedestrian outlines.
                if (OSMOverpassSuggestor.routeKey(way.tags).isEmpty() || pedestrianOutline) {
                    areaBoundaryOnlyWays.add(way.id);
                }
                // A role-filtered member of the same proposed type and name that repeats the
                // relation's value for one of these keys duplicates the area itself. An example is
                // a building way inside a building multipolygon that carries the same building tag
                // value.
                boolean repeatsAreaTags = relation.ways.contains(way)
                        && way.type != null
                        && way.type == relation.type
                        && sameName
                        && List.of("building", "amenity", "landuse", "natural", "highway", "place", "waterway")
                                .stream()
                                .anyMatch(key -> way.tags.has(key)
                                && way.tags.optString(key).equals(relation.tags.optString(key)));
                if (pedestrianOutline || repeatsAreaTags) {
                    redundantAreaMemberWays.add(way.id);
                }
            }
        }
        hasBeenParsed = true;
    }

    /**
     * Off by default; once switched on it stays on for this instance.
     */
    private boolean excludeIfExistsAlready = false;
    /**
     *  When results are returned in {@code asNameTypePairs()}, results will be excluded if the place is 
     * already present in the database.  This is guaranteed to significantly slow down large search results.
     * 
     * @return 
     */
    public OSMOverpassResult excludeIfExistsAlready() {
        // Returns this so the call can be chained onto construction.
        excludeIfExistsAlready = true;
        return this;
    }
    
    /**
     * Lists the non-empty name tags of ways only; duplicates are kept and relations are ignored. A
     * failure such as a null response is printed and returns whatever was gathered before it.
     */
    public List<String> asNames() {
        ArrayList<String> nameResults = new ArrayList<>();
        try {
            JsonArray elements = json.getJsonArray("elements");
            for (int i=0; i<elements.size(); i++) {
                JsonObject o = elements.getJsonObject(i);
                if (o.getString("type","").equals("way")) {                    
                    JsonObject tags = o.getJsonObject("tags");
                    if (tags != null && tags.getString("name", "").length() > 0) {
                        nameResults.add(tags.getString("name"));
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return nameResults;
    }
    
    public List<DraftObject> asDraftObjects() {
        // One draft is built per name/type pair, so a pair that merged several elements becomes a
        // single draft covering all of their ids.
        return asNameTypePairs().stream().map((ntp) -> asDraftObject(ntp)).toList();
    }
    
    public DraftObject asDraftObject(NameTypePair candidate) {
        DraftObject draft = new DraftObject();
        Location location = null;
        // A parse failure is printed and leaves location null; the draft is still returned.
        try {
            location = toLocation(candidate.ids, candidate.proposedType);
        } catch (JSONException ex) {
            Exceptions.printStackTrace(ex);
        }
        // Both the raw tags and the draft tags come from the first id only, even when the pair
        // merged several elements.
        draft.rawResult = this.tags(candidate.ids.get(0)).json;
        draft.name = candidate.proposedName;
        draft.type = candidate.proposedType;
        draft.location = location;
        draft.locationDate = CalendarDate.NOW;
        draft.citation = citation;
        draft.parent = Optional.ofNullable(this.enclosingCity);
        draft.tags = tags(candidate.ids.get(0));
        // Building drafts get a footprint, a start date and factoid strings from OSM tags. Types
        // are compared by identity.
        if (candidate.proposedType == Building.TYPE)  {
            Pattern3D p3d = null;
            try {
                p3d = toPattern3D(candidate.ids.get(0));
            } catch (JSONException ex) {
                Exceptions.printStackTrace(ex);
            }
            draft.subtype = Optional.ofNullable(candidate.proposedSubType);
            draft.structure = Optional.ofNullable(p3d);
            draft.tags.tag("start_date").ifPresent((date)-> {
                draft.startDate = CalendarDate.fromString(date);
            });
            // A height that measurementInMeters cannot read yields no factoid, and it then counts
            // as missing for the Wikidata fallback below.
            Optional<String> osmHeightFactoid = draft.tags.tag("height").flatMap(OSMOverpassResult::structureHeightFactoid);
            osmHeightFactoid.ifPresent(draft.other::add);
            draft.tags.tag("building:levels").ifPresent((f) -> {
                draft.other.add("[Structure] has floors = " + f);
            });
            // These tags may hold several values separated by semicolons. Every architect and
            // owner becomes a factoid, but only the first architecture style and the first
            // material do.
            List<String> osmArchitects = tagValues(draft.tags, "architect");
            List<String> osmOwners = tagValues(draft.tags, "owner");
            List<String> osmArchitectures = tagValues(draft.tags, "building:architecture");
            List<String> osmMaterials = tagValues(draft.tags, "building:material");
            osmArchitects.forEach((architect) -> {
                draft.other.add("[Architect] is [" + architect + "]");
            });
            osmOwners.forEach((owner) -> {
                draft.other.add("[Owner] is [" + owner + "]");
            });
            osmArchitectures.stream().findFirst().ifPresent((architecture) -> {
                draft.other.add("[Structure] has architecture = [" + architecture + "]");
            });
            osmMaterials.stream().findFirst().ifPresent((material) -> {
                draft.other.add(OSMOverpassResult.structureMaterialFactoid(material));
            });
            // Wikidata is consulted only when at least one detail is missing from OSM, and then
            // only for the missing ones, so OSM values always take precedence. Wikidata facts go
            // into additionalFactoids with a Wikipedia citation instead of into other.
            boolean missingOSMDetails = osmHeightFactoid.isEmpty()
                    || !draft.tags.has("building:levels")
                    || !draft.tags.has("start_date")
                    || osmArchitects.isEmpty()
                    || osmOwners.isEmpty()
                    || osmArchitectures.isEmpty()
                    || osmMaterials.isEmpty();
            if (missingOSMDetails) {
                draft.tags.tag("wikidata").ifPresent((wikidataId) -> {
                    try {
                        WikiDataRecord wikidata = new WikiDataRecord(wikidataId);
                        Citation wikipediaCitation = Citation.lookup("Wikipedia");
                        // The record's inception becomes the start date only when it parses as an
                        // ISO 8601 date. Its citation is set at the same time, so the date is
                        // credited to Wikipedia.
                        if (!draft.tags.has("start_date")) {
                            wikidata.inception()
                                    .flatMap(CalendarDate::fromISO8601String)
                                    .ifPresent(date -> {
                                        draft.startDate = Optional.of(date);
                                        draft.startDateCitation = wikipediaCitation;
                                    });
                        }
                        if (osmHeightFactoid.isEmpty()) {
                            wikidata.height().ifPresent((height) -> {
                                addAdditionalFactoid(draft, "[Structure] has height = " + height, wikipediaCitation);
                            });
                        }
                        if (!draft.tags.has("building:levels")) {
                            wikidata.floors().ifPresent((floors) -> {
                                addAdditionalFactoid(draft, "[Structure] has floors = " + floors, wikipediaCitation);
                            });
                        }
                        if (osmArchitects.isEmpty()) {
                            wikidata.architects().forEach((architect) -> {
                                addAdditionalFactoid(draft, "[Architect] is [" + architect + "]", wikipediaCitation);
                            });
                        }
                        if (osmOwners.isEmpty()) {
                            wikidata.owners().forEach((owner) -> {
                                addAdditionalFactoid(draft, "[Owner] is [" + owner + "]", wikipediaCitation);
                            });
                        }
                        if (osmArchitectures.isEmpty()) {
                            // Architecture styles come from the record's entities under this
                            // property key; each label is written with its entity id in a trailing
                            // comment inside the factoid text.
                            wikidata.entities("P149").forEach((style) -> {
                                addAdditionalFactoid(draft, "[Structure] has architecture = [" + style.label()
                                        + "] <!-- Wikidata " + style.id() + " -->", wikipediaCitation);
                            });
                        }
                        if (osmMaterials.isEmpty()) {
                            wikidata.materials().forEach((material) -> {
                                addAdditionalFactoid(draft, OSMOverpassResult.structureMaterialFactoid(material),
                                        wikipediaCitation);
                            });
                        }
                    } catch (IOException | IllegalArgumentException ex) {
                        // Wikidata details are skipped when the record can't be loaded.
                    }
                });
            }
            // Each lifecycle tag is checked as an exact key or as a prefix, such as
            // construction:building. Several can match, and each adds its own condition factoid;
            // proposed and planned both map to surveyed.
            draft.tags.tagOrPrefix("proposed").ifPresent((f) -> {
                draft.other.add("[Structure] has condition = " + Condition.SURVEYED.toString().toLowerCase());
            });
            draft.tags.tagOrPrefix("planned").ifPresent((f) -> {
                draft.other.add("[Structure] has condition = " + Condition.SURVEYED.toString().toLowerCase());
            });
            draft.tags.tagOrPrefix("construction").ifPresent((f) -> {
                draft.other.add("[Structure] has condition = " + Condition.CONSTRUCTION.toString().toLowerCase());
            });
            draft.tags.tagOrPrefix("abandoned").ifPresent((f) -> {
                draft.other.add("[Structure] has condition = " + Condition.ABANDONED.toString().toLowerCase());
            });
            draft.tags.tagOrPrefix("ruined").ifPresent((f) -> {
                draft.other.add("[Structure] has condition = " + Condition.RUINED.toString().toLowerCase());
            });
            draft.tags.tagOrPrefix("demolished").ifPresent((f) -> {
                draft.other.add("[Structure] has condition = " + Condition.DESTROYED.toString().toLowerCase());
            });
            draft.tags.tagOrPrefix("razed").ifPresent((f) -> {
                draft.other.add("[Structure] has condition = " + Condition.DESTROYED.toString().toLowerCase());
            });
        }
        // Roads get a width factoid, explicit or inferred, and a material for four known surface
        // values; any other surface adds nothing.
        if (candidate.proposedType == Road.TYPE) {
            roadWidthFactoid(draft.tags).ifPresent(draft.other::add);
            draft.tags.tag("surface").ifPresent((surface) -> {
                switch (surface) {
                    case "gravel" -> draft.other.add("[Surface] has material = " + Material.Gravel.toString().toLowerCase());
                    case "concrete" -> draft.other.add("[Surface] has material = " + Material.Concrete.toString().toLowerCase());
                    case "unpaved" -> draft.other.add("[Surface] has material = " + Material.Soil.toString().toLowerCase());
                    case "cobblestone" -> draft.other.add("[Surface] has material = " + Material.PavingStones.toString().toLowerCase());
                    default -> {}
                }
            });
            draft.tags.tagOrPrefix("abandoned").ifPresent((f) -> {
                draft.other.add("[Surface] has condition = abandoned");
            });
        }
        // Rivers and streams only gain a width factoid, and only when the width tag can be read.
        if (candidate.proposedType == River.TYPE
                || candidate.proposedType == Stream.TYPE) {
            draft.tags.tag("width").flatMap(OSMOverpassResult::channelWidthFactoid)
                    .ifPresent(draft.other::add);
        }
        // Abandonment is the only condition recorded for rail tracks.
        if (candidate.proposedType == RailTracks.TYPE) {
            draft.tags.tagOrPrefix("abandoned").ifPresent((f) -> {
                draft.other.add("[Track] has condition = abandoned");
            });
        }
        return draft;
    }

    /**
     * Uses the library's material name in lower case when Material.of recognises the text, and
     * otherwise the trimmed OSM value, so an unknown material still yields a factoid.
     */
    static String structureMaterialFactoid(String material) {
        Material mappedMaterial = Material.of(material);
        String factoidMaterial = mappedMaterial == null
                ? material.trim()
                : mappedMaterial.toString().toLowerCase();
        return "[Structure] has material = [" + factoidMaterial + "]";
    }

    /**
     * Splits a tag that may hold several values on semicolons, trims each value, and drops blanks
     * and repeats while keeping first-seen order. For example "A; B;;A" gives [A, B], and an
     * absent tag gives an empty list.
     */
    static List<String> tagValues(JSONTags tags, String tagName) {
        return tags.tag(tagName).stream()
                .flatMap(value -> Arrays.stream(value.split(";")))
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .distinct()
                .toList();
    }

    /**
     * Height factoid in meters, or empty when the tag cannot be read. For example "250 cm" gives
     * "[Structure] has height = 2.5".
     */
    static Optional<String> structureHeightFactoid(String osmHeight) {
        return measurementInMeters(osmHeight)
                .map(height -> "[Structure] has height = " + formatMeters(height));
    }

    /**
     * The factoid takes the draft's name and location date, so both must already be set when this
     * is called.
     */
    private static void addAdditionalFactoid(DraftObject draft, String content, Citation citation) {
        draft.additionalFactoids.add(new Factoid(draft.name, draft.locationDate, content, citation));
    }

    /**
     * Width factoid for a water channel in meters, or empty when the tag cannot be read.
     */
    static Optional<String> channelWidthFactoid(String osmWidth) {
        return measurementInMeters(osmWidth)
                .map(width -> "[Channel] has width = " + formatMeters(width));
    }

    /**
     * A readable width tag takes precedence; otherwise the width is inferred from the highway
     * type. An inferred 8 m gives no factoid, which covers unknown types as well as secondary and
     * primary_link roads, whose table value is also 8. For example, highway=residential gives
     * "[Surface] has width = 6".
     */
    static Optional<String> roadWidthFactoid(JSONTags tags) {
        Optional<Double> explicitWidth = tags.tag("width").flatMap(OSMOverpassResult::measurementInMeters);
        if (explicitWidth.isPresent()) {
            return Optional.of("[Surface] has width = " + formatMeters(explicitWidth.get()));
        }
        double inferredWidth = inferredRoadWidthInMeters(tags);
        if (inferredWidth == DEFAULT_ROAD_WIDTH_METERS) {
            return Optional.empty();
        }
        return Optional.of("[Surface] has width = " + formatMeters(inferredWidth));
    }

    static double inferredRoadWidthInMeters(JSONTags tags) {
        // The highway value may sit under a prefixed key ending in ":highway". A road under
        // construction is classified by its construction tag instead. Values are matched in lower
        // case, and anything not listed gets the default.
        String roadType = tags.tagRegardlessOfPrefix("highway").orElse("").toLowerCase();
        if (roadType.equals("construction")) {
            roadType = tags.tag("construction").orElse("").toLowerCase();
        }
        return switch (roadType) {
            case "motorway" -> 16;
            case "trunk", "primary", "raceway" -> 10;
            case "secondary", "primary_link" -> 8;
            case "tertiary", "motorway_link", "trunk_link",
                    "secondary_link" -> 7;
            case "residential", "unclassified", "road", "living_street",
                    "tertiary_link" -> 6;
            case "pedestrian" -> 5;
            case "busway", "bus_guideway" -> 4;
            default -> DEFAULT_ROAD_WIDTH_METERS;
        };
    }

    /**
     * Returns meters, or empty for blank or unreadable text. Feet with inches are tried first:
     * "5'6\"" gives 5 × 0.3048 + 6 × 0.0254 = 1.6764. A feet value without an inch count falls
     * through to the single-unit pattern. Comma decimals, ranges and negative numbers do not match
     * and yield empty.
     */
    static Optional<Double> measurementInMeters(String osmMeasurement) {
        if (osmMeasurement == null || osmMeasurement.isBlank()) return Optional.empty();
        String normalized = osmMeasurement.trim().toLowerCase();
        Matcher feetAndInches = MEASUREMENT_FEET_AND_INCHES.matcher(normalized);
        if (feetAndInches.matches() && feetAndInches.group(2) != null) {
            double feet = Double.parseDouble(feetAndInches.group(1));
            double inches = Double.parseDouble(feetAndInches.group(2));
            return Optional.of((feet * 0.3048) + (inches * 0.0254));
        }
        Matcher numberAndUnit = MEASUREMENT_NUMBER_AND_UNIT.matcher(normalized);
        if (!numberAndUnit.matches()) return Optional.empty();
        double value = Double.parseDouble(numberAndUnit.group(1));
        String unit = numberAndUnit.group(2);
        // No unit means meters, as does any unit spelling that starts with meter or metre.
        if (unit == null || unit.equals("m") || unit.startsWith("meter") || unit.startsWith("metre")) {
            return Optional.of(value);
        }
        if (unit.equals("cm")) return Optional.of(value / 100);
        if (unit.equals("mm")) return Optional.of(value / 1000);
        if (unit.equals("ft") || unit.equals("feet") || unit.equals("foot") || unit.equals("'")) {
            return Optional.of(value * 0.3048);
        }
        if (unit.equals("in") || unit.startsWith("inch") || unit.equals("\"")) {
            return Optional.of(value * 0.0254);
        }
        return Optional.empty();
    }

    /**
     * Prints the decimal form without an exponent or trailing zeros, e.g. 6.0 prints as 6 and 2.5
     * as 2.5.
     */
    private static String formatMeters(double meters) {
        return BigDecimal.valueOf(meters).stripTrailingZeros().toPlainString();
    }
    
    public List<NameTypePair> asNameTypePairs() {
        ArrayList<NameTypePair> nameResults = new ArrayList<>();
        if (json == null) return nameResults;
        String enclosingCityName = this.enclosingCity == null ? null : this.enclosingCity.getReferenceSpelling();
        JsonArray elements = json.getJsonArray("elements");
        if (elements == null) return nameResults;
        // The parse must run first because it fills redundantAreaMemberWays, which the loop below
        // reads; a parse failure returns no pairs.
        try {
            parseElements();
        } catch (JSONException ex) {
            Exceptions.printStackTrace(ex);
            return nameResults;
        }
        // Iterates over the raw elements, so output follows response order and nodes are never
        // listed. A malformed element is printed and skipped without ending the loop.
        for (int i=0; i<elements.size(); i++) {
            try {
                JsonObject element = elements.getJsonObject(i);
                if (element.getString("type","").equals("way")
                        && redundantAreaMemberWays.contains(element.getJsonNumber("id").longValue())) {
                    continue;
                }
                if (element.getString("type","").equals("way") || element.getString("type","").equals("relation")) {
                    JSONTags tags = new JSONTags( element.getJsonObject("tags") );
                    if (tags != null) {
                        NameTypePair ntp = new NameTypePair(
                                element.getJsonNumber("id").longValue(),
                                OSMOverpassSuggestor.determineNameFromOSMTags(
                                        tags, enclosingCityName, element.getJsonNumber("id").longValue(), citation),
                                OSMOverpassSuggestor.determineTypeFromOSMTags(tags).orElse(null),
                                OSMOverpassSuggestor.determineSubTypeFromOSMTags(tags).orElse(null));
                        // Elements whose tags give no type are dropped before any filter is
                        // applied.
                        if ( ntp.proposedType != null ) {
                            if (!this.filterTypes.isEmpty()) {
                                boolean isFilteredIn = false;
                                for (RRObjectType type : this.filterTypes) {
                                    if (ntp.proposedType == type) isFilteredIn = true;
                                }
                                if (!isFilteredIn) continue;
                            }
                            if (excludeIfExistsAlready) {
                                // Each remaining candidate costs one database lookup by proposed
                                // name, and any match drops it.
                                RRObject object = RRObject.all(ntp.proposedName);
                                if (object != null) continue;
                            }
                            // Anonymous pairs are appended, one per element. A named pair merges
                            // into an already listed pair of the same type and equal name through
                            // addID; otherwise it goes to the front. The finished list therefore
                            // holds named pairs newest first, followed by anonymous ones in
                            // response order.
                            if (ntp.proposedName.isAnonymous()) {
                                nameResults.add(ntp);
                            }
                            else {
                                boolean isAlreadyOnList = false;
                                for (NameTypePair already : nameResults) {
                                    if (already.proposedType == ntp.proposedType 
                                            && already.proposedName.equals(ntp.proposedName)) {
                                        already.addID(ntp.ids.get(0));
                                        isAlreadyOnList = true;
                                    }
                                }
                                if (!isAlreadyOnList) {
                                    nameResults.add(0, ntp);
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return nameResults;
    }

    /**
     * Builds a response holding only the listed ways and relations, in their original order. Nodes
     * are left out, so the result carries tags and member lists but no coordinates; a null
     * response gives an empty element array.
     */
    JsonObject elements(List<Long> ids) {
        JsonArrayBuilder selected = Json.createArrayBuilder();
        if (json != null) {
            Set<Long> selectedIds = new HashSet<>(ids);
            for (JsonObject element : json.getJsonArray("elements").getValuesAs(JsonObject.class)) {
                String type = element.getString("type", "");
                if ((type.equals("way") || type.equals("relation"))
                        && selectedIds.contains(element.getJsonNumber("id").longValue())) {
                    selected.add(element);
                }
            }
        }
        return Json.createObjectBuilder().add("elements", selected).build();
    }
    
    public boolean isEmpty() {
        // Reports true until parseElements has filled the maps, even for a response that contains
        // elements.
        return coordinates.isEmpty() && ways.isEmpty() && relations.isEmpty();
    }
    
    /**
     * Convenience class for getting several strings from JSON tags.
     */
    public static class JSONTags {
        private final JsonObject json;
        
        /**
         * Creates a JSONTags object from a {@code JSONObject}.
         * @param o 
         */
        public JSONTags(JsonObject o) {
            this.json = o == null ? Json.createObjectBuilder().build() : o;
        }
        
        public JSONTags() {
            json = Json.createObjectBuilder().build();
        }
        
        public boolean has(String tagname) { return json.containsKey(tagname); }
        
        public int length() { return json.size(); }

        public String optString(String tagname) { return optString(tagname, ""); }
        
        public String optString(String tagname, String defaultValue) {
            // A missing key or JSON null gives the default. Strings are unwrapped, while numbers,
            // booleans and nested values come back as their JSON text, e.g. a numeric 5 as "5".
            JsonValue value = json.get(tagname);
            if (value == null || value.getValueType() == JsonValue.ValueType.NULL) return defaultValue;
            if (value.getValueType() == JsonValue.ValueType.STRING) return ((JsonString) value).getString();
            return value.toString();
        }
        
        public Optional<String> tag(String tagname) {
            // Empty when the key is absent or holds JSON null.
            return Optional.ofNullable( optString(tagname, null) );
        }
        
        public Optional<String> tagRegardlessOfPrefix(String tagname) {
            // The exact key wins. Otherwise it takes the first key, in the object's key order,
            // that ends in a colon plus the name, e.g. a key such as disused:highway when highway
            // itself is absent.
            String value = optString(tagname, null);
            if (value != null) {
                return Optional.of(value);
            }
            for (String key : json.keySet()) {
                if (key.endsWith(":" + tagname)) {
                    return Optional.ofNullable(optString(key, null));
                }
            }
            return Optional.empty();
        }
        
        /**
         * Returns a tag's value, whether prefixed for language or exact.
         * @param tagname
         * @return Optional string
         */
        public Optional<String> tagOrPrefix(String tagname) {
            String value = optString(tagname, null);
            if (value != null) {
                return Optional.of(value);
            }
            // The fallback takes the first key that starts with the name and a colon, e.g.
            // abandoned:railway when looking for abandoned.
            for (String key : json.keySet()) {
                if (key.startsWith(tagname + ":")) {
                    return Optional.ofNullable(optString(key, null));
                }
            }
            return Optional.empty();
        }
        
        /**
         * Returns true if a tag exists, whether prefixed for language or not.
         * @param tagname
         * @return true, if the tag exists
         */
        public boolean hasOrPrefix(String tagname) {
            // A key holding JSON null still counts as present here, unlike with tag.
            if (this.has(tagname)) return true;
            for (String key : json.keySet()) {
                if (key.startsWith(tagname + ":")) {
                    return true;
                }
            }
            return false;
        }
        
        /**
         * Same as hasOrPrefix, but matches keys ending in a colon plus the name.
         */
        public boolean hasRegardlessOfPrefix(String tagname) {
            if (this.has(tagname)) return true;
            for (String key : json.keySet()) {
                if (key.endsWith(":" + tagname)) {
                    return true;
                }
            }
            return false;
        }
        
        public static JSONTags fromParent(JsonObject parent) {
            // An element without tags gets an empty tag set.
            return new JSONTags(parent.getJsonObject("tags"));
        }
        
    }

    /**
     * Parsed relation holding its raw members array, its tags and proposed type and, after
     * resolveLinks, its role-filtered member ways with nested relations flattened.
     */
    protected static class Relation {
        long id;
        JSONTags tags;
        JsonArray waylinks;
        RRObjectType type;
        ArrayList<Way> ways = new ArrayList<>();

        public Relation(JsonObject json) throws JSONException {
            tags = JSONTags.fromParent(json);
            id = json.getJsonNumber("id").longValue();
            waylinks = json.getJsonArray("members");
            type = OSMOverpassSuggestor.determineTypeFromOSMTags(tags).orElse(null);
        }
        
        public void resolveLinks(HashMap<Long,Way> results_ways, HashMap<Long,Coordinate> results_coordinates, 
                HashMap<Long,Relation> results_relations) {
            // Stores outer and role-less members, with roles respected; inner rings are left out.
            this.ways = memberWays(results_ways, results_relations, false);
        }

        private ArrayList<Way> memberWays(HashMap<Long, Way> results_ways,
                HashMap<Long, Relation> results_relations, boolean includeInner) {
            return memberWays(results_ways, results_relations, includeInner, true);
        }

        /**
         * Each call walks the member tree afresh with its own visited set, so the result reflects
         * the given flags and leaves the stored ways list untouched.
         */
        private ArrayList<Way> memberWays(HashMap<Long, Way> results_ways,
                HashMap<Long, Relation> results_relations, boolean includeInner,
                boolean respectRoles) {
            ArrayList<Way> members = new ArrayList<>();
            collectMembers(results_ways, results_relations, includeInner, respectRoles,
                    new HashSet<>(), members);
            return members;
        }

        private void collectMembers(HashMap<Long, Way> results_ways,
                HashMap<Long, Relation> results_relations, boolean includeInner,
                boolean respectRoles, Set<Long> visited, List<Way> members) {
            // Each relation is entered at most once per walk, which stops cycles and repeated
            // nested relations. A relation with no members array contributes nothing.
            if (!visited.add(id) || waylinks == null) {
                return;
            }
            for (int m = 0; m < waylinks.size(); m++) {
                try {
                    JsonObject member = waylinks.getJsonObject(m);
                    String mtype = member.getString("type");
                    long mref = member.getJsonNumber("ref").longValue();
                    String mrole = member.getString("role", "");
                    // Inner members are dropped whenever includeInner is false, whether or not
                    // roles are respected.
                    if (mrole.equals("inner") && !includeInner) {
                        continue;
                    }
                    // With roles respected, an area keeps only outer and role-less members, plus
                    // inner ones when asked.
                    if (respectRoles
                            && OSMOverpassSuggestor.isArea(tags)
                            && !mrole.isEmpty()
                            && !mrole.equals("outer")
                            && (!includeInner || !mrole.equals("inner"))) {
                        continue;
                    }
                    // A waterway relation keeps only main_stream and role-less members.
                    if (respectRoles
                            && tags.optString("type").equals("waterway")
                            && !mrole.isEmpty()
                            && !mrole.equals("main_stream")) {
                        continue;
                    }
                    // A route relation keeps only forward, backward and role-less members.
                    if (respectRoles
                            && tags.optString("type").equals("route")
                            && !mrole.isEmpty()
                            && !mrole.equals("forward")
                            && !mrole.equals("backward")) {
                        continue;
                    }
                    // Ways missing from the response are skipped. A way reached twice through
                    // different paths is kept once, at its first position.
                    Way way = mtype.equals("way") ? results_ways.get(Long.valueOf(mref)) : null;
                    if (way != null && !members.contains(way)) {
                        members.add(way);
                    }
                    // Nested relations are flattened in place; the walk's flags carry over, but
                    // each nested relation's role rules use its own tags.
                    if (mtype.equals("relation")) {
                        Relation relation = results_relations.get(mref);
                        if (relation != null) {
                            relation.collectMembers(results_ways, results_relations, includeInner,
                                    respectRoles, visited, members);
                        }
                    }
                } catch (Exception ex) {
                    // A malformed member is printed and skipped, and the rest of the list is still
                    // read.
                    ex.printStackTrace();
                }
            }
        }
        
        public List<Way> ways() {
            return ways;
        }
        
    }
    
    /**
     * Parsed way holding its node id list and, after resolveLinks, the shared Coordinate objects.
     * The first and last points are kept for end matching by identity.
     */
    protected static class Way {
        long id;
        JSONTags tags;
        JsonArray nodelinks;
        RRObjectType type;
        ArrayList<Coordinate> coordinates = null;
        Coordinate first = null;
        Coordinate last = null;
        private boolean isResolved = false;
        
        /**
         * Parses a JSON object containing a way, gathering its node IDs.  These node IDs
         * can later be used to pull the Coordinate objects from a list of result nodes.
         * @param json
         * @throws JSONException 
         */
        public Way(JsonObject json) throws JSONException {
            tags = JSONTags.fromParent(json);
            id = json.getJsonNumber("id").longValue();
            nodelinks = json.getJsonArray("nodes");
            type = OSMOverpassSuggestor.determineTypeFromOSMTags(tags).orElse(null);
        }
        
        public void resolveLinks(HashMap<Long,Coordinate> results_coordinates) {
            // Resolution runs only once. A way with no nodes ends up with an empty list and null
            // ends.
            if (isResolved) return;
            isResolved = true;
            this.coordinates = new ArrayList<>();
            if (this.nodelinks == null || this.nodelinks.isEmpty()) {
                return;
            }
            for (int j=0; j<this.nodelinks.size(); j++) {
                try {
                    // One missing or unreadable node discards all of the way's points, so
                    // hasGeometry turns false and path and ring building ignore the way; a partial
                    // line is never kept.
                    Coordinate c = results_coordinates.get( this.nodelinks.getJsonNumber(j).longValue() );
                    if (c != null) this.coordinates.add(c);
                    else { this.coordinates.clear(); return; }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    this.coordinates.clear();
                    return;
                }
            }
            this.first = coordinates.get(0);
            this.last = coordinates.get(coordinates.size()-1);
        }
        
        /**
         * Compares this way's ends with the ends of a coordinate list by identity, in fixed order:
         * head to head, head to tail, tail to head, then tail to tail. The first match wins.
         */
        public LinkType linksTo(List<Coordinate> other) {
            if (coordinates == null || other == null) {
                throw new IllegalStateException("Way has not had its node links to coordinates resolved.");
            }
            if (first == other.get(0)) return LinkType.HEAD2HEAD;
            if (first == other.get(other.size()-1)) return LinkType.HEAD2TAIL;
            if (last == other.get(0)) return LinkType.TAIL2HEAD;
            if (last == other.get(other.size()-1)) return LinkType.TAIL2TAIL;
            return LinkType.NONE;
        }
        
        /**
         * Same end comparison as the list version, against another resolved way's end nodes.
         */
        public LinkType linksTo(Way other) {
            if (coordinates == null || other.coordinates == null) {
                throw new IllegalStateException("Way has not had its node links to coordinates resolved.");
            }
            if (first == other.first) return LinkType.HEAD2HEAD;
            if (first == other.last) return LinkType.HEAD2TAIL;
            if (last == other.first) return LinkType.TAIL2HEAD;
            if (last == other.last) return LinkType.TAIL2TAIL;
            return LinkType.NONE;
        }
        
        public List<Coordinate> coordinates() { return this.coordinates; }

        public boolean hasGeometry() {
            // Needs at least two resolved points; an unresolved way, or one with a missing node,
            // has none.
            return coordinates != null && coordinates.size() >= 2;
        }
        
        public List<Coordinate> coordinatesInReverse() {
            // Returns a reversed shallow copy, leaving the way's own list in node order.
            List clone = (List) this.coordinates.clone();
            Collections.reverse(clone);
            return clone;
        }

        public boolean isClosed() {
            // A closed way starts and ends on the same node object; open means it has two distinct
            // end nodes.
            return hasGeometry() && first == last;
        }

        public boolean isOpen() {
            return hasGeometry() && first != last;
        }
        
        /**
         * Gets the shortest distance from this WaySegment to the given Coordinate.  If
         * this WaySegment has not been resolved, this throws an IllegalStateException.
         * @param toCoordinate
         * @return 
         */
        public double distance(Coordinate toCoordinate) {
            if (coordinates == null) {
                throw new IllegalStateException("WaySegment has not had its node links to coordinates resolved.");
            }
            // Takes the smallest distance to any vertex, not to the segments between them, so a
            // point near the middle of a long straight segment can still measure as far.
            double d = Double.MAX_VALUE;
            for (Coordinate c : coordinates) {
                double d_test = Projection.Equirectangular.getDistanceAsRadians(c, toCoordinate);
                if (d_test < d) d = d_test;
            }
            return d;
        }
        
    }
    
    /**
     * Names which end of one way meets which end of the other chain, with the first word naming
     * this way's end; HEAD is the first point.
     */
    enum LinkType { NONE, HEAD2HEAD, HEAD2TAIL, TAIL2HEAD, TAIL2TAIL, MIDDLE2HEAD, MIDDLE2TAIL }
    
    /**
     * Static helpers that chain ways sharing end nodes into coordinate lists and rings, and find
     * connectors between them. All end matching is by Coordinate identity.
     */
    protected static class WayCombiner {

        /**
         * Finds bridge and tunnel ways that close gaps between selected ways of the same route.
         * They are returned in discovery order, without duplicates.
         */
        static List<Way> structuralConnections(List<Way> selected, List<Way> candidates) {
            ArrayList<Way> connectors = new ArrayList<>();
            IdentityHashMap<Coordinate, List<Way>> byEndpoint = new IdentityHashMap<>();
            for (Way way : candidates) {
                // A bridge or tunnel tag with any value other than blank or no marks a structure.
                // Candidates that are closed, already selected or not structures are not indexed.
                boolean structure = (!way.tags.optString("bridge").isBlank()
                        && !way.tags.optString("bridge").equals("no"))
                        || (!way.tags.optString("tunnel").isBlank()
                        && !way.tags.optString("tunnel").equals("no"));
                if (!structure || selected.contains(way) || way.isClosed()) {
                    continue;
                }
                // Each connector is indexed under both of its end nodes, so the search can walk it
                // in either direction.
                byEndpoint.computeIfAbsent(way.first, key -> new ArrayList<>()).add(way);
                byEndpoint.computeIfAbsent(way.last, key -> new ArrayList<>()).add(way);
            }
            for (Way source : selected) {
                // Only selected ways with a route key start a search.
                String routeKey = OSMOverpassSuggestor.routeKey(source.tags);
                if (routeKey.isEmpty()) {
                    continue;
                }
                for (Coordinate start : List.of(source.first, source.last)) {
                    if (!byEndpoint.containsKey(start)) {
                        continue;
                    }
                    // Breadth-first search over connector end nodes, starting from this end of the
                    // source. enteredBy records the connector used to reach each node and also
                    // serves as the visited set.
                    ArrayDeque<Coordinate> pending = new ArrayDeque<>();
                    IdentityHashMap<Coordinate, Way> enteredBy = new IdentityHashMap<>();
                    pending.add(start);
                    enteredBy.put(start, null);
                    while (!pending.isEmpty()) {
                        Coordinate endpoint = pending.remove();
                        // A node counts as a meeting point when another selected way with the same
                        // route key and the same name begins or ends there; the start node itself
                        // never counts.
                        boolean rejoined = endpoint != start && selected.stream().anyMatch(target -> {
                            return target != source
                                    && routeKey.equals(OSMOverpassSuggestor.routeKey(target.tags))
                                    && OSMRouteName.same(
                                            source.tags.optString("name"), target.tags.optString("name"))
                                    && (target.first == endpoint || target.last == endpoint);
                        });
                        if (rejoined) {
                            // Walks back from the meeting node to the start along enteredBy and
                            // adds every connector on the way. For example, if the source ends at
                            // S, bridge B1 runs from S to X, tunnel T1 runs from X to E, and the
                            // target starts at E, both B1 and T1 are added. The search does not
                            // continue past a meeting node.
                            for (Coordinate previous = endpoint; previous != start; ) {
                                Way connector = enteredBy.get(previous);
                                if (!connectors.contains(connector)) {
                                    connectors.add(connector);
                                }
                                previous = connector.first == previous ? connector.last : connector.first;
                            }
                            continue;
                        }
                        for (Way next : byEndpoint.getOrDefault(endpoint, List.of())) {
                            // Connectors with a different route key are never crossed.
                            if (!routeKey.equals(OSMOverpassSuggestor.routeKey(next.tags))) {
                                continue;
                            }
                            Coordinate other = next.first == endpoint ? next.last : next.first;
                            if (!enteredBy.containsKey(other)) {
                                enteredBy.put(other, next);
                                pending.add(other);
                            }
                        }
                    }
                }
            }
            return connectors;
        }
        
        public static List<Coordinate> createCombinedContiguousCoordinateListFromMultipleWays(
                Way startingSegment, List<Way> ways) {
            // Chains without closing a ring, using a fresh used list.
            ArrayList<Way> waysAlreadyUsed = new ArrayList<>();
            return createCombinedContiguousCoordinateListFromMultipleWays(
                    startingSegment, ways, waysAlreadyUsed);
        }
        
        /**
         * Combines a list of WaySegment objects into a contiguous list of coordinates.  The 
         * WaySegment provided as the starting point will be assumed to have been "used up".
         * @param startingSegment
         * @param ways
         * @param waysAlreadyUsed
         * @return 
         */
        public static List<Coordinate> createCombinedContiguousCoordinateListFromMultipleWays(
                Way startingSegment, List<Way> ways, ArrayList<Way> waysAlreadyUsed) {
            return createCombinedContiguousCoordinateListFromMultipleWays(
                    startingSegment, ways, waysAlreadyUsed, false);
        }

        private static List<Coordinate> createCombinedContiguousCoordinateListFromMultipleWays(
                Way startingSegment, List<Way> ways, ArrayList<Way> waysAlreadyUsed,
                boolean closeRing) {
            // A missing starting segment, or one with no points, gives an empty list.
            if (startingSegment == null 
                    || startingSegment.coordinates() == null
                    || startingSegment.coordinates().isEmpty()) {
                return List.of();
            }
            if (closeRing) {
                return createClosedRing(startingSegment, ways, waysAlreadyUsed);
            }
            List<Coordinate> resultsSoFar = new ArrayList<>( startingSegment.coordinates() );
            // A start already used elsewhere returns only its own points.
            if (waysAlreadyUsed.contains(startingSegment)) return resultsSoFar;
            waysAlreadyUsed.add(startingSegment);
            boolean stillFindingLinks = true;
            // Repeats full passes over the list until one adds nothing, so a way listed before its
            // neighbour is picked up on a later pass. Each attachment keeps the shared end node
            // once: chain [A,B] and way [C,A] meet tail to head, giving [C,A,B].
            while (stillFindingLinks) {
                stillFindingLinks = false;
                for (Way testway : ways) {
                    if (testway == null 
                            || testway.coordinates() == null 
                            || testway.coordinates().isEmpty()
                            || waysAlreadyUsed.contains(testway)) {
                        continue;
                    }
                    // Ways that touch only an interior point of the chain get NONE and are left
                    // out, so branches are dropped. Where several ways meet one end, the first in
                    // list order wins.
                    LinkType link = testway.linksTo(resultsSoFar);
                    switch (link) {
                        case HEAD2HEAD:
                            // The way starts where the chain starts, so its reversed points minus
                            // the shared node go in front.
                            resultsSoFar.addAll(0, testway.coordinatesInReverse().subList(0, testway.coordinates().size() - 1));
                            break;
                        case HEAD2TAIL:
                            // The way starts where the chain ends, so its points after the shared
                            // node are appended.
                            resultsSoFar.addAll(testway.coordinates().subList(1, testway.coordinates().size()));
                            break;
                        case TAIL2HEAD:
                            // The way ends where the chain starts, so its points before the shared
                            // node go in front.
                            resultsSoFar.addAll(0, testway.coordinates().subList(0, testway.coordinates().size() - 1));
                            break;
                        case TAIL2TAIL:
                            // The way ends where the chain ends, so its reversed points after the
                            // shared node are appended.
                            resultsSoFar.addAll(testway.coordinatesInReverse().subList(1, testway.coordinates().size()));
                            break;
                    }
                    if (link != LinkType.NONE) {
                        stillFindingLinks = true;
                        waysAlreadyUsed.add(testway);
                    }
                }
            }
            return resultsSoFar;
        }

        private static List<Coordinate> createClosedRing(Way starting, List<Way> ways,
                ArrayList<Way> used) {
            // A closed way is a ring by itself. Otherwise, a breadth-first search over unused,
            // open ways with geometry runs from the start's last node until it reaches the start's
            // first node, which finds the closing chain with the fewest ways.
            if (starting.isClosed()) {
                used.add(starting);
                return new ArrayList<>(starting.coordinates());
            }
            ArrayDeque<Coordinate> pending = new ArrayDeque<>();
            IdentityHashMap<Coordinate, Way> enteredBy = new IdentityHashMap<>();
            pending.add(starting.last);
            enteredBy.put(starting.last, null);
            while (!pending.isEmpty()) {
                Coordinate endpoint = pending.remove();
                // Traces back through enteredBy from the start's first node to its last node, then
                // reverses the list so the ways run outward from the start's last node. Only those
                // ways are chained onto the start, which also marks them as used.
                if (endpoint == starting.first) {
                    ArrayList<Way> ringWays = new ArrayList<>();
                    while (endpoint != starting.last) {
                        Way way = enteredBy.get(endpoint);
                        ringWays.add(way);
                        endpoint = way.first == endpoint ? way.last : way.first;
                    }
                    Collections.reverse(ringWays);
                    return createCombinedContiguousCoordinateListFromMultipleWays(
                            starting, ringWays, used, false);
                }
                for (Way way : ways) {
                    if (way == starting || used.contains(way) || !way.hasGeometry() || way.isClosed()) {
                        continue;
                    }
                    Coordinate next = way.first == endpoint ? way.last
                            : (way.last == endpoint ? way.first : null);
                    if (next != null && !enteredBy.containsKey(next)) {
                        enteredBy.put(next, way);
                        pending.add(next);
                    }
                }
            }
            // When no closing chain exists, the start is not marked used, so it can still close as
            // part of a later ring; the caller drops the empty result.
            return List.of();
        }
        
        /**
         * Gets the WaySegment in the given list which comes closest to the given Coordinate.
         * @param list
         * @param toCoordinate
         * @return 
         */
        public static Way getClosest(List<Way> list, Coordinate toCoordinate) {
            // A null coordinate returns the first way that has points. Otherwise the way with the
            // nearest vertex wins, with earlier ways winning ties, and null comes back when no way
            // has points.
            Way best = null;
            double d = Double.MAX_VALUE;
            for (Way w : list) {
                if (w == null 
                        || w.coordinates() == null 
                        || w.coordinates().isEmpty()) continue;
                if (toCoordinate == null) return w;
                double d_test = w.distance(toCoordinate);
                if (d_test < d) {
                    best = w;
                    d = d_test;
                }
            }
            return best;
        }
        
        public static boolean areWaysParallelLanes(Way one, Way two) {
            // Both ways need a oneway tag, with any value, and must run in opposite directions:
            // each one's start within 20 m of the other's end. Those two end checks start the
            // close count at 2. Each vertex of the first way that has a vertex of the second
            // within 20 m adds one. The result is true once the count passes 10, and false once
            // more than 10 vertices lack a close partner. A first way with fewer than 9 vertices
            // is therefore never judged parallel, and the test is not symmetric.
            if (one.tags.has("oneway") && two.tags.has("oneway")) {
                double dist1 = Projection.Equirectangular.getDistanceInM(one.first, two.last);
                double dist2 = Projection.Equirectangular.getDistanceInM(one.last, two.first);
                if (dist1 > 20.0 || dist2 > 20.0) return false;
                int confirmedClosePoints = 2, confirmedFarPoints = 0;
                for (Coordinate c1 : one.coordinates()) {
                    boolean foundAClosePoint = false;
                    for (Coordinate c2 : two.coordinates()) {
                        double dist = Projection.Equirectangular.getDistanceInM(c1, c2);
                        if (dist < 20.0) {
                            foundAClosePoint = true;
                            confirmedClosePoints++;
                            break;
                        }
                    }
                    if (!foundAClosePoint) confirmedFarPoints++;
                    if (confirmedClosePoints > 10) return true;
                    if (confirmedFarPoints > 10) return false;
                }
            }
            return false;
        }

    }
    
}
