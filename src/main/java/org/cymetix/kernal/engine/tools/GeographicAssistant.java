/*
 * Geographic helpers for the current world: date-aware spatial queries over world objects, unions
 * of bounds across a timeline, placement of new coordinates near another object, and
 * simplification of region, path and footprint outlines. Region and element3d polygon
 * simplification both go through simplifyRing. It alternates JTS topology-preserving
 * simplification with postProcessRing, a linked-list pass that drops near-duplicate or nearly
 * straight vertices and, for angular profiles, rebuilds cut-off corners and removes small wall
 * steps. Each candidate ring is checked for JTS validity and non-zero area, and the last good ring
 * is kept when a check fails. Paths are thinned by a separate single-pass angle and distance test.
 * Placement helpers combine random offsets, terrain lookups with timeouts and a static cache of
 * river mouths.
 */
package org.cymetix.kernal.engine.tools;

import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.StreamSupport;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineSegment;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.simplify.TopologyPreservingSimplifier;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.api.data.CoordinateRelativePosition;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.Path;
import org.cymetix.api.data.Projection;
import org.cymetix.api.data.Region;
import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.ObjectDistanceComparator;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.UnresolvedLinkException;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.edit.EditorPolicy;
import org.cymetix.model.demography.Person;
import org.cymetix.model.demography.Population;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.government.Province;
import org.cymetix.model.organization.military.Army;
import org.cymetix.model.organization.military.Battle;
import org.cymetix.model.organization.military.War;
import org.cymetix.model.technology.vehicle.Ship;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.relationship.LocationData;
import org.cymetix.model.world.location.relationship.Movement;
import org.cymetix.model.world.location.relationship.MovementData;
import org.cymetix.model.world.location.relationship.TerritoryData;
import org.cymetix.model.world.planet.Island;
import org.cymetix.model.world.planet.PlanetMap;
import org.cymetix.model.world.route.Anchorage;
import org.cymetix.model.world.route.River;
import org.cymetix.model.world.route.relationship.RouteData;
import org.cymetix.model.world.structure.Building;
import org.cymetix.model.world.structure.Wall;

/**
 * Static helpers whose only mutable state is the river-mouth cache; every world query reads
 * Directory.getCurrentWorld() at call time.
 */
public class GeographicAssistant {
	
	/**
	 * Smallest vertex spacing kept in projected rings, and the lower bound for wall-step tolerance
	 * and wall-support deviation. Region rings are projected to meters, so there it is 10 cm;
	 * element3d polygons are simplified in their own units, so there it is 0.1 of those units.
	 */
	private static final double MINIMUM_REALISTIC_VERTEX_SPACING_IN_METERS = 0.1; // meters
	
	/**
	 * Returns each geographic object that exists on date and whose state bounds contain center,
	 * with TYPICAL_CITY_RADIUS_IN_RADIANS passed as the margin. Objects with no location, or with
	 * no bounds, are filtered out before contains is called.
	 */
	public static List<RRObject> determineIntersectingTerrain(Coordinate center, CalendarDate date) {
		return Directory.getCurrentWorld().objectsGeographic()
				.filter(o -> o.existsOn(date))
				.filter(o -> o.stateOn(date).location() != null)
				.filter(o -> ((Location) o.stateOn(date).location()).getBounds()!=null)
				.filter(o -> ((Location) o.stateOn(date).location()).getBounds().contains(center, GeographicAssistant.TYPICAL_CITY_RADIUS_IN_RADIANS))
				.toList();
	}
	
	/**
	 * Unions the bounds of every state in the object's timeline. The accumulators start inverted
	 * (west +π, east −π, north −π/2, south +π/2), so the first real bounds replace them. If no
	 * state yields bounds, that inverted box is returned unchanged.
	 */
	public static CoordinateBounds determineWidestGeographicExtent(RRObject objectWithLocation) {
		double westLongitude_temp = Math.PI;
		double eastLongitude_temp = -Math.PI;
		double northLatitude_temp = -Math.PI/2;
		double southLatitude_temp = Math.PI/2;
		
		for(State s : objectWithLocation.timeline().navigator()) {
			Location location = s.location();
			
			CoordinateBounds location_bounds = null;
			
			// Point-like locations become a small box around the point. Any exception while
			// reading a state leaves location_bounds null, so that state is skipped.
			try {
			if(location == null)
				continue;
			else if(location instanceof TerritoryData)
				location_bounds = ((TerritoryData)location).getBounds();
			else if(location instanceof RouteData)
				location_bounds = ((RouteData)location).route().getBounds();
			else if(location instanceof LocationData)
				location_bounds = new CoordinateBounds(((LocationData)location).location(),30/PlanetMap.EARTH.getCircumferenceAtEquator()*2*Math.PI);
			else if(location instanceof MovementData)
				location_bounds = new CoordinateBounds(((MovementData)location).location(),30/PlanetMap.EARTH.getCircumferenceAtEquator()*2*Math.PI);
			}catch(Exception e) {}
			
			if(location_bounds==null)
				continue;
			
			// Edges only move outward: west and south take the minimum, east and north take the
			// maximum.
			westLongitude_temp = location_bounds.westLongitude < westLongitude_temp ? location_bounds.westLongitude : westLongitude_temp;
			eastLongitude_temp = location_bounds.eastLongitude > eastLongitude_temp ? location_bounds.eastLongitude : eastLongitude_temp;
			northLatitude_temp = location_bounds.northLatitude > northLatitude_temp ? location_bounds.northLatitude : northLatitude_temp;
			southLatitude_temp = location_bounds.southLatitude< southLatitude_temp ? location_bounds.southLatitude  : southLatitude_temp;
		}
		
		return new CoordinateBounds(westLongitude_temp, eastLongitude_temp, northLatitude_temp, southLatitude_temp);
	}
	
	/**
	 * Same union as determineWidestGeographicExtent, but over the objects related to this one in
	 * each state, each read on that state's date. An UnresolvedLinkException from the relationship
	 * list skips the whole state. Any exception for one related object skips only that object.
	 * Both kinds are printed to standard error.
	 */
	public static CoordinateBounds determineWidestGeographicExtentOfRelatedObjects(RRObject objectWithOutLocation) {
		double westLongitude_temp = Math.PI;
		double eastLongitude_temp = -Math.PI;
		double northLatitude_temp = -Math.PI/2;
		double southLatitude_temp = Math.PI/2;
		
		for(State s : objectWithOutLocation.timeline().navigator()) {
			try {
			for(RRObject other : s.relationships().skipUnresolved(Directory.getCurrentWorld()).objectList()) {
				try {
				// Reading the related object on this state's date keeps the union aligned with
				// this object's own timeline.
				State other_s = other.stateOn(s.date());
				
				Location location = other_s.location();
				
				CoordinateBounds location_bounds = null;
				
				if(location == null)
					continue;
				else if(location instanceof TerritoryData)
					location_bounds = ((TerritoryData)location).getBounds();
				else if(location instanceof RouteData)
					location_bounds = ((RouteData)location).route().getBounds();
				else if(location instanceof LocationData)
					location_bounds = new CoordinateBounds(((LocationData)location).location(),30/PlanetMap.EARTH.getCircumferenceAtEquator()*2*Math.PI);
				else if(location instanceof MovementData)
					location_bounds = new CoordinateBounds(((MovementData)location).location(),30/PlanetMap.EARTH.getCircumferenceAtEquator()*2*Math.PI);
				
				if(location_bounds==null)
					continue;
				
				westLongitude_temp = location_bounds.westLongitude < westLongitude_temp ? location_bounds.westLongitude : westLongitude_temp;
				eastLongitude_temp = location_bounds.eastLongitude > eastLongitude_temp ? location_bounds.eastLongitude : eastLongitude_temp;
				northLatitude_temp = location_bounds.northLatitude > northLatitude_temp ? location_bounds.northLatitude : northLatitude_temp;
				southLatitude_temp = location_bounds.southLatitude< southLatitude_temp ? location_bounds.southLatitude  : southLatitude_temp;
				
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			}catch(UnresolvedLinkException e) {
				e.printStackTrace();
			}
		}
		
		return new CoordinateBounds(westLongitude_temp, eastLongitude_temp, northLatitude_temp, southLatitude_temp);
	}
	
	/**
	 * Walls only, and with a margin one fifth of TYPICAL_CITY_RADIUS_IN_RADIANS, which is an arc
	 * of 20 along the equator.
	 */
	public static List<RRObject> determineIntersectingWalls(Coordinate center, CalendarDate date) {
		return Directory.getCurrentWorld().objects(Wall.TYPE)
				.filter(o -> o.existsOn(date)) // filter out any not existing on date
				.filter(o -> o.stateOn(date).location() != null) // filter out any without locational data
				.filter(o -> ((Location) o.stateOn(date).location()).getBounds()!=null)
				.filter(o -> ((Location) o.stateOn(date).location()).getBounds().contains(center, GeographicAssistant.TYPICAL_CITY_RADIUS_IN_RADIANS/5))  // filter out ones whose bounds are too far from center
				.toList();
	}
	
	/**
	 * An arc of 100 along the equator, in the circumference's length unit, converted to radians.
	 * Static initialization finishes before any lambda that reads it can run.
	 */
	public static final double TYPICAL_CITY_RADIUS_IN_RADIANS = 100d*2*Math.PI/PlanetMap.EARTH.getCircumferenceAtEquator();
	
	/**
	 * Keeps at most 10 armies, battles or wars that exist on date and lie within maxRadiusInM of
	 * center by equirectangular distance. They are ordered nearest first by
	 * ObjectDistanceComparator for the same center and date.
	 */
	public static List<RRObject> determineNearbyArmiesAndBattles(Coordinate center, CalendarDate date, double maxRadiusInM) {
		ObjectDistanceComparator comparator = new ObjectDistanceComparator(center, date);
		
		return Directory.getCurrentWorld().objects()
				.filter(o -> o.type() == Army.TYPE || o.type() == Battle.TYPE || o.type() == War.TYPE) // filter out all object types except armies, battles, wars
				.filter(o -> o.existsOn(date)) // filter out any not existing on date
				.filter(o -> o.stateOn(date).location() != null) // filter out any without locational data
				.filter(o -> Projection.Equirectangular.getDistanceInM(center, o.stateOn(date).coordinate()) <= maxRadiusInM) // filter out ones that too far away
				.sorted(comparator)
				.limit(10) // keep only the nearest ones
				.toList();
	}
	
	/**
	 * NATURAL keeps only the generic steps; postProcessRing also turns off near-duplicate merging
	 * beyond 0.1 and angle-based vertex removal for it. ANGULAR adds bevel-corner reconstruction,
	 * and BUILDING also removes small steps in straight walls.
	 */
	public enum SimplificationProfile {
		NATURAL(false, false),
		ANGULAR(true, false),
		BUILDING(true, true);
		
		private final boolean reconstructCorners;
		private final boolean cleanWallSteps;
		
		SimplificationProfile(boolean reconstructCorners, boolean cleanWallSteps) {
			this.reconstructCorners = reconstructCorners;
			this.cleanWallSteps = cleanWallSteps;
		}
	}
	
	/**
	 * strength scales the simplification tolerance. 0 returns the ring without simplifying it, and
	 * negative or non-finite values are rejected at construction.
	 */
	public record SimplificationOptions(SimplificationProfile profile, float strength) {
		public SimplificationOptions {
			Objects.requireNonNull(profile);
			if(!Float.isFinite(strength) || strength < 0f)
				throw new IllegalArgumentException("Simplification strength must be finite and non-negative");
		}
		
		/**
		 * Editor levels map to strength as NONE 0 (no simplification), MINIMAL 1, MAXIMAL 3.
		 */
		public static SimplificationOptions automatic(SimplificationProfile profile, EditorPolicy.SimplificationLevel level) {
			float strength = switch(level) {
				case NONE -> 0;
				case MINIMAL -> 1;
				case MAXIMAL -> 3;
			};
			return new SimplificationOptions(profile, strength);
		}
		
		public static SimplificationOptions manual(SimplificationProfile profile, float strength) {
			return new SimplificationOptions(profile, strength);
		}
	}
	
	/**
	 * Default is the NATURAL profile at strength 1.
	 */
	public static Region.Editable normalizePrecision(Region r) {
		return normalizePrecision(r, 1f);
	}
	
	public static Region.Editable normalizePrecision(Region r, EditorPolicy.SimplificationLevel level) {
		return normalizePrecision(r, SimplificationOptions.automatic(SimplificationProfile.NATURAL, level));
	}
	
	public static Region.Editable normalizePrecision(Region r, float tightness) {
		return normalizePrecision(r, SimplificationOptions.manual(SimplificationProfile.NATURAL, tightness));
	}
	
	/**
	 * Passing no required point means the fallback to the unsimplified ring never triggers.
	 */
	public static Region.Editable normalizePrecision(Region r, SimplificationOptions options) {
		return normalizePrecision(r, options, null);
	}
	
	/**
	 * Projects the border onto a flat local plane in meters around the bounds center, simplifies
	 * it there, and maps each surviving point back. When requiredPoint is given and the original
	 * ring covers it but the simplified ring does not, the original projected ring is used
	 * instead.
	 */
	public static Region.Editable normalizePrecision(Region r, SimplificationOptions options, Coordinate requiredPoint) {
		Region.Editable output = new Region.Editable();
		
		// An empty region yields an empty editable region rather than an error.
		if(r.getNumberOfBorderCoordinates()==0)
			return output;
		
		CoordinateBounds bounds = r.getBounds();
		double latitude = (bounds.northLatitude + bounds.southLatitude) / 2;
		double longitude = (bounds.westLongitude + bounds.eastLongitude) / 2;
		// A single scale per axis, taken at the middle latitude, keeps distances accurate near the
		// center; they drift toward the north and south edges of tall regions.
		double latitudeScale = Projection.Equirectangular.getMPerLatitude(latitude);
		// Clamped above zero so the unprojection below never divides by zero where meters per
		// longitude vanish near the poles.
		double longitudeScale = Math.max(1e-6, Projection.Equirectangular.getMPerLongitudeAtLatitude(latitude));
		HashMap<org.locationtech.jts.geom.Coordinate, Coordinate> originals = new HashMap<>();
		ArrayList<org.locationtech.jts.geom.Coordinate> ring = new ArrayList<>();
		for(Coordinate c : r.getBorderAsCoordinates()) {
			// x grows east. y is the center latitude minus the point latitude, so it grows
			// southward. The inverse at the end must use the same signs.
			org.locationtech.jts.geom.Coordinate point = new org.locationtech.jts.geom.Coordinate(
					(c.longitude - longitude) * longitudeScale,
					(latitude - c.latitude) * latitudeScale);
			ring.add(point);
			// JTS coordinates compare and hash by x and y, so a point that survives simplification
			// with unchanged values finds its original Coordinate here and keeps its exact
			// latitude and longitude.
			originals.put(point, c);
		}
		
		ArrayList<org.locationtech.jts.geom.Coordinate> simplified = simplifyRing(ring, options);
		// The size checks keep toJtsPolygon from building a closed ring of fewer than four points,
		// which JTS rejects.
		if(requiredPoint != null && ring.size() >= 3 && simplified.size() >= 3) {
			Point point = new GeometryFactory().createPoint(new org.locationtech.jts.geom.Coordinate(
					(requiredPoint.longitude - longitude) * longitudeScale,
					(latitude - requiredPoint.latitude) * latitudeScale));
			if(toJtsPolygon(ring).covers(point) && !toJtsPolygon(simplified).covers(point))
				simplified = ring;
		}
		// Only corners built by bevel reconstruction have no original; they are unprojected with
		// the inverse of the projection formula.
		for(org.locationtech.jts.geom.Coordinate point : simplified) {
			Coordinate original = originals.get(point);
			output.addBorderCoordinate(original != null ? original :
					new Coordinate(latitude - point.y / latitudeScale, longitude + point.x / longitudeScale));
		}
		return output;
	}
	
	/**
	 * Closes the ring by appending its first point. The input must not already repeat that point,
	 * and it needs at least three points for JTS to accept the ring.
	 */
	private static Polygon toJtsPolygon(List<org.locationtech.jts.geom.Coordinate> ring) {
		org.locationtech.jts.geom.Coordinate[] closed = ring.toArray(new org.locationtech.jts.geom.Coordinate[ring.size() + 1]);
		closed[ring.size()] = closed[0];
		return new GeometryFactory().createPolygon(closed);
	}
	
	/**
	 * Repeats JTS TopologyPreservingSimplifier followed by postProcessRing until a round removes
	 * no vertex or the ring is down to three. The tolerance comes from the ring's size:
	 * baseResolution is the larger envelope side divided by 250, times strength. Example: an
	 * envelope 500 wide gives baseResolution 2 and, at strength 3, a distance tolerance of 6.
	 */
	private static ArrayList<org.locationtech.jts.geom.Coordinate> simplifyRing(List<org.locationtech.jts.geom.Coordinate> input, SimplificationOptions options) {
		ArrayList<org.locationtech.jts.geom.Coordinate> ring = new ArrayList<>();
		// Each point is copied, so later in-place edits in postProcessRing do not reach the
		// caller's points. Consecutive repeats and a closing point equal to the first are dropped.
		for(org.locationtech.jts.geom.Coordinate point : input)
			if(ring.isEmpty() || !ring.getLast().equals2D(point))
				ring.add(new org.locationtech.jts.geom.Coordinate(point));
		if(ring.size() > 1 && ring.getFirst().equals2D(ring.getLast()))
			ring.removeLast();
		
		// Below three distinct points there is no area to simplify. Input that is non-finite,
		// invalid or of zero area is likewise returned deduplicated but otherwise untouched.
		if(options.strength() == 0 || ring.size() < 3)
			return ring;
		if(ring.stream().anyMatch(p -> !Double.isFinite(p.x) || !Double.isFinite(p.y)))
			return ring;
		
		Polygon original = toJtsPolygon(ring);
		if(!original.isValid() || original.getArea() == 0)
			return ring;
		
		Envelope bounds = original.getEnvelopeInternal();
		double baseResolution = Math.max(bounds.getWidth(), bounds.getHeight()) / 250d;
		double distanceTolerance = baseResolution * options.strength();
		
		while(true) {
			int before = ring.size();
			org.locationtech.jts.geom.Coordinate[] reduced = TopologyPreservingSimplifier
					.simplify(toJtsPolygon(ring), distanceTolerance)
					.getCoordinates();
			ArrayList<org.locationtech.jts.geom.Coordinate> candidate = new ArrayList<>(Arrays.asList(reduced));
			// getCoordinates on a polygon returns a closed ring; dropping the repeated first point
			// lets postProcessRing see each vertex once.
			candidate.removeLast();
			candidate = postProcessRing(candidate, options, baseResolution);
			
			Polygon polygon = toJtsPolygon(candidate);
			// A candidate that is invalid or has no area is discarded, and the last good ring is
			// returned.
			if(!polygon.isValid() || polygon.getArea() == 0)
				return ring;
			ring = candidate;
			
			// The loop stops once a round no longer shrinks the ring, so it always ends because
			// the vertex count cannot fall forever.
			if(ring.size() >= before || ring.size() <= 3)
				return ring;
		}
	}
	
	/**
	 * Treats the ring as a circular doubly linked list over indices (prior and next arrays), with
	 * removed flags and a work queue of vertices to examine; queued stops an index from being
	 * queued twice. Removing a vertex only relinks its neighbours, so live indices in array order
	 * still follow ring order. Bevel reconstruction overwrites entries of coordinates in place.
	 */
	private static ArrayList<org.locationtech.jts.geom.Coordinate> postProcessRing(
			List<org.locationtech.jts.geom.Coordinate> coordinates,
			SimplificationOptions options,
			double baseResolution) {
		float tightness = options.strength();
		// Example: strength 1 gives an angle tolerance of 2° and a short-segment tolerance of
		// min(30°, 30°) = 30°; strength 3 gives 6° and 30°.
		double angleTolerance = Math.toRadians(2f * tightness);
		double shortSegmentAngleTolerance = Math.min(angleTolerance * 15, Math.toRadians(30));
		// Near-duplicate and bevel distances stop growing once strength passes 1.
		double nearDuplicateDistance = options.profile() == SimplificationProfile.NATURAL
				? 0d
				: baseResolution * 3d * Math.min(tightness, 1f);
		double bevelDistance = baseResolution * 20d * Math.min(tightness, 1f);
		// Example: baseResolution 0.08 gives 0.4; the value is clamped between 0.1 and 1, and 0
		// turns wall-step removal off.
		double wallStepToleranceInMeters = options.profile().cleanWallSteps
				? Math.max(MINIMUM_REALISTIC_VERTEX_SPACING_IN_METERS, Math.min(1d, baseResolution * 5d))
				: 0d;
		
		int count = coordinates.size();
		int[] prior = new int[count];
		int[] next = new int[count];
		boolean[] removed = new boolean[count];
		boolean[] queued = new boolean[count];
		ArrayDeque<Integer> candidates = new ArrayDeque<>(count);
		for(int i = 0; i < count; i++) {
			prior[i] = (i + count - 1) % count;
			next[i] = (i + 1) % count;
			candidates.add(i);
			queued[i] = true;
		}
		
		int remaining = count;
		// Passes alternate. Reconstructing passes only drop exact duplicates and merge bevel
		// clusters. Cleanup passes also apply wall steps, near-duplicates and angle removal. The
		// first pass reconstructs.
		boolean reconstructing = true;
		int remainingBeforePostStep = -1;
		while(remaining > 3) {
			// When a pass empties the queue, the phase flips and every live vertex is requeued.
			// The loop ends when a reconstructing pass finishes with the same count it started
			// with, or when only three vertices remain. The initial −1 lets the first
			// reconstructing pass always run.
			if(candidates.isEmpty()) {
				if(reconstructing && remaining == remainingBeforePostStep)
					break;
				reconstructing = !reconstructing;
				if(reconstructing)
					remainingBeforePostStep = remaining;
				for(int index = 0; index < count; index++)
					if(!removed[index]) {
						candidates.addLast(index);
						queued[index] = true;
					}
			}
			
			int i = candidates.removeFirst();
			queued[i] = false;
			if(removed[i])
				continue;
			
			int priorIndex = prior[i];
			int nextIndex = next[i];
			org.locationtech.jts.geom.Coordinate c_prior = coordinates.get(priorIndex);
			org.locationtech.jts.geom.Coordinate c = coordinates.get(i);
			org.locationtech.jts.geom.Coordinate c_next = coordinates.get(nextIndex);
			int removeIndex = -1;
			int removalCount = 1;
			// The bevel search needs more than four vertices, so that after replacement at least
			// four remain.
			BevelCluster cluster = options.profile().reconstructCorners && tightness > 0.01 && remaining > 4
					? findBevelCluster(coordinates, removed, prior, next, i, remaining, bevelDistance, wallStepToleranceInMeters)
					: null;
			// An exact repeat of the previous vertex is dropped in every phase.
			if(c.equals(c_prior))
				removeIndex = i;
			else if(cluster != null) {
				// The start vertex becomes the reconstructed corner and the next vertexCount − 1
				// cluster vertices are removed. The predecessor is requeued because its turn angle
				// changed.
				coordinates.set(i, cluster.corner());
				removeIndex = nextIndex;
				removalCount = cluster.vertexCount() - 1;
				if(!queued[priorIndex]) {
					candidates.addLast(priorIndex);
					queued[priorIndex] = true;
				}
			}
			else if(!reconstructing && wallStepToleranceInMeters > 0 && remaining > 5 && isSmallWallStep(
					c_prior,
					c,
					c_next,
					coordinates.get(next[nextIndex]),
					wallStepToleranceInMeters)
					&& isValidCornerReplacement(coordinates, removed, next, priorIndex, nextIndex, c_prior)) {
				removeIndex = i;
				removalCount = 2;
			}
			else if(!reconstructing && (c.distance(c_next) < MINIMUM_REALISTIC_VERTEX_SPACING_IN_METERS || c.distance(c_next) < nearDuplicateDistance)) {
				double currentTurn = getTurnAngle(c_prior, c, c_next);
				double nextTurn = getTurnAngle(c, c_next, coordinates.get(next[nextIndex]));
				removeIndex = currentTurn <= nextTurn ? i : nextIndex;
			}
			else if(!reconstructing && options.profile() != SimplificationProfile.NATURAL && tightness > 0.01
					&& shouldRemoveRegionVertex(c_prior, c, c_next, angleTolerance, shortSegmentAngleTolerance)) {
				removeIndex = i;
			}
			
			// Removes removalCount consecutive vertices walking forward from removeIndex,
			// relinking each gap and queuing both neighbours so their changed angles are
			// rechecked.
			if(removeIndex >= 0) {
				for(int removal = 0; removal < removalCount; removal++) {
					int before = prior[removeIndex];
					int after = next[removeIndex];
					removed[removeIndex] = true;
					next[before] = after;
					prior[after] = before;
					remaining--;
					if(!queued[before]) {
						candidates.addLast(before);
						queued[before] = true;
					}
					if(!queued[after]) {
						candidates.addLast(after);
						queued[after] = true;
					}
					removeIndex = after;
				}
			}
		}
		
		// Collected in index order, which is ring order.
		ArrayList<org.locationtech.jts.geom.Coordinate> simplified = new ArrayList<>(remaining);
		for(int i = 0; i < count; i++)
			if(!removed[i])
				simplified.add(coordinates.get(i));
		return simplified;
	}
	
	/**
	 * The corner that replaces a cluster, and how many ring vertices the cluster spans: the first
	 * is replaced and the rest are removed.
	 */
	private record BevelCluster(org.locationtech.jts.geom.Coordinate corner, int vertexCount) {}
	
	/**
	 * Tests whether first→second is a short jog in an otherwise straight wall prior…after, with
	 * the points shifted so first is the origin. The step must be at most twice the tolerance, and
	 * the walls at least 3 and 10 times the step. The incoming and outgoing walls must be within
	 * 10° of parallel, and both step points within tolerance of the line prior→after. Example:
	 * tolerance 0.4, step 0.5 and walls 2 and 8 pass the length rules, since 2 ≥ 1.5 and 8 ≥ 5.
	 */
	private static boolean isSmallWallStep(org.locationtech.jts.geom.Coordinate prior,
			org.locationtech.jts.geom.Coordinate first, org.locationtech.jts.geom.Coordinate second, org.locationtech.jts.geom.Coordinate after,
			double toleranceInMeters) {
		org.locationtech.jts.geom.Coordinate a = new org.locationtech.jts.geom.Coordinate(prior.x - first.x, prior.y - first.y);
		org.locationtech.jts.geom.Coordinate b = new org.locationtech.jts.geom.Coordinate(0, 0);
		org.locationtech.jts.geom.Coordinate c = new org.locationtech.jts.geom.Coordinate(second.x - first.x, second.y - first.y);
		org.locationtech.jts.geom.Coordinate d = new org.locationtech.jts.geom.Coordinate(after.x - first.x, after.y - first.y);
		
		double stepLength = b.distance(c);
		double incomingLength = a.distance(b);
		double outgoingLength = c.distance(d);
		if(stepLength == 0 || stepLength > 2 * toleranceInMeters
				|| Math.min(incomingLength, outgoingLength) < 3 * stepLength
				|| Math.max(incomingLength, outgoingLength) < 10 * stepLength)
			return false;
		
		// Signed angle from the incoming direction −a (prior to first) to the outgoing direction d
		// − c, taken as atan2 of the cross and dot products.
		double wallTurn = Math.atan2(
				-a.x * (d.y - c.y) + a.y * (d.x - c.x),
				-a.x * (d.x - c.x) - a.y * (d.y - c.y));
		if(Math.abs(wallTurn) > Math.toRadians(10))
			return false;
		
		LineSegment wall = new LineSegment(a, d);
		return wall.distance(b) <= toleranceInMeters && wall.distance(c) <= toleranceInMeters;
	}
	
	/**
	 * Grows a cluster forward from start one vertex at a time while the chord first→last stays
	 * within maximumDistance, leaving at least three other vertices. For each size it finds the
	 * straight walls on both sides and intersects them into a corner. The cluster is accepted if
	 * each vertex turns at most 105° and lies within the chord length of the corner, the turns
	 * total 60°–120° with at most 25° of turning back, and the polygon stays valid. The smallest
	 * accepted size is returned, or null.
	 */
	private static BevelCluster findBevelCluster(List<org.locationtech.jts.geom.Coordinate> coordinates, boolean[] removed, int[] prior, int[] next, int start, int remaining, double maximumDistance, double noiseToleranceInMeters) {
		org.locationtech.jts.geom.Coordinate first = coordinates.get(start);
		int end = next[start];
		for(int size = 2; size <= remaining - 3; size++) {
			org.locationtech.jts.geom.Coordinate last = coordinates.get(end);
			if(first.distance(last) > maximumDistance)
				break;
			
			double radius = first.distance(last);
			// The wall searches may only walk over vertices outside the cluster.
			org.locationtech.jts.geom.Coordinate incomingWall = findWallSupport(coordinates, prior, start, remaining - size, radius);
			org.locationtech.jts.geom.Coordinate outgoingWall = findWallSupport(coordinates, next, end, remaining - size, radius);
			org.locationtech.jts.geom.Coordinate corner = bevelCorner(incomingWall, first, last, outgoingWall, maximumDistance);
			if(corner != null) {
				double totalTurn = 0;
				double absoluteTurn = 0;
				boolean rounded = true;
				for(int index = start;; index = next[index]) {
					double turn = signedTurnAngle(
							coordinates.get(prior[index]),
							coordinates.get(index),
							coordinates.get(next[index]));
					if(Math.abs(turn) > Math.toRadians(105) || corner.distance(coordinates.get(index)) > radius) {
						rounded = false;
						break;
					}
					totalTurn += turn;
					absoluteTurn += Math.abs(turn);
					if(index == end)
						break;
				}
				
				// Half the difference between the summed absolute turns and the absolute net turn
				// is the turning done against the main direction. Example: turns of +50°, −10°,
				// +50° give a net 90°, an absolute 110° and a reverse turn of 10°.
				double reverseTurn = (absoluteTurn - Math.abs(totalTurn)) / 2;
				// With wall-step cleaning on, a large reverse turn is recomputed on a smoothed
				// copy, so wiggles below the noise tolerance do not reject the corner.
				if(rounded && reverseTurn > Math.toRadians(25) && noiseToleranceInMeters > 0)
					reverseTurn = getSmoothedReverseTurn(coordinates, prior, next, start, end, noiseToleranceInMeters);
				
				if(rounded && reverseTurn <= Math.toRadians(25) && Math.abs(totalTurn) >= Math.toRadians(60) && Math.abs(totalTurn) <= Math.toRadians(120)
						&& isValidCornerReplacement(coordinates, removed, next, start, end, corner))
					return new BevelCluster(corner, size);
			}
			
			end = next[end];
		}
		return null;
	}
	
	/**
	 * Takes the cluster plus one neighbour on each side as an open line and simplifies it with JTS
	 * at the noise tolerance. It then measures the reverse turn over the interior vertices with
	 * the same formula findBevelCluster uses.
	 */
	private static double getSmoothedReverseTurn(
			List<org.locationtech.jts.geom.Coordinate> coordinates, int[] prior, int[] next,
			int start, int end, double toleranceInMeters) {
		ArrayList<org.locationtech.jts.geom.Coordinate> samples = new ArrayList<>();
		for(int index = prior[start];; index = next[index]) {
			org.locationtech.jts.geom.Coordinate c = coordinates.get(index);
			samples.add(new org.locationtech.jts.geom.Coordinate(c.x, c.y));
			if(index == next[end])
				break;
		}
		LineString line = new GeometryFactory().createLineString(samples.toArray(org.locationtech.jts.geom.Coordinate[]::new));
		List<org.locationtech.jts.geom.Coordinate> smoothed = Arrays.stream(TopologyPreservingSimplifier.simplify(line, toleranceInMeters).getCoordinates()).toList();
		double totalTurn = 0;
		double absoluteTurn = 0;
		for(int i = 1; i < smoothed.size() - 1; i++) {
			double turn = signedTurnAngle(smoothed.get(i - 1), smoothed.get(i), smoothed.get(i + 1));
			totalTurn += turn;
			absoluteTurn += Math.abs(turn);
		}
		return (absoluteTurn - Math.abs(totalTurn)) / 2;
	}
	
	/**
	 * Follows the ring from start through adjacent (the prior or next array) to find the far end
	 * of the straight wall beside a bevel. The first neighbour sets the direction. Each later
	 * vertex is accepted while it lies farther along that direction, within max(0.1,
	 * bevelLength/4) of the line and inside a 10° cone. Example: bevelLength 4 allows 1 of
	 * sideways deviation. A zero-length first step returns that neighbour as it is.
	 */
	private static org.locationtech.jts.geom.Coordinate findWallSupport(
			List<org.locationtech.jts.geom.Coordinate> coordinates, int[] adjacent,
			int start, int maximumVertices, double bevelLength) {
		org.locationtech.jts.geom.Coordinate origin = coordinates.get(start);
		int index = adjacent[start];
		org.locationtech.jts.geom.Coordinate support = coordinates.get(index);
		double directionX = support.x - origin.x;
		double directionY = support.y - origin.y;
		double length = Math.hypot(directionX, directionY);
		if(length == 0)
			return support;
		directionX /= length;
		directionY /= length;
		
		double maximumDeviation = Math.max(MINIMUM_REALISTIC_VERTEX_SPACING_IN_METERS, bevelLength / 4);
		for(int visited = 1; visited < maximumVertices; visited++) {
			index = adjacent[index];
			org.locationtech.jts.geom.Coordinate candidate = coordinates.get(index);
			double x = candidate.x - origin.x;
			double y = candidate.y - origin.y;
			double along = x * directionX + y * directionY;
			double across = Math.abs(x * directionY - y * directionX);
			// The cone test, across > along·tan 10°, rejects points that drift sideways close to
			// the origin even when they are under the absolute deviation.
			if(along <= length || across > maximumDeviation || across > along * Math.tan(Math.toRadians(10)))
				break;
			length = along;
			support = candidate;
		}
		return support;
	}
	
	/**
	 * Signed turn between the incoming and outgoing directions, from −π to π: positive for a
	 * counter-clockwise turn in the x/y plane and zero for straight on.
	 */
	private static double signedTurnAngle(org.locationtech.jts.geom.Coordinate prior,
			org.locationtech.jts.geom.Coordinate vertex, org.locationtech.jts.geom.Coordinate next) {
		double incomingX = vertex.x - prior.x;
		double incomingY = vertex.y - prior.y;
		double outgoingX = next.x - vertex.x;
		double outgoingY = next.y - vertex.y;
		return Math.atan2(incomingX * outgoingY - incomingY * outgoingX,
				incomingX * outgoingX + incomingY * outgoingY);
	}
	
	/**
	 * Intersects the line through prior→first with the line through second→after, by Cramer's
	 * rule, to recover the corner the bevel first→second cut off. Both turns must go the same way,
	 * each 5°–85° and together 60°–120°, and the walls must be long compared with the bevel.
	 * Example: prior (−20,0), first (0,0), second (1,1), after (1,21) give turns of 45° and 45°,
	 * determinant 400, alongIncoming 0.05 and corner (1,0).
	 */
	private static org.locationtech.jts.geom.Coordinate bevelCorner(
			org.locationtech.jts.geom.Coordinate prior, org.locationtech.jts.geom.Coordinate first,
			org.locationtech.jts.geom.Coordinate second, org.locationtech.jts.geom.Coordinate after,
			double maximumDistance) {
		if(first.distance(second) > maximumDistance)
			return null;
		
		double incomingX = first.x - prior.x;
		double incomingY = first.y - prior.y;
		double bevelX = second.x - first.x;
		double bevelY = second.y - first.y;
		double outgoingX = after.x - second.x;
		double outgoingY = after.y - second.y;
		
		double bevelLength = Math.hypot(bevelX, bevelY);
		double shorterWall = Math.min(Math.hypot(incomingX, incomingY), Math.hypot(outgoingX, outgoingY));
		double longerWall = Math.max(Math.hypot(incomingX, incomingY), Math.hypot(outgoingX, outgoingY));
		if(bevelLength == 0 || shorterWall < 3 * bevelLength || longerWall < 10 * bevelLength)
			return null;
		
		double firstTurn = Math.atan2(incomingX * bevelY - incomingY * bevelX, incomingX * bevelX + incomingY * bevelY);
		double secondTurn = Math.atan2(bevelX * outgoingY - bevelY * outgoingX, bevelX * outgoingX + bevelY * outgoingY);
		double totalTurn = Math.abs(firstTurn + secondTurn);
		if(firstTurn * secondTurn <= 0 || Math.abs(firstTurn) < Math.toRadians(5) || Math.abs(secondTurn) < Math.toRadians(5)
				|| Math.abs(firstTurn) > Math.toRadians(85) || Math.abs(secondTurn) > Math.toRadians(85)
				|| totalTurn < Math.toRadians(60) || totalTurn > Math.toRadians(120))
			return null;
		
		// Parallel walls give a zero determinant; the infinite or NaN values that follow fail the
		// finiteness check below.
		double determinant = incomingX * outgoingY - incomingY * outgoingX;
		double alongIncoming = (bevelX * outgoingY - bevelY * outgoingX) / determinant;
		double alongOutgoing = (bevelX * incomingY - bevelY * incomingX) / determinant;
		double x = alongIncoming * incomingX;
		double y = alongIncoming * incomingY;
		// alongIncoming ≥ 0 puts the corner ahead of first on the incoming wall, and alongOutgoing
		// ≤ 0 puts it before second on the outgoing wall's line. The corner must also lie within
		// one bevel length of both bevel ends.
		if(alongIncoming < 0 || alongOutgoing > 0 || !Double.isFinite(x) || !Double.isFinite(y)
				|| Math.hypot(x, y) > bevelLength || Math.hypot(x - bevelX, y - bevelY) > bevelLength)
			return null;
		
		return new org.locationtech.jts.geom.Coordinate(first.x + x, first.y + y);
	}
	
	/**
	 * Builds the ring that would result from putting corner at replacementIndex and dropping each
	 * live vertex after it up to and including lastRemovedIndex, then returns JTS validity. It
	 * works on a copy of removed, so the caller's flags stay as they were.
	 */
	private static boolean isValidCornerReplacement(List<org.locationtech.jts.geom.Coordinate> coordinates,
			boolean[] removed, int[] next, int replacementIndex, int lastRemovedIndex,
			org.locationtech.jts.geom.Coordinate corner) {
		boolean[] excluded = removed.clone();
		for(int index = next[replacementIndex]; index != next[lastRemovedIndex]; index = next[index])
			excluded[index] = true;
		
		ArrayList<org.locationtech.jts.geom.Coordinate> ring = new ArrayList<>();
		// Live indices in array order are in ring order, because vertices are only ever unlinked.
		for(int i = 0; i < coordinates.size(); i++)
			if(!excluded[i]) {
				org.locationtech.jts.geom.Coordinate c = i == replacementIndex ? corner : coordinates.get(i);
				ring.add(new org.locationtech.jts.geom.Coordinate(c.x, c.y));
			}
		ring.add(new org.locationtech.jts.geom.Coordinate(ring.getFirst()));
		return new GeometryFactory().createPolygon(ring.toArray(org.locationtech.jts.geom.Coordinate[]::new)).isValid();
	}
	
	/**
	 * Allows larger turns the closer the two neighbours are. Example with a 2° tolerance:
	 * neighbours 300 apart and a 3° turn match the second rule (under 400 and under 4°), so the
	 * vertex is removed. At 1,500 or more apart no rule applies.
	 */
	private static boolean shouldRemoveRegionVertex(
			org.locationtech.jts.geom.Coordinate prior, org.locationtech.jts.geom.Coordinate vertex,
			org.locationtech.jts.geom.Coordinate next, double angleTolerance, double shortSegmentAngleTolerance) {
		double angle = getTurnAngle(prior, vertex, next);
		double dist = next.distance(prior);
		return (dist < 1500 && angle < angleTolerance)
				|| (dist < 400 && angle < angleTolerance * 2)
				|| (dist < 80 && angle <= angleTolerance * 5)
				|| (dist < 10 && angle < shortSegmentAngleTolerance);
	}
	
	/**
	 * Unsigned deviation from straight: 0 when prior, vertex and next run on in a line, π/2 at a
	 * right angle and π for a full reversal. A zero-length side counts as π, so such a vertex
	 * never looks flat.
	 */
	private static double getTurnAngle(org.locationtech.jts.geom.Coordinate prior, org.locationtech.jts.geom.Coordinate vertex, org.locationtech.jts.geom.Coordinate next) {
		double priorX = prior.x - vertex.x;
		double priorY = prior.y - vertex.y;
		double nextX = next.x - vertex.x;
		double nextY = next.y - vertex.y;
		double lengths = Math.hypot(priorX, priorY) * Math.hypot(nextX, nextY);
		if(lengths == 0)
			return Math.PI;
		// Clamped to [−1, 1] so rounding cannot push acos to NaN.
		double cosine = Math.max(-1, Math.min(1, (priorX * nextX + priorY * nextY) / lengths));
		return Math.PI - Math.acos(cosine);
	}
	
	/**
	 * Default path tightness is 1, which gives a 2° base angle tolerance.
	 */
	public static Path normalizePrecision(Path p) {
		return normalizePrecision(p, 1f);
	}
	
	/**
	 * NONE maps to 0.001, below the 0.01 threshold in the path simplifier, so no interior point is
	 * dropped. MINIMAL 1 and MAXIMAL 10 give base angle tolerances of 2° and 20°.
	 */
	public static Path normalizePrecision(Path p, EditorPolicy.SimplificationLevel level) {
		float tightness = switch(level) {
			case NONE -> .001f;
			case MINIMAL -> 1;
			case MAXIMAL -> 10;
		};
		return normalizePrecision(p, tightness);
	}
	
	/**
	 * A single forward pass drops interior points whose turn is small for how close their two
	 * neighbours are. The neighbours are the input points, not the last kept point. Null or empty
	 * paths are returned as they are, and the first and last points are kept because each lacks a
	 * neighbour.
	 */
	public static Path normalizePrecision(Path p, float tightness) {
		if(p==null || p.getNumberOfCoordinates()==0)
			return p;
		
		ArrayList<Coordinate> list = new ArrayList<>(p.getNumberOfCoordinates());
		for(Coordinate c : p.getPathAsCoordinates())
			list.add(c);
		Path output = new Path();
		
		double angle_tolerance = Math.toRadians(2f*tightness);
		
		// After four drops in a row the next interior point is kept, so no gap spans more than
		// five original segments.
		int maximumConsecutivelyDroppedPoints = 4;
		int countOfConsecutivelyDroppedPoints = 0;
		int realcount = list.size();
		int usedcount = 0;
		int unusedcount = 0;
		for(int i = 0; i < list.size(); i++) {
			Coordinate c_prior = i>=1 ? list.get(i-1) : null;
			Coordinate c_next = i<list.size()-1 ? list.get(i+1) : null;
			Coordinate c = list.get(i);
			
			boolean useMe = true;
			
			if(c_prior!=null && c_next!=null && tightness>.01) {
				// IEEEremainder folds the bearing difference into [−π, π], so its absolute value
				// is the turn from 0 to π, whatever the wrap-around. The bearings come from raw
				// latitude and longitude differences.
				double angle = Math.abs(Math.IEEEremainder(
					 Math.atan2(c_prior.latitude - c.latitude,  c_prior.longitude - c.longitude)
					-Math.atan2(c.latitude - c_next.latitude,  c.longitude - c_next.longitude), 2*Math.PI));
				double dist = Projection.Equirectangular.getDistanceInM(c_next,c_prior);
				// Example at tightness 1 (2°): neighbours 80 m apart with a 7° turn are dropped by
				// the 100 m rule, since 7° < 8°.
				if(dist < 1000 && angle < angle_tolerance)
					useMe = false;
				if(dist < 250  && angle < angle_tolerance*2)
					useMe = false;
				if(dist < 100  && angle < angle_tolerance*4)
					useMe = false;
				if(dist < 50   && angle < angle_tolerance*8)
					useMe = false;
				// An interior point is also dropped, whatever the angle, when its neighbours are
				// within 3·tightness meters of each other or when it equals its predecessor.
				if(dist < 3*tightness  || c.equals(c_prior))
					useMe = false;
				
				// End points can never be considered expendable, and you shouldn't drop too many points in a row!
				if(countOfConsecutivelyDroppedPoints>=maximumConsecutivelyDroppedPoints)
					useMe = true;
			}
			
			if(useMe) {
				output.addCoordinate(c);
				usedcount++;
				countOfConsecutivelyDroppedPoints = 0;
			}else {
				unusedcount++;
				countOfConsecutivelyDroppedPoints++;
			}
		}
		
		return output;
	}
	
	/**
	 * Element3d polygons default to the BUILDING profile.
	 */
	public static org.cymetix.api.data.element3d.Polygon normalizePrecision(org.cymetix.api.data.element3d.Polygon p, float tightness) {
		return normalizePrecision(p, SimplificationOptions.manual(SimplificationProfile.BUILDING, tightness));
	}
	
	/**
	 * Reads the outline from pointsAsPath2D when present, otherwise from points, and simplifies it
	 * in the polygon's own units with no projection. The result is a new closed Path2D, and the
	 * input's relative position is copied through setValue.
	 */
	public static org.cymetix.api.data.element3d.Polygon normalizePrecision(org.cymetix.api.data.element3d.Polygon p, SimplificationOptions options) {
		ArrayList<org.locationtech.jts.geom.Coordinate> ring = new ArrayList<>();
		
		if(p.pointsAsPath2D != null) {
			PathIterator pi = p.pointsAsPath2D.getPathIterator(null);
			double[] temp = new double[6];
			while(!pi.isDone()) {
				int type = pi.currentSegment(temp);
				// Only move-to and line-to endpoints are collected; close segments and curve
				// segments add no point. A final line-to back to the start is removed by
				// simplifyRing.
				if(type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO)
					ring.add(new org.locationtech.jts.geom.Coordinate(temp[0], temp[1]));
				pi.next();
			}
		}else if(p.points != null) {
			for(double[] point : p.points)
				ring.add(new org.locationtech.jts.geom.Coordinate(point[0], point[1]));
		}
		
		org.cymetix.api.data.element3d.Polygon output = new org.cymetix.api.data.element3d.Polygon();
		output.setValue((CoordinateRelativePosition) p);
		output.pointsAsPath2D = new Path2D.Double();
		ArrayList<org.locationtech.jts.geom.Coordinate> simplified = simplifyRing(ring, options);
		for(int i = 0; i < simplified.size(); i++) {
			org.locationtech.jts.geom.Coordinate point = simplified.get(i);
			if(i == 0)
				output.pointsAsPath2D.moveTo(point.x, point.y);
			else
				output.pointsAsPath2D.lineTo(point.x, point.y);
		}
		// An empty outline gives an empty path that is left open.
		if(!simplified.isEmpty())
			output.pointsAsPath2D.closePath();
		return output;
	}
	
	/**
	 * Returns the city whose earliest real-data coordinate is nearest to c and within 8,000 m, or
	 * empty. Sorting before findFirst keeps the nearest city first even on a parallel stream,
	 * because findFirst follows encounter order.
	 */
	public static Optional<RRObject> getEnclosingCity(Coordinate c) {
		return Directory.getCurrentWorld().objects(City.TYPE)
				.parallel()
				.filter(o -> o.timeline().hasLocationData())
				.map(o -> new Candidate(o,c))
				.filter(can -> Math.abs(can.c.longitude - c.longitude) < 3)
				.filter(can -> can.dist < 8*1000) // about 8 km
				.sorted((can1,can2) -> Double.compare(can1.dist, can2.dist))
				.map(can -> can.o)
				.findFirst();
	}
	
	/**
	 * Places object at a random point near objectToBeNear, choosing the method by the pair of
	 * types. Persons near cities go to land, ships try the nearest anchorage before water or
	 * random offsets, and other objects get an offset scaled to nation, province or city. Pairs
	 * not handled return Coordinate.NOWHERE. If objectToBeNear does not exist on date, its
	 * earliest real-data date is used.
	 */
	public static Coordinate getCoordinateNear(RRObject object, RRObject objectToBeNear, CalendarDate date) throws ProposalException.CascadableProposalException {
		if(!objectToBeNear.existsOn(date))
			date = objectToBeNear.timeline().getEarliestDateOfRealData();
		
		Coordinate locationToBeNear = objectToBeNear.stateOn(date).coordinate();
		// The comparison is by identity with the NOWHERE constant.
		if(locationToBeNear == Coordinate.NOWHERE)
			throw new ProposalException.CascadableProposalException(null,"Coordinate reference to " + objectToBeNear + " before its location factoids have been injected.");
		
		if(object.type() == Person.TYPE) {
			if(objectToBeNear.type() == Nation.TYPE) {
				// The distance is uniform in 100 ± 1.5 and the bearing is uniform in [0, 360).
				return new Coordinate(locationToBeNear,100D+(Math.random()*3-1.5),Math.random()*360);
			}else if(objectToBeNear.type() == City.TYPE) {
				return getLandCoordinateNear(locationToBeNear);
			}else {
				PlanetMap.EARTH.getTerrain(locationToBeNear);
			}
		}else if(object.type() == Ship.TYPE) {
			// The anchorage search radius in meters depends on the reference type. A found
			// anchorage is offset by a random 0.1 ± 0.005.
			Optional<Coordinate> ca = getAnchorageCoordinateNear(locationToBeNear,objectToBeNear.type() == Nation.TYPE
					? 800000 // 800 km from Nation
					: (objectToBeNear.type() == Province.TYPE
					? 400000 // 400 km from Province
					: 30000)); // 30 km from City
			if(ca.isPresent())
				return new Coordinate(ca.get(),0.1+(Math.random()*0.01-0.005),Math.random()*360);
			else if(objectToBeNear.type() == Nation.TYPE) {
				return new Coordinate(locationToBeNear,100D+(Math.random()*3-1.5),Math.random()*360); // within 100 km of Nation
			}else if(objectToBeNear.type() == Province.TYPE) {
				return new Coordinate(locationToBeNear,50D+(Math.random()*3-1.5),Math.random()*360); // within 50 km of Province
			}else if(objectToBeNear.type() == City.TYPE) {
				return getWaterCoordinateNear(locationToBeNear);
			}else if(objectToBeNear.type() == Island.TYPE) {
				return getWaterCoordinateNear(locationToBeNear);
			}else if(objectToBeNear.type() == Building.TYPE) {
				return getWaterCoordinateNear(locationToBeNear);
			}else if(objectToBeNear.type() == River.TYPE) {
				// Each river's chosen mouth is cached for the life of the class, so later calls
				// for the same river get the same point whatever the date, and its terrain lookups
				// run once.
				if(cachedRiverMouths.containsKey(objectToBeNear))
					return cachedRiverMouths.get(objectToBeNear);
				
				Path route = objectToBeNear.stateOn(date).location(RouteData.class).route();
				Coordinate mouth1 = getWaterCoordinateNear(route.getFirstCoordinate());
				Coordinate mouth2 = getWaterCoordinateNear(route.getLastCoordinate());
				// Both ends of the route are tried. The generated water point with the lower
				// uncertainty wins, and a tie goes to the last coordinate.
				Coordinate mouthMostLikely = mouth1.uncertainty < mouth2.uncertainty ? mouth1 : mouth2;
				
				cachedRiverMouths.put(objectToBeNear, mouthMostLikely);
				
				return mouthMostLikely;
			}
		}else {
			if(objectToBeNear.type() == Nation.TYPE) {
				return new Coordinate(locationToBeNear,100D+(Math.random()*50-25),Math.random()*360); // within 100 km of Nation
			}else if(objectToBeNear.type() == Province.TYPE) {
				return new Coordinate(locationToBeNear,50D+(Math.random()*25-12.5),Math.random()*360); // within 50 km of Province
			}else if(objectToBeNear.type() == City.TYPE) {
				return new Coordinate(locationToBeNear,4D+(Math.random()*3-1.5),Math.random()*360); // within 4 km of City
			}
		}
		
		return Coordinate.NOWHERE;
	}
	
	/**
	 * Tries up to 20 random candidates at distance 4 ± 1.5, each waiting at most 2 seconds for
	 * terrain. Missing terrain, water, a timeout, an interruption or a failed lookup moves on to
	 * the next try. In the worst case it waits about 40 seconds, then returns an unchecked point
	 * at distance 5 ± 1.5.
	 */
	private static Coordinate getLandCoordinateNear(Coordinate c) {
		for(int i = 0; i < 20; i++) {
			Coordinate c_candidate = new Coordinate(c,4D+(Math.random()*3-1.5),Math.random()*360);
			try {
				Terrain terrain = PlanetMap.EARTH.getTerrain(c_candidate).get(2L, TimeUnit.SECONDS);
				if(terrain == null)
					continue;
				if(terrain.isWater())
					continue;
				return c_candidate;
			} catch (InterruptedException | ExecutionException | TimeoutException e) {}
		}
		
		return new Coordinate(c,5D+(Math.random()*3-1.5),Math.random()*360); // failed to generate a good candidate
	}
	
	/**
	 * The same loop as getLandCoordinateNear but accepting only water; its unchecked fallback is
	 * at distance 8 ± 1.5.
	 */
	private static Coordinate getWaterCoordinateNear(Coordinate c) {
		for(int i = 0; i < 20; i++) {
			Coordinate c_candidate = new Coordinate(c,4D+(Math.random()*3-1.5),Math.random()*360);
			try {
				Terrain terrain = PlanetMap.EARTH.getTerrain(c_candidate).get(2L, TimeUnit.SECONDS);
				if(terrain == null)
					continue;
				if(!terrain.isWater())
					continue;
				return c_candidate;
			} catch (InterruptedException | ExecutionException | TimeoutException e) {}
		}
		
		return new Coordinate(c,8D+(Math.random()*3-1.5),Math.random()*360); // failed to generate a good candidate
	}
	
	/**
	 * Finds the nearest anchorage within radiusInM, by equirectangular distance from its earliest
	 * real-data coordinate, and returns that coordinate rather than the object.
	 */
	public static Optional<Coordinate> getAnchorageCoordinateNear(Coordinate c, int radiusInM) {
		return Directory.getCurrentWorld().objects(Anchorage.TYPE)
				.filter(o -> o.timeline().hasLocationData())
				.map(o -> new Candidate(o,c))
				.filter(can -> can.dist < radiusInM)
				.sorted((can1,can2) -> Double.compare(can1.dist, can2.dist))
				.map(can -> can.c)
				.findFirst();
	}
	
	/**
	 * Keyed by river object; only getCoordinateNear reads or writes it.
	 */
	private static HashMap<RRObject,Coordinate> cachedRiverMouths = new HashMap<>();
	
	/**
	 * Builds a factoid whose content is a relationship-class tag followed by the location in
	 * factoid text. The first matching branch wins: Coordinate, then a single-point Movement path
	 * as a location, a longer Movement path as movement, other paths, then regions. For the
	 * relationship data types the content is replaced entirely, including the tag. Data of any
	 * other type leaves only the tag. substring(4) drops the first four characters of a path's
	 * factoid text.
	 */
	@Deprecated
	public static Factoid createLocationFactoidFromData(Name name, Location data, Class<? extends Relationship> rclass, CalendarDate date, Citation c) {
		Factoid f = new Factoid(name,date,"[" + rclass.getSimpleName() + "]",c);
		
		if(data instanceof Coordinate) {
			Coordinate coord = (Coordinate)data;
			f.content += " has location = " + coord.toFactoidFormat();
		}else if(data instanceof Path && rclass == Movement.class && ((Path)data).getNumberOfCoordinates()==1) {
			Path path = (Path)data;
			f.content += " has location " + path.toFactoidFormat().substring(4);;
		}else if(data instanceof Path && rclass == Movement.class) {
			Path path = (Path)data;
			f.content += " has movement " + path.toFactoidFormat().substring(4);
		}else if(data instanceof Path)  {
			Path path = (Path)data;
			f.content += " has path " + path.toFactoidFormat().substring(4);;
		}else if(data instanceof Region) {
			Region region = (Region)data;
			f.content += " has " + region.toFactoidFormat();
		}else if(data instanceof MovementData) {
			MovementData md = (MovementData)data;
			f.content = "[" + Location.class.getSimpleName() + "] " + "has location = " + md.location().toFactoidFormat();
		}else if(data instanceof LocationData) {
			LocationData ld = (LocationData)data;
			f.content = "[" + Location.class.getSimpleName() + "] " + "has location = " + ld.location().toFactoidFormat();
		}else if(data instanceof RouteData) {
			RouteData rd = (RouteData)data;
			f.content = "[Route] " + "has path = " + rd.route().toFactoidFormat().substring(4);
		}else if(data instanceof TerritoryData) {
			TerritoryData td = (TerritoryData)data;
			f.content = "[Territory] " + "has " + Region.toFactoidFormat( td.regions());
		}
		
		return f;
	}
	
	/**
	 * Copies the region border into an element3d polygon placed by centerPoint.
	 */
	public static org.cymetix.api.data.element3d.Polygon createElement3DFromRegion(Region r, Coordinate centerPoint) {
		return new org.cymetix.api.data.element3d.Polygon(StreamSupport.stream(r.getBorderAsCoordinates().spliterator(), false).toList(),centerPoint);
	}
	
	/**
	 * Simplifies with the BUILDING profile, but returns the unsimplified polygon if simplification
	 * would leave its local point (0, 0) outside.
	 */
	public static org.cymetix.api.data.element3d.Polygon createElement3DFromRegion(Region r, Coordinate centerPoint, EditorPolicy.SimplificationLevel level) {
		org.cymetix.api.data.element3d.Polygon original = createElement3DFromRegion(r, centerPoint);
		org.cymetix.api.data.element3d.Polygon footprint = normalizePrecision(original, SimplificationOptions.automatic(SimplificationProfile.BUILDING, level));
		if(original.contains(0f, 0f) && !footprint.contains(0f, 0f))
			return original;
		return footprint;
	}
	
	/**
	 * Picks a starting coordinate. With no display position it uses the object's earliest
	 * real-data coordinate. With one, it uses the object's coordinate on the display date, falling
	 * back to the display location when that is NOWHERE or when there is no object. With neither
	 * it returns Coordinate.NOWHERE, and any exception yields empty.
	 */
	public static Optional<Coordinate> createLocationFromScratch(RRObject object, DisplayPosition dp) {
		Coordinate center = Coordinate.NOWHERE;
		
		try {
			if(dp == null) {
				if(object != null) {
					center = object.stateOn(object.timeline().getEarliestDateOfRealData()).coordinate();
				}
			}else {
				if(object != null) {
					center = object.stateOn(dp.getCalendarDate()).coordinate();
					if(center == Coordinate.NOWHERE)// no location for requested date, so use dp location instead
						center = dp.getLocation();
				}else {
					center = dp.getLocation();
				}
			}
			
			return Optional.of(center);
		}catch(Exception e) {}
		
		return Optional.empty();
	}
	
	/**
	 * Pairs an object with its earliest real-data coordinate and that coordinate's equirectangular
	 * distance in meters from a query point. In the constructors the parameter c is the query
	 * point, while the field c is the object's own coordinate.
	 */
	private static class Candidate {
		RRObject o;
		Coordinate c;
		double dist;
		double radius;
		
		public Candidate(RRObject o, Coordinate c) {
			this.o = o;
			this.c = o.timeline().getEarliestStateWithRealData().coordinate();
			dist = Projection.Equirectangular.getDistanceInM(c,this.c);
			radius = 0;
		}
		
		public Candidate(RRObject o, Coordinate c, boolean calculateRadius) {
			this.o = o;
			this.c = o.timeline().getEarliestStateWithRealData().coordinate();
			dist = Projection.Equirectangular.getDistanceInM(c,this.c);
			// When asked, radius holds the population object count of the earliest real-data
			// state; otherwise it is 0.
			radius = calculateRadius ? o.timeline().getEarliestStateWithRealData().getAggregateRelationship(Population.class).getCountOfObjects() : 0;
		}
	}
	
}
