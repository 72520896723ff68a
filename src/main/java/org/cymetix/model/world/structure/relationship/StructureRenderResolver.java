/*
 * Picks which stored representation of a structure to render (model, volume or footprint),
 * resolves its architectural appearance, and builds procedural wall, roof, window and door
 * surfaces from a footprint polygon. The resolve methods try each detail level in a given order
 * against the structure's own patterns, falling back to the legacy pattern filtered by element
 * class. They also merge any explicit Architecture over a catalog preset looked up with the viewer
 * conditions, dated to the structure's earliest timeline date. ResolvedStructure.applyTo writes
 * the detail level, height and appearance ids into ExternalConditions as string properties. The
 * conditions overload of generateProceduralGeometry reads those same properties back, builds the
 * roof first to fix the wall height, then places a door and windows on the walls below it.
 */
package org.cymetix.model.world.structure.relationship;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.element3d.Architecture;
import org.cymetix.api.data.element3d.ArchitectureCatalog;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Footprint;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.data.element3d.Volume;
import org.cymetix.api.object.RRObject;

/**
 * Chooses which structure representation consumers should use.
 */
public final class StructureRenderResolver {

	/**
	 * Tolerance for zero-length edges, collinear turns, duplicate footprint points and near-equal
	 * side lengths.
	 */
	private static final double GEOMETRY_EPSILON = 1.0E-6;
	/**
	 * A pitched roof's rise is capped so the walls keep at least this height: with a total height
	 * of 5.0 the rise is at most 2.6, and with a total of 2.4 or less the rise is 0 and the roof
	 * falls back to flat.
	 */
	private static final double MINIMUM_WALL_HEIGHT = 2.4;
	/**
	 * Vertical thickness given to gable roof slabs by thickenRoof, further capped by the wall
	 * height.
	 */
	private static final double GABLE_ROOF_THICKNESS = 0.15;
	/**
	 * A flat roof surface sits this far below the total height, while the reported wall height
	 * stays at the full total.
	 */
	private static final double PARAPET_HEIGHT = 0.3;

	/**
	 * Property keys written by applyTo and applyArchitecture and read back by architectureFrom; a
	 * key changed here changes both sides.
	 */
	public static final String PROPERTY_DETAIL_LEVEL = "structureDetailLevel";
	public static final String PROPERTY_ARCHITECTURE = "architecture";
	public static final String PROPERTY_WALL_FINISH = "wallFinishId";
	public static final String PROPERTY_WINDOW_STYLE = "windowStyleId";
	public static final String PROPERTY_WINDOW_LAYOUT = "windowLayoutId";
	public static final String PROPERTY_DOOR_STYLE = "doorStyleId";
	public static final String PROPERTY_DOOR_LAYOUT = "doorLayoutId";
	public static final String PROPERTY_ROOF_FORM = "roofFormId";
	public static final String PROPERTY_ROOF_FINISH = "roofFinishId";

	/**
	 * The caller's preference order decides which level wins; NONE is reached only when no
	 * candidate has geometry, and applyTo writes the lowercased name, such as "footprint".
	 */
	public enum DetailLevel {
		MODEL,
		VOLUME,
		FOOTPRINT,
		NONE
	}

	/**
	 * Procedural geometry in render coordinates: x/z are ground coordinates,
	 * y is height above the resolved structure base.
	 */
	public enum FacadeFeatureType {
		WINDOW,
		DOOR
	}

	/**
	 * Render-space point; y is height above the structure base, x and z are ground coordinates.
	 */
	public record Point3D(double x, double y, double z) {
	}

	/**
	 * One planar polygon with vertices in winding order; assetId is the finish id and may be null
	 * when the architecture sets none.
	 */
	public record ProceduralSurface(List<Point3D> vertices, String assetId) {
		public ProceduralSurface {
			// A null list becomes empty, and the copy keeps later changes to the caller's list out
			// of the surface.
			vertices = vertices == null ? List.of() : List.copyOf(vertices);
		}
	}

	/**
	 * The normal is (dz, -dx) of the unit edge direction, which points outward for the
	 * counter-clockwise footprint: the edge (0,0)->(1,0) of a unit square gives normal (0,-1),
	 * away from the square.
	 */
	public record FacadeFeature(FacadeFeatureType type, ProceduralSurface surface, double normalX, double normalZ) {
	}

	/**
	 * wallHeight is where walls end and the roof begins; all three lists are stored as immutable
	 * copies, with null read as empty.
	 */
	public record ProceduralGeometry(double wallHeight,
			List<ProceduralSurface> wallSurfaces,
			List<ProceduralSurface> roofSurfaces,
			List<FacadeFeature> facadeFeatures) {
		public ProceduralGeometry {
			wallSurfaces = wallSurfaces == null ? List.of() : List.copyOf(wallSurfaces);
			roofSurfaces = roofSurfaces == null ? List.of() : List.copyOf(roofSurfaces);
			facadeFeatures = facadeFeatures == null ? List.of() : List.copyOf(facadeFeatures);
		}
	}

	/**
	 * Outcome of resolve: the chosen level and pattern, the resolved appearance and the height
	 * used when footprints are extruded.
	 */
	public static final class ResolvedStructure {
		private final DetailLevel detailLevel;
		private final Pattern3D geometry;
		private final Architecture architecture;
		/**
		 * data.height() when finite and positive, otherwise 5.0.
		 */
		private final double height;

		private ResolvedStructure(DetailLevel detailLevel, Pattern3D geometry, Architecture architecture, double height) {
			this.detailLevel = detailLevel;
			this.geometry = geometry;
			this.architecture = architecture;
			this.height = height;
		}

		public DetailLevel detailLevel() {
			return detailLevel;
		}

		public Pattern3D geometry() {
			return geometry;
		}

		public Architecture architecture() {
			return architecture;
		}

		public double height() {
			return height;
		}

		/**
		 * Adds the structure's fallback geometry and selected appearance to an
		 * ExternalConditions instance without changing its other properties.
		 */
		public ExternalConditions applyTo(ExternalConditions conditions) {
			// A null argument yields a fresh instance; otherwise the given instance is modified in
			// place and returned.
			if (conditions == null) conditions = new ExternalConditions();
			// Written as the lowercased enum name, for example "volume" or "none".
			conditions.property(PROPERTY_DETAIL_LEVEL, detailLevel.toString().toLowerCase());
			// Height is written for the FOOTPRINT level and for any pattern holding at least one
			// Footprint element; a pure Model or Volume pattern gets no height property.
			if (detailLevel == DetailLevel.FOOTPRINT
					|| (geometry != null && geometry.getElements().stream().anyMatch(Footprint.class::isInstance))) {
				conditions.property("height", (float) height);
			}
			// At MODEL level no appearance ids are written, so a later architectureFrom on these
			// conditions sees only appearance properties that were already present.
			if (detailLevel != DetailLevel.MODEL) {
				applyArchitecture(conditions, architecture);
			}
			return conditions;
		}
	}

	/**
	 * Pairs the winning detail level with its pattern so both come back from one selection pass.
	 */
	private record SelectedGeometry(DetailLevel detailLevel, Pattern3D geometry) {
	}

	/**
	 * Static methods only; no instances.
	 */
	private StructureRenderResolver() {
	}

	/**
	 * Uses Model when it contains renderable 3D elements. Otherwise Volume is
	 * preferred, then Footprint, then none.
	 */
	public static ResolvedStructure resolve(StructureData data, ExternalConditions conditions) {
		// Default rendering order: richest representation first.
		return resolve(data, conditions, DetailLevel.MODEL, DetailLevel.VOLUME, DetailLevel.FOOTPRINT);
	}

	/**
	 * Uses the structure's footprint first, then its volume, then its model.
	 */
	public static ResolvedStructure resolvePlanView(StructureData data, ExternalConditions conditions) {
		// Plan views want the flat outline first and reach the model only when nothing flatter
		// exists.
		return resolve(data, conditions, DetailLevel.FOOTPRINT, DetailLevel.VOLUME, DetailLevel.MODEL);
	}

	/**
	 * Resolves plan-view geometry without consulting viewer conditions.
	 */
	public static Pattern3D resolvePlanViewGeometry(StructureData data) {
		// Same footprint, volume, model order as resolvePlanView, but returns the pattern alone,
		// or null when data is null or no level yields a pattern, and does no catalog or date
		// lookup.
		if (data == null) return null;

		// The legacy pattern serves as a shared fallback for every level, filtered to the element
		// class of that level.
		Pattern3D fallback = data.legacyPattern3D();
		Pattern3D geometry = preferredOrLegacy(data.footprint(), fallback, Footprint.class);
		if (geometry != null) return geometry;

		geometry = preferredOrLegacy(data.mass(), fallback, Volume.class);
		if (geometry != null) return geometry;

		return preferredOrLegacy(data.model(), fallback, Model.class);
	}

	private static ResolvedStructure resolve(StructureData data, ExternalConditions conditions, DetailLevel... preference) {
		SelectedGeometry selected = selectGeometry(data, preference);
		// NaN, infinite, zero or negative heights, and null data, all become 5.0.
		double height = data != null && Double.isFinite(data.height()) && data.height() > 0.0
				? data.height()
				: 5.0;
		// Architecture is resolved even when no geometry is found, so a NONE result can still
		// carry appearance.
		Architecture architecture = resolveArchitecture(
				data == null ? null : data.architecture(),
				conditions,
				structureStartDate(data));
		return new ResolvedStructure(selected.detailLevel(), selected.geometry(), architecture, height);
	}

	/**
	 * Walks the preference list and takes the first level whose pattern has elements: with no
	 * model but a legacy pattern holding Volume elements, the default order yields VOLUME with a
	 * new pattern of just those elements.
	 */
	private static SelectedGeometry selectGeometry(StructureData data, DetailLevel... preference) {
		if (data != null) {
			Pattern3D fallback = data.legacyPattern3D();
			for (DetailLevel candidate : preference) {
				Pattern3D candidateGeometry = switch (candidate) {
					case MODEL -> preferredOrLegacy(data.model(), fallback, Model.class);
					case VOLUME -> preferredOrLegacy(data.mass(), fallback, Volume.class);
					case FOOTPRINT -> preferredOrLegacy(data.footprint(), fallback, Footprint.class);
					// A NONE entry in the list never wins; selection moves on to the next entry.
					case NONE -> null;
				};
				if (hasGeometry(candidateGeometry)) return new SelectedGeometry(candidate, candidateGeometry);
			}
		}
		// Reached for null data or when every candidate is empty.
		return new SelectedGeometry(DetailLevel.NONE, null);
	}

	/**
	 * Writes the resolved appearance onto conditions that continue to carry the
	 * generic structure fallback.
	 */
	public static ExternalConditions applyArchitecture(ExternalConditions conditions, Architecture architecture) {
		// Modifies and returns the given conditions; a null architecture leaves them untouched.
		if (conditions == null) conditions = new ExternalConditions();
		if (architecture == null) return conditions;
		// Null or blank ids are skipped by put, so any earlier value under that key stays in
		// place.
		put(conditions, PROPERTY_ARCHITECTURE, architecture.name);
		put(conditions, PROPERTY_WALL_FINISH, architecture.wallFinishId);
		put(conditions, PROPERTY_WINDOW_STYLE, architecture.windowStyleId);
		put(conditions, PROPERTY_WINDOW_LAYOUT, architecture.windowLayoutId);
		put(conditions, PROPERTY_DOOR_STYLE, architecture.doorStyleId);
		put(conditions, PROPERTY_DOOR_LAYOUT, architecture.doorLayoutId);
		put(conditions, PROPERTY_ROOF_FORM, architecture.roofFormId);
		put(conditions, PROPERTY_ROOF_FINISH, architecture.roofFinishId);
		return conditions;
	}

	/**
	 * Resolves a named Architecture asset or thin reference against the catalog
	 * preset matching the provided environmental conditions.
	 */
	public static Architecture resolveArchitecture(Architecture explicit, ExternalConditions conditions) {
		// Without a start date the catalog is queried with the conditions exactly as given.
		return resolveArchitecture(explicit, conditions, null);
	}

	/**
	 * Resolves an arrangement member's architecture as a Building, using the
	 * given start date.
	 */
	public static Architecture resolveArrangementArchitecture(Architecture explicit,
			ExternalConditions conditions,
			CalendarDate arrangementStartDate) {
		// Works on a copy so setting the type to "Building" does not alter the caller's
		// conditions.
		ExternalConditions memberConditions = copyConditions(conditions);
		memberConditions.type("Building");
		return resolveArchitecture(explicit, memberConditions, arrangementStartDate);
	}

	/**
	 * A preset found by explicit.name wins over one inferred from the dated conditions. A null
	 * explicit returns the preset; a null preset returns explicit unchanged. Otherwise non-blank
	 * explicit ids override preset ids on a fresh copy: explicit {name "X", roofFormId "flat"}
	 * over preset X {roofFormId "steep-gable", wallFinishId "w"} gives roofFormId "flat" and
	 * wallFinishId "w".
	 */
	public static Architecture resolveArchitecture(Architecture explicit,
			ExternalConditions conditions,
			CalendarDate structureStartDate) {
		ExternalConditions architectureConditions = conditionsForArchitecture(conditions, structureStartDate);
		// The inferred lookup runs on every call, even when a named preset will replace it.
		Architecture inferredPreset = ArchitectureCatalog.getArchitecture(architectureConditions).orElse(null);
		Architecture namedPreset = explicit == null || explicit.name == null || explicit.name.isBlank()
				? null : ArchitectureCatalog.getArchitecture(explicit.name).orElse(null);
		Architecture preset = explicit == null || explicit.name == null || explicit.name.isBlank()
				? inferredPreset : namedPreset == null ? inferredPreset : namedPreset;

		if (explicit == null) return preset;
		if (preset == null) return explicit;
		// The preset is returned as is when explicit is that very instance, or when a named preset
		// exists and explicit reports itself as a thin reference.
		if (explicit == preset || (namedPreset != null && explicit.isThinReference())) return preset;

		// Merging into a copy keeps the catalog's preset object unchanged.
		Architecture resolved = copy(preset);
		resolved.name = prefer(explicit.name, preset.name);
		// Conditions are taken whole from one side, not merged field by field.
		resolved.conditions = explicit.conditions == null ? preset.conditions : explicit.conditions;
		resolved.wallFinishId = prefer(explicit.wallFinishId, preset.wallFinishId);
		resolved.windowStyleId = prefer(explicit.windowStyleId, preset.windowStyleId);
		resolved.windowLayoutId = prefer(explicit.windowLayoutId, preset.windowLayoutId);
		resolved.doorStyleId = prefer(explicit.doorStyleId, preset.doorStyleId);
		resolved.doorLayoutId = prefer(explicit.doorLayoutId, preset.doorLayoutId);
		resolved.roofFormId = prefer(explicit.roofFormId, preset.roofFormId);
		resolved.roofFinishId = prefer(explicit.roofFinishId, preset.roofFinishId);
		return resolved;
	}

	/**
	 * Start date is the earliest date on the structure object's timeline; null when data or its
	 * object is absent.
	 */
	private static CalendarDate structureStartDate(StructureData data) {
		if (data == null) return null;
		RRObject object = data.getObject();
		return object == null ? null : object.timeline().getEarliestDate();
	}

	/**
	 * Returns the source itself, possibly null, when there is no date; otherwise a copy carrying
	 * the date, so the caller's conditions keep their own date.
	 */
	private static ExternalConditions conditionsForArchitecture(ExternalConditions source, CalendarDate structureStartDate) {
		if (structureStartDate == null) return source;
		ExternalConditions copy = copyConditions(source);
		copy.date(structureStartDate);
		return copy;
	}

	/**
	 * Never returns null; a null source gives an empty instance. The two property maps are copied
	 * entry by entry, so later puts on the copy do not reach the source.
	 */
	private static ExternalConditions copyConditions(ExternalConditions source) {
		ExternalConditions copy = new ExternalConditions();
		if (source != null) {
			copy.type = source.type;
			copy.subtype = source.subtype;
			copy.color = source.color;
			copy.parentname = source.parentname;
			copy.properties.putAll(source.properties);
			copy.properties_number.putAll(source.properties_number);
		}
		return copy;
	}

	/**
	 * Generates roof, wall, and facade-feature geometry for a footprint, using
	 * a seed of zero for stable layouts.
	 */
	public static ProceduralGeometry generateProceduralGeometry(double[][] footprint,
			double height,
			Architecture architecture) {
		// A fixed seed of zero makes irregular window layouts repeat identically on each call.
		return generateProceduralGeometry(footprint, height, architecture, 0L);
	}

	/**
	 * Generates procedural roof, wall, and facade-feature geometry for a
	 * footprint. The seed controls deterministic variation.
	 */
	public static ProceduralGeometry generateProceduralGeometry(double[][] footprint,
			double height,
			Architecture architecture,
			long objectSeed) {
		// Normalization removes invalid and duplicate points and forces counter-clockwise order,
		// which the roof, triangulation and normal code all depend on.
		List<Point2D> points = normalizedFootprint(footprint);
		double totalHeight = Double.isFinite(height) && height > 0.0 ? height : 5.0;
		// Fewer than three usable points give no surfaces, and the wall height then reports the
		// full total height.
		if (points.size() < 3) return new ProceduralGeometry(totalHeight, List.of(), List.of(), List.of());

		// The roof decides how much of the height is wall, so it must run before facade features,
		// which are laid out only below the eaves.
		RoofGeometry roof = generateRoof(points, totalHeight, architecture);
		List<FacadeFeature> facadeFeatures = generateFacadeFeatures(points, roof.wallHeight(), architecture, objectSeed);
		return new ProceduralGeometry(roof.wallHeight(), roof.wallSurfaces(), roof.roofSurfaces(), facadeFeatures);
	}

	/**
	 * Generates procedural structure geometry from an architectural appearance
	 * carried directly by the resolved structure render conditions.
	 */
	public static ProceduralGeometry generateProceduralGeometry(double[][] footprint,
			double height,
			ExternalConditions conditions,
			long objectSeed) {
		// Appearance comes only from properties already on the conditions; the catalog is not
		// consulted here.
		return generateProceduralGeometry(footprint, height, architectureFrom(conditions), objectSeed);
	}

	/**
	 * Rebuilds an Architecture from the string properties written by applyArchitecture.
	 */
	private static Architecture architectureFrom(ExternalConditions conditions) {
		if (conditions == null) return null;
		Architecture architecture = new Architecture();
		architecture.name = stringProperty(conditions, PROPERTY_ARCHITECTURE);
		architecture.wallFinishId = stringProperty(conditions, PROPERTY_WALL_FINISH);
		architecture.windowStyleId = stringProperty(conditions, PROPERTY_WINDOW_STYLE);
		architecture.windowLayoutId = stringProperty(conditions, PROPERTY_WINDOW_LAYOUT);
		architecture.doorStyleId = stringProperty(conditions, PROPERTY_DOOR_STYLE);
		architecture.doorLayoutId = stringProperty(conditions, PROPERTY_DOOR_LAYOUT);
		architecture.roofFormId = stringProperty(conditions, PROPERTY_ROOF_FORM);
		architecture.roofFinishId = stringProperty(conditions, PROPERTY_ROOF_FINISH);
		// Returns null when no appearance property is present, which gives a flat roof and no door
		// or windows.
		return isEmpty(architecture) ? null : architecture;
	}

	/**
	 * Chooses the roof shape and with it the wall height. Example: total 8, a 10 by 6 box and form
	 * "gable" (ratio 0.3): rise = min(8 - 2.4, max(0.25, 6 * 0.3)) = 1.8, so walls end at 6.2.
	 * Non-convex outlines and near-zero rise fall back to flat.
	 */
	private static RoofGeometry generateRoof(List<Point2D> points, double totalHeight, Architecture architecture) {
		String roofForm = normalized(architecture == null ? null : architecture.roofFormId);
		String roofFinish = architecture == null ? null : architecture.roofFinishId;
		// Null, empty or "flat" forms skip all pitch calculations.
		if (roofForm.isEmpty() || roofForm.equals("flat")) return flatRoof(points, totalHeight, roofFinish);

		boolean convex = isConvex(points);
		double span = minimumSpan(points);
		double rise = Math.min(Math.max(0.0, totalHeight - MINIMUM_WALL_HEIGHT),
				Math.max(0.25, span * roofRiseRatio(roofForm)));
		if (!convex || rise <= GEOMETRY_EPSILON) return flatRoof(points, totalHeight, roofFinish);
		double wallHeight = totalHeight - rise;

		// Gable is tested before hip, so "hip-and-gable" is built as a gable; both need exactly
		// four points, and any other count falls through to an apex roof.
		if (points.size() == 4 && isGableForm(roofForm)) {
			return gableRoof(points, wallHeight, totalHeight, architecture);
		}
		if (points.size() == 4 && isHipForm(roofForm)) {
			return hipRoof(points, wallHeight, totalHeight, architecture);
		}
		return apexRoof(points, wallHeight, totalHeight, roofFinish);
	}

	/**
	 * Ear-clipped triangles at height - 0.3 (a total of 5 puts the roof at 4.7); no wall surfaces
	 * are added, and if triangulation fails the roof list is empty.
	 */
	private static RoofGeometry flatRoof(List<Point2D> points, double height, String roofFinish) {
		double roofHeight = Math.max(0.0, height - PARAPET_HEIGHT);
		List<ProceduralSurface> surfaces = new ArrayList<>();
		for (int[] triangle : triangulate(points)) {
			surfaces.add(surface(roofFinish,
					at(points.get(triangle[0]), roofHeight),
					at(points.get(triangle[1]), roofHeight),
					at(points.get(triangle[2]), roofHeight)));
		}
		return new RoofGeometry(height, List.of(), surfaces);
	}

	/**
	 * Assumes four points in ring order. The ridge runs parallel to the longer of edges a-b and
	 * b-c; the two slopes rise from those long edges, and the walls list holds only the triangular
	 * gable ends above wallHeight on the short edges.
	 */
	private static RoofGeometry gableRoof(List<Point2D> points,
			double wallHeight,
			double totalHeight,
			Architecture architecture) {
		Point2D a = points.get(0);
		Point2D b = points.get(1);
		Point2D c = points.get(2);
		Point2D d = points.get(3);
		String roofFinish = architecture == null ? null : architecture.roofFinishId;
		String wallFinish = architecture == null ? null : architecture.wallFinishId;
		List<ProceduralSurface> roof = new ArrayList<>(2);
		List<ProceduralSurface> walls = new ArrayList<>(2);

		// Equal sides take this branch, so a square gets its ridge parallel to a-b.
		if (distance(a, b) >= distance(b, c)) {
			Point3D r1 = at(midpoint(d, a), totalHeight);
			Point3D r2 = at(midpoint(b, c), totalHeight);
			roof.add(surface(roofFinish, at(a, wallHeight), at(b, wallHeight), r2, r1));
			roof.add(surface(roofFinish, at(c, wallHeight), at(d, wallHeight), r1, r2));
			walls.add(surface(wallFinish, at(d, wallHeight), at(a, wallHeight), r1));
			walls.add(surface(wallFinish, at(b, wallHeight), at(c, wallHeight), r2));
		} else {
			Point3D r1 = at(midpoint(a, b), totalHeight);
			Point3D r2 = at(midpoint(c, d), totalHeight);
			roof.add(surface(roofFinish, at(b, wallHeight), at(c, wallHeight), r2, r1));
			roof.add(surface(roofFinish, at(d, wallHeight), at(a, wallHeight), r1, r2));
			walls.add(surface(wallFinish, at(a, wallHeight), at(b, wallHeight), r1));
			walls.add(surface(wallFinish, at(c, wallHeight), at(d, wallHeight), r2));
		}
		// Because the rise never exceeds totalHeight - 2.4, wallHeight here is at least 2.4 and
		// the slab is 0.15 thick in practice.
		double eaveThickness = Math.min(GABLE_ROOF_THICKNESS, wallHeight);
		return new RoofGeometry(wallHeight, walls, thickenRoof(roof, eaveThickness));
	}

	/**
	 * Returns the upper faces, then for each one an underside copy lowered by thickness, plus a
	 * side strip for each edge not shared with another face. An edge counts as shared when both of
	 * its end points appear in another face, compared by exact record equality, so the gable ridge
	 * gets no strip while eaves and rakes do.
	 */
	private static List<ProceduralSurface> thickenRoof(List<ProceduralSurface> upper, double thickness) {
		List<ProceduralSurface> result = new ArrayList<>(upper);
		for (ProceduralSurface face : upper) {
			List<Point3D> vertices = face.vertices();
			List<Point3D> underside = new ArrayList<>();
			// Reverse vertex order flips the winding so the underside faces the opposite way from
			// the top.
			for (int i = vertices.size() - 1; i >= 0; i--) {
				Point3D p = vertices.get(i);
				underside.add(new Point3D(p.x(), p.y() - thickness, p.z()));
			}
			result.add(new ProceduralSurface(underside, face.assetId()));

			for (int i = 0; i < vertices.size(); i++) {
				Point3D a = vertices.get(i);
				Point3D b = vertices.get((i + 1) % vertices.size());
				boolean shared = upper.stream().anyMatch(other -> other != face
						&& other.vertices().contains(a) && other.vertices().contains(b));
				if (!shared) {
					// Vertices run b, a, then the lowered a and b, so the strip's winding runs
					// against the upper face's edge a->b.
					result.add(surface(face.assetId(), b, a,
							new Point3D(a.x(), a.y() - thickness, a.z()),
							new Point3D(b.x(), b.y() - thickness, b.z())));
				}
			}
		}
		return result;
	}

	/**
	 * Assumes four points in ring order. Near-equal adjacent sides give a pyramid through
	 * apexRoof; otherwise a shortened ridge runs along the longer direction, with trapezoid slopes
	 * on the long edges and triangular hips on the short ones. No gable walls and no thickening.
	 */
	private static RoofGeometry hipRoof(List<Point2D> points,
			double wallHeight,
			double totalHeight,
			Architecture architecture) {
		Point2D a = points.get(0);
		Point2D b = points.get(1);
		Point2D c = points.get(2);
		Point2D d = points.get(3);
		double length01 = distance(a, b);
		double length12 = distance(b, c);
		if (Math.abs(length01 - length12) < GEOMETRY_EPSILON) return apexRoof(points, wallHeight, totalHeight,
				architecture == null ? null : architecture.roofFinishId);

		List<ProceduralSurface> roof = new ArrayList<>(4);
		if (length01 > length12) {
			// For a 12 by 6 plan the inset is 6 / 24 = 0.25, so the ridge spans 3 to 9 along the
			// 12 length; the 0.49 cap keeps r1 and r2 apart as the plan nears square.
			double inset = Math.min(0.49, length12 / (2.0 * length01));
			Point3D r1 = at(interpolate(midpoint(d, a), midpoint(b, c), inset), totalHeight);
			Point3D r2 = at(interpolate(midpoint(d, a), midpoint(b, c), 1.0 - inset), totalHeight);
			roof.add(surface(architecture.roofFinishId, at(a, wallHeight), at(b, wallHeight), r2, r1));
			roof.add(surface(architecture.roofFinishId, at(c, wallHeight), at(d, wallHeight), r1, r2));
			roof.add(surface(architecture.roofFinishId, at(d, wallHeight), at(a, wallHeight), r1));
			roof.add(surface(architecture.roofFinishId, at(b, wallHeight), at(c, wallHeight), r2));
		} else {
			double inset = Math.min(0.49, length01 / (2.0 * length12));
			Point3D r1 = at(interpolate(midpoint(a, b), midpoint(c, d), inset), totalHeight);
			Point3D r2 = at(interpolate(midpoint(a, b), midpoint(c, d), 1.0 - inset), totalHeight);
			roof.add(surface(architecture.roofFinishId, at(b, wallHeight), at(c, wallHeight), r2, r1));
			roof.add(surface(architecture.roofFinishId, at(d, wallHeight), at(a, wallHeight), r1, r2));
			roof.add(surface(architecture.roofFinishId, at(a, wallHeight), at(b, wallHeight), r1));
			roof.add(surface(architecture.roofFinishId, at(c, wallHeight), at(d, wallHeight), r2));
		}
		return new RoofGeometry(wallHeight, List.of(), roof);
	}

	/**
	 * One triangle per edge from the eave line to a single apex at the vertex average; the caller
	 * has already checked convexity.
	 */
	private static RoofGeometry apexRoof(List<Point2D> points,
			double wallHeight,
			double totalHeight,
			String roofFinish) {
		Point3D apex = at(centroid(points), totalHeight);
		List<ProceduralSurface> roof = new ArrayList<>(points.size());
		for (int i = 0; i < points.size(); i++) {
			roof.add(surface(roofFinish, at(points.get(i), wallHeight), at(points.get((i + 1) % points.size()), wallHeight), apex));
		}
		return new RoofGeometry(wallHeight, List.of(), roof);
	}

	/**
	 * Places at most one door, on the longest edge, then a grid of windows on every edge long
	 * enough for one. A null architecture or walls under 1.0 give no features.
	 */
	private static List<FacadeFeature> generateFacadeFeatures(List<Point2D> points,
			double wallHeight,
			Architecture architecture,
			long objectSeed) {
		if (architecture == null || wallHeight < 1.0) return List.of();
		int doorEdge = longestEdge(points);
		DoorPlacement door = doorPlacement(points, doorEdge, wallHeight, architecture);
		List<FacadeFeature> features = new ArrayList<>();
		if (door != null) features.add(door.feature());

		WindowLayout layout = windowLayout(architecture.windowLayoutId);
		// A null layout (empty id or "courtyard-facing") leaves only the door.
		if (layout == null) return features;
		// One floor per 2.6 of wall height, at least one: walls of 6.2 give 2 floors of 3.1 each,
		// and window height min(layout height, max(0.5, 2.4)).
		int floorCount = Math.max(1, (int) Math.floor(wallHeight / 2.6));
		double floorHeight = wallHeight / floorCount;
		double windowHeight = Math.min(layout.height(), Math.max(0.5, floorHeight - 0.7));

		for (int edgeIndex = 0; edgeIndex < points.size(); edgeIndex++) {
			Point2D start = points.get(edgeIndex);
			Point2D end = points.get((edgeIndex + 1) % points.size());
			double edgeLength = distance(start, end);
			double available = edgeLength - 2.0 * layout.margin();
			// Margins are kept at both ends; an edge whose inner length cannot hold one window
			// gets none.
			if (available < layout.width()) continue;

			// Count fits width plus whole spacings, then spacing is recomputed to spread slots
			// evenly. Default layout on a 12 edge: available 11, across = floor((11 + 3.2 - 1.0) /
			// 3.2) = 4, spacing 2.75, centers at 1.875, 4.625, 7.375 and 10.125.
			int across = Math.max(1, (int) Math.floor((available + layout.spacing() - layout.width()) / layout.spacing()));
			double spacing = available / across;
			for (int floor = 0; floor < floorCount; floor++) {
				// Centers each window vertically within its floor: floor height 3.1 and window
				// height 1.2 give bottoms at 0.95 and 4.05.
				double bottom = floor * floorHeight + (floorHeight - windowHeight) / 2.0;
				for (int slot = 0; slot < across; slot++) {
					double center = layout.margin() + (slot + 0.5) * spacing;
					if (layout.irregularity() > 0.0) {
						// Jitter is bounded by half the free gap in the slot, so a shifted window
						// stays inside its slot.
						double room = Math.max(0.0, (spacing - layout.width()) / 2.0);
						// signedUnit is in [-1, 1) and fixed for a given seed, edge, floor and
						// slot, so repeated generation matches.
						center += signedUnit(objectSeed, edgeIndex, floor, slot) * Math.min(room, layout.irregularity());
					}
					double featureStart = center - layout.width() / 2.0;
					double featureEnd = center + layout.width() / 2.0;
					// Ground-floor windows on the door's edge are dropped when they come within
					// 0.2 of the door span.
					if (floor == 0 && door != null && edgeIndex == door.edgeIndex()
							&& overlaps(featureStart, featureEnd, door.start(), door.end(), 0.2)) {
						continue;
					}
					FacadeFeature window = facadeFeature(FacadeFeatureType.WINDOW, start, end,
							featureStart, featureEnd, bottom, bottom + windowHeight, architecture.windowStyleId);
					// facadeFeature returns null for a span outside the edge or a non-positive
					// height, and such windows are skipped.
					if (window != null) features.add(window);
				}
			}
		}
		return List.copyOf(features);
	}

	/**
	 * A door needs a non-blank style or layout id. Width is min(1.4, edge - 0.5), centered on the
	 * edge; edges under 1.2 give widths below 0.7 and no door. A 12 edge gives a door from 5.3 to
	 * 6.7, up to 2.2 high or wallHeight - 0.1.
	 */
	private static DoorPlacement doorPlacement(List<Point2D> points,
			int edgeIndex,
			double wallHeight,
			Architecture architecture) {
		if (architecture.doorStyleId == null || architecture.doorStyleId.isBlank()) {
			if (architecture.doorLayoutId == null || architecture.doorLayoutId.isBlank()) return null;
		}
		Point2D start = points.get(edgeIndex);
		Point2D end = points.get((edgeIndex + 1) % points.size());
		double edgeLength = distance(start, end);
		double width = Math.min(1.4, edgeLength - 0.5);
		if (width < 0.7) return null;
		double featureStart = (edgeLength - width) / 2.0;
		double featureEnd = featureStart + width;
		FacadeFeature feature = facadeFeature(FacadeFeatureType.DOOR, start, end,
				featureStart, featureEnd, 0.0, Math.min(2.2, wallHeight - 0.1), architecture.doorStyleId);
		return feature == null ? null : new DoorPlacement(edgeIndex, featureStart, featureEnd, feature);
	}

	/**
	 * Builds a vertical quad along edge start->end, from featureStart to featureEnd measured from
	 * start and between heights bottom and top, ordered lower left, lower right, upper right,
	 * upper left, with the outward normal (dz, -dx).
	 */
	private static FacadeFeature facadeFeature(FacadeFeatureType type,
			Point2D start,
			Point2D end,
			double featureStart,
			double featureEnd,
			double bottom,
			double top,
			String assetId) {
		double length = distance(start, end);
		// Rejects a degenerate edge, a span outside the edge, or a non-positive height.
		if (length <= GEOMETRY_EPSILON || featureStart < 0.0 || featureEnd > length || top <= bottom) return null;
		double dx = (end.x() - start.x()) / length;
		double dz = (end.z() - start.z()) / length;
		Point2D lowerLeft = new Point2D(start.x() + dx * featureStart, start.z() + dz * featureStart);
		Point2D lowerRight = new Point2D(start.x() + dx * featureEnd, start.z() + dz * featureEnd);
		return new FacadeFeature(type, surface(assetId,
				at(lowerLeft, bottom), at(lowerRight, bottom), at(lowerRight, top), at(lowerLeft, top)), dz, -dx);
	}

	/**
	 * Arguments are width, height, spacing, margin and irregularity; any other non-empty id takes
	 * the default, and only "small-irregular" has jitter.
	 */
	private static WindowLayout windowLayout(String id) {
		String normalized = normalized(id);
		if (normalized.isEmpty() || normalized.equals("courtyard-facing")) return null;
		return switch (normalized) {
			case "sparse-small" -> new WindowLayout(0.8, 1.0, 5.0, 0.6, 0.0);
			case "small-regular" -> new WindowLayout(0.9, 1.1, 3.0, 0.45, 0.0);
			case "small-irregular" -> new WindowLayout(0.8, 1.0, 3.2, 0.45, 0.35);
			case "wide-regular" -> new WindowLayout(1.6, 1.2, 3.6, 0.5, 0.0);
			case "tall-regular" -> new WindowLayout(1.0, 1.8, 3.0, 0.5, 0.0);
			case "regular-bays" -> new WindowLayout(1.1, 1.4, 3.2, 0.5, 0.0);
			default -> new WindowLayout(1.0, 1.2, 3.2, 0.5, 0.0);
		};
	}

	/**
	 * Only the first two values of each entry are read, as x and z. Example:
	 * (0,0),(0,4),(4,4),(4,0),(0,0) loses its closing point, has signed area -16, and is reversed
	 * to (4,0),(4,4),(0,4),(0,0).
	 */
	private static List<Point2D> normalizedFootprint(double[][] footprint) {
		if (footprint == null) return List.of();
		List<Point2D> points = new ArrayList<>(footprint.length);
		for (double[] coordinate : footprint) {
			if (coordinate == null || coordinate.length < 2 || !Double.isFinite(coordinate[0]) || !Double.isFinite(coordinate[1])) continue;
			Point2D point = new Point2D(coordinate[0], coordinate[1]);
			// Drops consecutive points within epsilon of the last kept point.
			if (points.isEmpty() || distance(points.get(points.size() - 1), point) > GEOMETRY_EPSILON) points.add(point);
		}
		// A ring closed by repeating its first point is opened, so the closing edge is implied by
		// index wrap-around.
		if (points.size() > 1 && distance(points.get(0), points.get(points.size() - 1)) <= GEOMETRY_EPSILON) {
			points.remove(points.size() - 1);
		}
		if (signedArea(points) < 0.0) Collections.reverse(points);
		return List.copyOf(points);
	}

	/**
	 * Ear clipping on the counter-clockwise ring: clips the first convex vertex whose triangle
	 * holds no other remaining vertex. Returns index triples into points, or an empty list when a
	 * pass finds no ear. The guard bounds the loop at n squared passes.
	 */
	private static List<int[]> triangulate(List<Point2D> points) {
		if (points.size() < 3) return List.of();
		List<Integer> remaining = new ArrayList<>(points.size());
		for (int i = 0; i < points.size(); i++) remaining.add(i);
		List<int[]> triangles = new ArrayList<>();
		int guard = points.size() * points.size();
		while (remaining.size() > 3 && guard-- > 0) {
			boolean clipped = false;
			for (int i = 0; i < remaining.size(); i++) {
				int previous = remaining.get((i + remaining.size() - 1) % remaining.size());
				int current = remaining.get(i);
				int next = remaining.get((i + 1) % remaining.size());
				// Collinear and reflex vertices cannot be ears.
				if (cross(points.get(previous), points.get(current), points.get(next)) <= GEOMETRY_EPSILON) continue;
				boolean containsPoint = false;
				for (int candidate : remaining) {
					if (candidate == previous || candidate == current || candidate == next) continue;
					if (pointInTriangle(points.get(candidate), points.get(previous), points.get(current), points.get(next))) {
						containsPoint = true;
						break;
					}
				}
				if (!containsPoint) {
					triangles.add(new int[] { previous, current, next });
					remaining.remove(i);
					clipped = true;
					break;
				}
			}
			if (!clipped) return List.of();
		}
		if (remaining.size() == 3) triangles.add(new int[] { remaining.get(0), remaining.get(1), remaining.get(2) });
		return List.copyOf(triangles);
	}

	/**
	 * Counts boundary points as inside, so a vertex lying on an ear's edge blocks that ear;
	 * assumes a counter-clockwise triangle, which every ear has.
	 */
	private static boolean pointInTriangle(Point2D point, Point2D a, Point2D b, Point2D c) {
		double c1 = cross(point, a, b);
		double c2 = cross(point, b, c);
		double c3 = cross(point, c, a);
		return !(c1 < 0.0 || c2 < 0.0 || c3 < 0.0);
	}

	/**
	 * Every non-collinear turn must share one sign; a fully collinear ring returns false, which
	 * makes generateRoof use a flat roof.
	 */
	private static boolean isConvex(List<Point2D> points) {
		double sign = 0.0;
		for (int i = 0; i < points.size(); i++) {
			double value = cross(points.get(i), points.get((i + 1) % points.size()), points.get((i + 2) % points.size()));
			if (Math.abs(value) <= GEOMETRY_EPSILON) continue;
			if (sign == 0.0) sign = Math.signum(value);
			else if (Math.signum(value) != sign) return false;
		}
		return sign != 0.0;
	}

	/**
	 * Index of the first longest edge, where edge i runs from point i to point i + 1.
	 */
	private static int longestEdge(List<Point2D> points) {
		int longest = 0;
		double length = -1.0;
		for (int i = 0; i < points.size(); i++) {
			double candidate = distance(points.get(i), points.get((i + 1) % points.size()));
			if (candidate > length) {
				longest = i;
				length = candidate;
			}
		}
		return longest;
	}

	/**
	 * Smaller side of the axis-aligned bounding box, at least epsilon: a 10 by 6 rectangle gives
	 * 6.
	 */
	private static double minimumSpan(List<Point2D> points) {
		double minX = points.stream().mapToDouble(Point2D::x).min().orElse(0.0);
		double maxX = points.stream().mapToDouble(Point2D::x).max().orElse(minX);
		double minZ = points.stream().mapToDouble(Point2D::z).min().orElse(0.0);
		double maxZ = points.stream().mapToDouble(Point2D::z).max().orElse(minZ);
		return Math.max(GEOMETRY_EPSILON, Math.min(maxX - minX, maxZ - minZ));
	}

	/**
	 * Exact names only; forms such as "gable" or "hip" use 0.3.
	 */
	private static double roofRiseRatio(String roofForm) {
		return switch (roofForm) {
			case "low-gable", "low-pitched-hip" -> 0.22;
			case "steep-gable", "steep-cross-gable" -> 0.55;
			case "hip-and-gable" -> 0.38;
			case "conical" -> 0.5;
			default -> 0.3;
		};
	}

	/**
	 * Substring test, so "low-gable", "steep-cross-gable" and "hip-and-gable" all count.
	 */
	private static boolean isGableForm(String roofForm) {
		return roofForm.contains("gable");
	}

	private static boolean isHipForm(String roofForm) {
		return roofForm.contains("hip");
	}

	/**
	 * Mixes the seed with edge, floor and slot, each offset by one so index zero still alters the
	 * value, through multiply and xor-shift steps. The top 53 bits become a double in [0, 1),
	 * mapped to [-1, 1).
	 */
	private static double signedUnit(long seed, int edge, int floor, int slot) {
		long value = seed;
		value ^= 0x9E3779B97F4A7C15L * (edge + 1L);
		value ^= 0xBF58476D1CE4E5B9L * (floor + 1L);
		value ^= 0x94D049BB133111EBL * (slot + 1L);
		value ^= value >>> 30;
		value *= 0xBF58476D1CE4E5B9L;
		value ^= value >>> 27;
		value *= 0x94D049BB133111EBL;
		value ^= value >>> 31;
		return ((value >>> 11) * 0x1.0p-53) * 2.0 - 1.0;
	}

	/**
	 * Strict comparison with the second range widened by margin: a window 4.8 to 5.8 against a
	 * door 5.3 to 6.7 with margin 0.2 overlaps.
	 */
	private static boolean overlaps(double firstStart, double firstEnd, double secondStart, double secondEnd, double margin) {
		return firstStart < secondEnd + margin && firstEnd > secondStart - margin;
	}

	/**
	 * List.of rejects null vertices and returns an immutable list.
	 */
	private static ProceduralSurface surface(String assetId, Point3D... vertices) {
		return new ProceduralSurface(List.of(vertices), assetId);
	}

	private static Point3D at(Point2D point, double y) {
		return new Point3D(point.x(), y, point.z());
	}

	private static Point2D midpoint(Point2D first, Point2D second) {
		return interpolate(first, second, 0.5);
	}

	/**
	 * Fraction 0 gives first, 1 gives second.
	 */
	private static Point2D interpolate(Point2D first, Point2D second, double fraction) {
		return new Point2D(first.x() + (second.x() - first.x()) * fraction,
				first.z() + (second.z() - first.z()) * fraction);
	}

	/**
	 * Plain vertex average rather than an area centroid; callers pass at least three points.
	 */
	private static Point2D centroid(List<Point2D> points) {
		double x = 0.0;
		double z = 0.0;
		for (Point2D point : points) { x += point.x(); z += point.z(); }
		return new Point2D(x / points.size(), z / points.size());
	}

	private static double distance(Point2D first, Point2D second) {
		return Math.hypot(second.x() - first.x(), second.z() - first.z());
	}

	/**
	 * Shoelace formula; positive for counter-clockwise order with x right and z up.
	 */
	private static double signedArea(List<Point2D> points) {
		double area = 0.0;
		for (int i = 0; i < points.size(); i++) {
			Point2D point = points.get(i);
			Point2D next = points.get((i + 1) % points.size());
			area += point.x() * next.z() - next.x() * point.z();
		}
		return area / 2.0;
	}

	/**
	 * Z component of (b - a) x (c - a); positive when c lies to the left of a->b, matching
	 * positive signed area.
	 */
	private static double cross(Point2D a, Point2D b, Point2D c) {
		return (b.x() - a.x()) * (c.z() - a.z()) - (b.z() - a.z()) * (c.x() - a.x());
	}

	/**
	 * Null becomes empty; trimming and root-locale lowercasing let ids match the switch cases
	 * whatever their case.
	 */
	private static String normalized(String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Only non-blank String values count; any other type is treated as absent.
	 */
	private static String stringProperty(ExternalConditions conditions, String name) {
		Object value = conditions.properties.get(name);
		return value instanceof String text && !text.isBlank() ? text : null;
	}

	private static boolean isEmpty(Architecture architecture) {
		return architecture.name == null && architecture.wallFinishId == null
				&& architecture.windowStyleId == null && architecture.windowLayoutId == null
				&& architecture.doorStyleId == null && architecture.doorLayoutId == null
				&& architecture.roofFormId == null && architecture.roofFinishId == null;
	}

	private record Point2D(double x, double z) {
	}

	/**
	 * Carries the wall height chosen by the roof so generateProceduralGeometry can pass it on to
	 * facade placement.
	 */
	private record RoofGeometry(double wallHeight, List<ProceduralSurface> wallSurfaces, List<ProceduralSurface> roofSurfaces) {
	}

	private record WindowLayout(double width, double height, double spacing, double margin, double irregularity) {
	}

	/**
	 * Door span as offsets along its edge, kept so overlapping ground-floor windows can be
	 * dropped.
	 */
	private record DoorPlacement(int edgeIndex, double start, double end, FacadeFeature feature) {
	}

	private static boolean hasGeometry(Pattern3D pattern) {
		return pattern != null && !pattern.isEmpty() && !pattern.getElements().isEmpty();
	}

	/**
	 * A preferred pattern with elements wins; otherwise legacy elements of elementType form a new
	 * pattern, or null if none match. A legacy pattern holding a Model and a Footprint, asked for
	 * Footprint, yields a pattern with just the footprint.
	 */
	private static Pattern3D preferredOrLegacy(Pattern3D preferred, Pattern3D legacy, Class<?> elementType) {
		if (hasGeometry(preferred)) return preferred;
		if (!hasGeometry(legacy)) return null;
		List<Element3D> matching = legacy.getElements().stream()
				.filter(elementType::isInstance)
				.toList();
		return matching.isEmpty() ? null : new Pattern3D(matching);
	}

	/**
	 * Null or blank values leave any existing property under that name in place.
	 */
	private static void put(ExternalConditions conditions, String name, String value) {
		if (value != null && !value.isBlank()) conditions.property(name, value);
	}

	/**
	 * An explicit value overrides only when non-blank.
	 */
	private static String prefer(String explicit, String preset) {
		return explicit == null || explicit.isBlank() ? preset : explicit;
	}

	/**
	 * Field-by-field copy; the conditions object is shared with the source, not duplicated.
	 */
	private static Architecture copy(Architecture source) {
		Architecture copy = new Architecture();
		copy.name = source.name;
		copy.conditions = source.conditions;
		copy.wallFinishId = source.wallFinishId;
		copy.windowStyleId = source.windowStyleId;
		copy.windowLayoutId = source.windowLayoutId;
		copy.doorStyleId = source.doorStyleId;
		copy.doorLayoutId = source.doorLayoutId;
		copy.roofFormId = source.roofFormId;
		copy.roofFinishId = source.roofFinishId;
		return copy;
	}
}
