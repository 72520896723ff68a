/*
 * Builds JavaFX 3D nodes for linear routes such as roads, rails, rivers and walls from a path of
 * geographic coordinates. Each public entry point checks the path and its center, resolves a
 * RouteSpec (width, height, elevation, material, condition) from the appearance, the object's
 * relationships on the date and the renderer defaults, and passes it to createRouteNode. That
 * method projects the path to metre offsets around the center with Web Mercator and builds either
 * a flat ribbon or a box-section strip mesh. It adds tower and gate blocks at annotated vertices
 * and picks a textured and a flat material. When those two materials differ, the result is wrapped
 * in a LODGround with the flat level registered at a configurable altitude; the chaining setters
 * change shared fields and affect only later renders.
 */
package org.cymetix.manager.display.render3d;

import java.awt.Paint;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Rotate;

import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Color;
import org.cymetix.api.data.Condition;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateAnnotation;
import org.cymetix.api.data.Elevation;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Path;
import org.cymetix.api.data.element3d.AssetCatalog;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.object.RRObject;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.manager.display.render3d.util.LODGround;
import org.cymetix.model.world.route.relationship.ChannelData;
import org.cymetix.model.world.route.relationship.RouteData;
import org.cymetix.model.world.route.relationship.RouteRenderer;
import org.cymetix.model.world.route.relationship.SurfaceData;
import org.cymetix.model.world.route.relationship.TrackData;
import org.cymetix.model.world.structure.relationship.WallStructureData;

/**
 * Renders linear route-like roads, paths, rivers, tracks, and walls using
 * generated three-dimensional geometry.
 *
 * <p>Route geometry is built in a local frame anchored at the route's center
 * coordinate. Width, height, elevation, material and condition are taken from
 * the route's appearance data where present, otherwise from the renderer's
 * defaults.
 *
 * <h2>Highlights</h2>
 * <ul>
 *   <li>Supports a textured/flat material LOD via {@link LODGround}</li>
 *   <li>Honors route-like data such as width, elevation, height, material,
 *   condition, rail-specific grounding, and embedded path annotations</li>
 * </ul>
 *
 * <h2>Design Contract</h2>
 * <ul>
 *   <li>Supports {@code #toObject3D} and {@code #render}</li>
 *   <li>Requires {@link RouteData} carrying a {@link Path}</li>
 * </ul>
 */
public class Route3DRenderer extends Renderer3D {

	/**
	 * Built-in defaults for the per-type width, height and elevation fields below; a 0.1 m height
	 * is at or under the 0.2 m limit in usesFlatStripMesh, so routes left at the default become
	 * flat ribbons.
	 */
	private static final float DEFAULT_FLAT_HEIGHT_ABOVE_GROUND = 0f;
	private static final float DEFAULT_FLAT_HEIGHT = 0.1f;
	private static final float DEFAULT_ROUTE_WIDTH = 8f;
	/**
	 * Minimum lift above ground for objects whose type short name is Road, or RailLine/RailTracks,
	 * applied in baseHeightAboveGroundFor even when the resolved elevation is zero.
	 */
	private static final double ROAD_HEIGHT_ABOVE_GROUND_METERS = 0.12;
	private static final double RAIL_HEIGHT_ABOVE_GROUND_METERS = 0.15;
	/**
	 * Starting value of materialLodAltitude, the altitude at which the flat level is added to the
	 * LODGround.
	 */
	private static final double TEXTURE_TO_FLAT_GROUND_LOD_ALTITUDE_METERS = 50.0;
	/**
	 * Routes whose effective render height is below this get an unlit material and no point-light
	 * marking; default 0.1 m routes fall under it, a 3 m wall does not.
	 */
	private static final double UNLIT_HEIGHT_THRESHOLD_METERS = 0.3;
	/**
	 * Towers are boxes scaled from the route: width 8 and height 4 give a 10.4 m square footprint
	 * that is 5 m tall.
	 */
	private static final double TOWER_WIDTH_FACTOR = 1.30;
	private static final double TOWER_HEIGHT_FACTOR = 1.25;
	/**
	 * Gate depth across the route and total height are scaled by these factors; its length along
	 * the route is fixed at GATE_LENGTH_METERS, and the arch is built from GATE_ARCH_SEGMENTS
	 * vertical slices.
	 */
	private static final double GATE_WIDTH_FACTOR = 1.20;
	private static final double GATE_HEIGHT_FACTOR = 1.05;
	private static final double GATE_LENGTH_METERS = 20.0;
	private static final int GATE_ARCH_SEGMENTS = 12;
	/**
	 * Static low-altitude material; resolveRouteSpec prefers lowAltitudeDynamic whenever that is
	 * non-null.
	 */
	private Material lowAltitude = Material.Soil;
	/**
	 * Date-dependent alternative to lowAltitude, resolved on each render through material(date);
	 * materialLod clears it.
	 */
	private DynamicMaterial lowAltitudeDynamic = null;
	/**
	 * Flat color for the high-altitude level; when null, flatMaterialFor falls back to the type's
	 * route color or the material's base color.
	 */
	private Color highAltitude = Color.fromHex("#787369");
	/**
	 * Must be positive and finite when set through materialLod.
	 */
	private double materialLodAltitude = TEXTURE_TO_FLAT_GROUND_LOD_ALTITUDE_METERS;
	private float defaultPerTypeWidth = DEFAULT_ROUTE_WIDTH;
	private float defaultPerTypeHeight = DEFAULT_FLAT_HEIGHT;
	private float defaultPerTypeElevation = DEFAULT_FLAT_HEIGHT_ABOVE_GROUND;
	/**
	 * When true, createRouteNode returns a single level with the textured material and skips the
	 * LOD wrapper.
	 */
	private boolean useRouteMaterial = false;
	/**
	 * The factor and units are handed to JavaFXPolygonOffsetAdapter together with this flag on
	 * every render; polygonOffset sets all three at once.
	 */
	private boolean usePolygonOffset = false;
	private int polygonOffsetFactor = -1;
	private int polygonOffsetUnits = -2;

	/**
	 * Keeps all field defaults: soil material, the preset flat color, an 8 m width, a 0.1 m height
	 * and zero elevation.
	 */
	public Route3DRenderer() {
	}

	/**
	 * Static-material variant; lowAltitudeDynamic stays null, so this material is used directly.
	 */
	public Route3DRenderer(Material lowAltitude, Color highAltitude,
			float defaultPerTypeWidth, float defaultPerTypeHeight, float defaultPerTypeElevation) {
		super();
		this.lowAltitude = lowAltitude;
		this.highAltitude = highAltitude;
		this.defaultPerTypeWidth = defaultPerTypeWidth;
		this.defaultPerTypeHeight = defaultPerTypeHeight;
		this.defaultPerTypeElevation = defaultPerTypeElevation;
	}	
	
	/**
	 * Dynamic-material variant: lowAltitude keeps its soil default but resolveRouteSpec ignores it
	 * while the dynamic material is set.
	 */
	public Route3DRenderer(DynamicMaterial lowAltitude, Color highAltitude,
			float defaultPerTypeWidth, float defaultPerTypeHeight, float defaultPerTypeElevation) {
		super();
		this.lowAltitudeDynamic = lowAltitude;
		this.highAltitude = highAltitude;
		this.defaultPerTypeWidth = defaultPerTypeWidth;
		this.defaultPerTypeHeight = defaultPerTypeHeight;
		this.defaultPerTypeElevation = defaultPerTypeElevation;
	}

	/**
	 * Turns polygon offset on for every node this renderer returns afterwards; returns this so
	 * calls can be chained.
	 */
	public Route3DRenderer polygonOffset(int factor, int units) {
		this.usePolygonOffset = true;
		this.polygonOffsetFactor = factor;
		this.polygonOffsetUnits = units;

		return this;
	}

	/**
	 * Chaining setter; materialLod resets this to false, so it has to be called after materialLod
	 * when both are wanted.
	 */
	public Route3DRenderer useMaterial(boolean useMaterial) {
		this.useRouteMaterial = useMaterial;

		return this;
	}

	/**
	 * Configures the material to apply while the current camera altitude is
	 * below the provided altitude. Above that altitude the flat
	 * high-altitude color is used instead.
	 *
	 * @param material low-altitude material
	 * @param flatColor color used above the configured altitude
	 * @param altitudeMeters maximum altitude for the low-altitude material
	 * @return this renderer for chaining
	 */
	public Route3DRenderer materialLod(Material material, Color flatColor, double altitudeMeters) {
		// NaN, infinities, zero and negatives are rejected before any field changes, so a failed
		// call leaves the renderer unchanged.
		if (!Double.isFinite(altitudeMeters) || altitudeMeters <= 0) {
			throw new IllegalArgumentException("Material LOD altitude must be positive and finite");
		}

		this.lowAltitude = Objects.requireNonNull(material);
		// Clearing the dynamic material lets the new static one take effect, and resetting
		// useRouteMaterial re-enables the two-level split.
		this.lowAltitudeDynamic = null;
		this.highAltitude = Objects.requireNonNull(flatColor);
		this.materialLodAltitude = altitudeMeters;
		this.useRouteMaterial = false;

		return this;
	}
	
	/**
	 * Renders a single route using textured ground LOD at low altitude and a
	 * flat color above the configured altitude threshold.
	 *
	 * @param route geometry to render
	 * @param date date used to resolve dynamic materials
	 * @return group containing the route, or null if it cannot be rendered
	 */
	public Group render(Path route, CalendarDate date) {
		// A path needs at least two coordinates to give the strip builders a direction for their
		// normals.
		if (route == null || route.getNumberOfCoordinates() < 2) {
			return null;
		}

		Coordinate center = route.getCenter();

		if (center == null || center == Coordinate.NOWHERE) {
			return null;
		}

		final Group root = createRoot(center);
		// With no object or appearance the spec comes purely from the renderer defaults, and the
		// date only matters for a dynamic low-altitude material.
		final RouteSpec spec = resolveRouteSpec(null, null, date);
		final Node node = createRouteNode(route, center, spec, null, date, false);

		if (node == null) {
			return null;
		}

		root.getChildren().add(node);
		// The offset is applied to the root after the route node has been attached.
		JavaFXPolygonOffsetAdapter.applyToWrapper(root, this.usePolygonOffset, this.polygonOffsetFactor, this.polygonOffsetUnits);

		return root;		
	}

	@Override
	public Node toObject3D(RRObject object, Location location, Appearance appearance,
			CalendarDate date, Consumer<Pattern3DController> controllerRegistry){
		// Unlike the other entry points, a wrong location type throws instead of returning null.
		if (!(location instanceof RouteData routeData)) {
			throw new IllegalArgumentException("Route3DRenderer can only render RouteData");
		}

		final Coordinate center = routeData.getCenter();
		final Group root = createRoot(center);

		if (object != null) {
			// The id is set before the center check, so even an empty root carries the object's
			// name.
			root.setId(object.name().getReferenceSpelling());
		}

		// Without a usable center an empty, named root is returned rather than null.
		if (center == null || center == Coordinate.NOWHERE) {
			return root;
		}

		final RouteSpec spec = resolveRouteSpec(object, appearance, date);
		final Node node = createRouteNode(routeData, center, spec, object, date, false);

		if (node != null) {
			root.getChildren().add(node);
		}

		JavaFXPolygonOffsetAdapter.applyToWrapper(root, this.usePolygonOffset, this.polygonOffsetFactor, this.polygonOffsetUnits);

		return root;
	}

	@Override
	public Group render(RRObject object, boolean isSelected, Location3DRenderer.ViewContext view) {
		if (object == null || view == null) {
			return null;
		}

		// State is read for the view's date, so a route without RouteData on that date is not
		// drawn.
		final RouteData routeData = object.stateOn(view.date()).location(RouteData.class);

		if (routeData == null || routeData.route() == null || routeData.route().getNumberOfCoordinates() < 2) {
			return null;
		}

		final Coordinate center = routeData.getCenter();

		if (center == null || center == Coordinate.NOWHERE) {
			return null;
		}

		final Appearance appearance = object.stateOn(view.date()).appearance();
		final RouteSpec spec = resolveRouteSpec(object, appearance, view.date());
		final Node node = createRouteNode(routeData, center, spec, object, view.date(), isSelected);

		if (node == null) {
			return null;
		}

		// The node is built around its own center, so placing it needs only that center converted
		// from radians to degrees plus the view's ground height.
		final Group placed = view.map().placeAtLatLon(
			node,
			Math.toDegrees(center.latitude),
			Math.toDegrees(center.longitude),
			view.groundY()
		);

		// The placed group carries the object, so callers can map the node back to it.
		placed.setUserData(object);
		JavaFXPolygonOffsetAdapter.applyToWrapper(placed, this.usePolygonOffset, this.polygonOffsetFactor, this.polygonOffsetUnits);

		return placed;
	}

	/**
	 * Unwraps RouteData to its Path, returning null for a missing or too-short route.
	 */
	private Node createRouteNode(RouteData routeData, Coordinate center, RouteSpec spec, RRObject object,
			CalendarDate date, boolean isSelected) {
		if (routeData == null || routeData.route() == null || routeData.route().getNumberOfCoordinates() < 2) {
			return null;
		}

		return createRouteNode(routeData.route(), center, spec, object, date, isSelected);
	}

	private Node createRouteNode(Path route, Coordinate center, RouteSpec spec, RRObject object, CalendarDate date, boolean isSelected) {
		if (route == null || route.getNumberOfCoordinates() < 2) {
			return null;
		}

		// Road and rail types are lifted to at least 0.12 or 0.15 m; a Road at elevation 0 sits at
		// 0.12 m, while other types use max(0, elevation).
		final double effectiveHeightAboveGround = baseHeightAboveGroundFor(object, spec.heightAboveGround());
		final TriangleMesh mesh = buildRouteMesh(route, center, spec.width(), spec.height(), effectiveHeightAboveGround, spec.condition(), spec.material());
		// Opacity uses the unlifted spec elevation, so the road and rail minimums do not make a
		// route translucent.
		final double opacity = opacityFor(spec.condition(), spec.heightAboveGround());
		final PhongMaterial texturedMaterial = materialFor(object, spec, date, isSelected);
		final PhongMaterial flatMaterial = flatMaterialFor(object, spec, date);

		// A single level is used when selected, so the selection color shows at every altitude,
		// when route material is forced, or when both materials would look the same.
		if (isSelected || useRouteMaterial || !shouldUseGroundMaterialLod(spec, texturedMaterial, flatMaterial)) {
			return createRouteLevel(route, center, mesh, spec, texturedMaterial, opacity);
		}

		// Both levels share one mesh; the textured level is added at altitude 0 and the flat level
		// at materialLodAltitude, 50 m by default.
		final LODGround lodGround = new LODGround();

		lodGround.addLevel(createRouteLevel(route, center, mesh, spec, texturedMaterial, opacity), 0);
		lodGround.addLevel(createRouteLevel(route, center, mesh, spec, flatMaterial, opacity), materialLodAltitude);

		return lodGround;
	}

	private Node createRouteLevel(Path route, Coordinate center, TriangleMesh mesh, RouteSpec spec,
			PhongMaterial material, double opacity) {
		// Annotations are rebuilt for each level, so towers and gates use the same material as
		// that level's route surface.
		Node routeNode = createRouteMeshView(mesh, spec, material, opacity);
		Group annotations = createAnnotationNodes(route, center, spec, material, opacity);

		// Without annotations the bare mesh view is returned and no extra Group is created.
		if (annotations.getChildren().isEmpty()) {
			return routeNode;
		}

		return new Group(routeNode, annotations);
	}

	private Group createAnnotationNodes(Path route, Coordinate center, RouteSpec spec,
			PhongMaterial material, double opacity) {
		Group annotationGroup = new Group();

		// Annotations appear only on raised routes: flat ones (height 0.2 m or less, such as the
		// 0.1 m default) and any non-NORMAL condition get none.
		if (route.getAnnotatedCoordinates() == null || spec.height() <= 0.2f || spec.condition() != Condition.NORMAL) {
			return annotationGroup;
		}

		// Centerline indices match path vertex indices, which lets an annotation's vertex number
		// index into it directly.
		List<double[]> centerline = projectCenterline(pathCoordinates(route), center);

		for (CoordinateAnnotation annotation : route.getAnnotatedCoordinates()) {
			// An annotated coordinate that is not a vertex of the path gives a negative index and
			// is skipped.
			int vertex = route.getVertexNumForCoordinate(annotation);

			if (vertex < 0) {
				continue;
			}

			// Only the exact strings "[Tower]" and "[Gate]" produce geometry; other annotation
			// data is ignored.
			Group annotationNode = switch (annotation.getAnnotationDataAsString()) {
				case "[Tower]" -> createTowerNode(spec, material, opacity);
				case "[Gate]" -> createGateNode(spec, material, opacity);
				default -> null;
			};

			if (annotationNode == null) {
				continue;
			}

			double[] point = centerline.get(vertex);

			annotationNode.setTranslateX(point[0]);
			annotationNode.setTranslateZ(point[1]);
			// Negating the atan2 angle turns the node's local x axis onto the route direction
			// through the vertex, so a gate's 20 m length lies along the route and its depth
			// across it.
			annotationNode.getTransforms().add(new Rotate(-Math.toDegrees(angleThroughVertex(centerline, vertex)), Rotate.Y_AXIS));
			annotationGroup.getChildren().add(annotationNode);
		}

		return annotationGroup;
	}

	private Group createTowerNode(RouteSpec spec, PhongMaterial material, double opacity) {
		// Square footprint: the scaled width is used for both x and z.
		double width = spec.width() * TOWER_WIDTH_FACTOR;
		double height = spec.height() * TOWER_HEIGHT_FACTOR;
		Box body = createAnnotationBox(width, height, width, spec.heightAboveGround(), material, opacity);

		return new Group(body);
	}

	private Group createGateNode(RouteSpec spec, PhongMaterial material, double opacity) {
		Group gate = new Group();
		double width = spec.width() * GATE_WIDTH_FACTOR;
		double height = spec.height() * GATE_HEIGHT_FACTOR;
		// The opening is 80% of the gate height, capped at 10 m; a gate height of 4.2 gives 3.36
		// m, an arch radius of 1.68 m and the arch springing at 1.764 m.
		double openingWidth = Math.min(10.0, height * 0.80);
		double archRadius = openingWidth * 0.5;
		double springHeight = height * 0.42;
		// Pillars fill the rest of the 20 m length: (20 - 3.36) / 2 = 8.32 m each, centred at
		// ±5.84 m so they span from ±1.68 to ±10 m.
		double pillarWidth = (GATE_LENGTH_METERS - openingWidth) * 0.5;
		// Dark material for the boxes that fill the arch opening.
		PhongMaterial openingMaterial = new RRJFXMaterial(javafx.scene.paint.Color.rgb(20, 20, 20), true);

		Box leftPillar = createAnnotationBox(pillarWidth, height, width, spec.heightAboveGround(), material, opacity);
		leftPillar.setTranslateX(-(openingWidth + pillarWidth) * 0.5);
		gate.getChildren().add(leftPillar);

		Box rightPillar = createAnnotationBox(pillarWidth, height, width, spec.heightAboveGround(), material, opacity);
		rightPillar.setTranslateX((openingWidth + pillarWidth) * 0.5);
		gate.getChildren().add(rightPillar);

		double segmentWidth = openingWidth / GATE_ARCH_SEGMENTS;

		for (int i = 0; i < GATE_ARCH_SEGMENTS; i++) {
			// Slice centres run across the opening; with 12 slices of 0.28 m the first is at x =
			// -1.54, where the circle gives archHeight ≈ 1.764 + 0.671 = 2.435 m.
			double x = -archRadius + ((i + 0.5) * segmentWidth);
			double archHeight = springHeight + Math.sqrt(Math.max(0.0, (archRadius * archRadius) - (x * x)));
			// The solid arch above each slice runs from the curve to the gate top, here 4.2 -
			// 2.435 ≈ 1.765 m; slices with nothing left above the curve are skipped.
			double segmentHeight = height - archHeight;

			if (segmentHeight <= 0.0) {
				continue;
			}

			Box archSegment = createAnnotationBox(segmentWidth, segmentHeight, width, spec.heightAboveGround() + archHeight, material, opacity);
			archSegment.setTranslateX(x);
			gate.getChildren().add(archSegment);

			// The dark opening box runs from the base up to the curve and is 0.02 m deeper than
			// the gate blocks.
			Box openingSegment = createAnnotationBox(segmentWidth, archHeight, width + 0.02, spec.heightAboveGround(), openingMaterial, opacity);
			openingSegment.setTranslateX(x);
			gate.getChildren().add(openingSegment);
		}

		return gate;
	}

	private Box createAnnotationBox(double width, double height, double depth, double heightAboveGround,
			PhongMaterial material, double opacity) {
		Box box = new Box(width, height, depth);

		// JavaFX Y points down and a Box is centred on its origin, so moving it up by the lift
		// plus half its height puts its base at heightAboveGround.
		box.setTranslateY(-(heightAboveGround + height * 0.5));
		box.setMaterial(material);
		box.setOpacity(opacity);

		return box;
	}

	/**
	 * Copies the path's coordinates into an indexable list in path order.
	 */
	private static List<Coordinate> pathCoordinates(Path route) {
		List<Coordinate> coordinates = new ArrayList<>(route.getNumberOfCoordinates());

		for (Coordinate coordinate : route.getPathAsCoordinates()) {
			coordinates.add(coordinate);
		}

		return coordinates;
	}

	private static double angleThroughVertex(List<double[]> centerline, int vertex) {
		// At either end of the path the vertex itself takes the place of the missing neighbour, so
		// the angle follows the single adjacent segment.
		int firstVertex = Math.max(0, vertex - 1);
		int lastVertex = Math.min(centerline.size() - 1, vertex + 1);
		double[] first = centerline.get(firstVertex);
		double[] last = centerline.get(lastVertex);

		return Math.atan2(last[1] - first[1], last[0] - first[0]);
	}

	/**
	 * Resolution order: renderer defaults, then the appearance type's own fields, then elevation
	 * data on the appearance, then the object's relationships for any width, condition or
	 * elevation the appearance lacks, and finally a type-based default material if none was found.
	 */
	private RouteSpec resolveRouteSpec(RRObject object, Appearance appearance, CalendarDate date) {
		float width = this.defaultPerTypeWidth;
		float height = this.defaultPerTypeHeight;
		float elevation = this.defaultPerTypeElevation;
		Condition condition = Condition.NORMAL;
		// A dynamic low-altitude material wins over the static one and is resolved for the given
		// date.
		Material material = (this.lowAltitudeDynamic != null) ? this.lowAltitudeDynamic.material(date) : this.lowAltitude;

		// Channels are always water, whatever material is configured.
		if (appearance instanceof ChannelData channelData) {
			width = widthOrDefault(channelData.width(), width);
			condition = channelData.condition();
			material = Material.Water;
		} else if (appearance instanceof SurfaceData surfaceData) {
			width = widthOrDefault(surfaceData.width(), width);
			condition = surfaceData.condition();

			if (surfaceData.material() != null) {
				material = surfaceData.material();
			} else if (material == null) {
				material = defaultMaterialForObject(object, date);
			}
		} else if (appearance instanceof TrackData trackData) {
			width = widthOrDefault(trackData.width(), width);
			condition = trackData.condition();
			// Tracks are set to ground level and black; the later appearance-elevation step skips
			// TrackData, so this zero is not replaced from the appearance.
			elevation = 0.0f;
			material = Material.Black;
		} else if (appearance instanceof WallStructureData wallStructureData) {
			width = widthOrDefault(wallStructureData.width(), width);
			// Walls are the only branch that sets height; non-positive heights keep the default.
			height = (float) ((wallStructureData.height() > 0) ? wallStructureData.height() : height);
			condition = wallStructureData.condition();

			if (wallStructureData.material() != null) {
				material = wallStructureData.material();
			} else if (material == null) {
				material = Material.Stone;
			}
		} else {
			if (appearance instanceof Appearance.HasWidthData widthData) {
				width = widthOrDefault(widthData.width(), width);
			}

			if (appearance instanceof Appearance.HasConditionData conditionData) {
				condition = conditionData.condition();
			}

			if (appearance instanceof Appearance.HasElevationData elevationData) {
				elevation = elevationForData(elevationData.elevation(), elevation);
			}
		}

		// Runs after the type branches, so any appearance carrying elevation data other than a
		// track can lift the route to 5 m.
		if (appearance instanceof Appearance.HasElevationData elevationData && !(appearance instanceof TrackData)) {
			elevation = elevationForData(elevationData.elevation(), elevation);
		}

		// Missing fields fall back to the object's relationships on that date; an absent
		// relationship keeps the current value.
		if (!(appearance instanceof Appearance.HasConditionData) && object != null) {
			condition = object.stateOn(date).relationshipWhich(Appearance.HasConditionData.class)
				.map(Appearance.HasConditionData::condition)
				.orElse(condition);
		}

		if (!(appearance instanceof Appearance.HasWidthData) && object != null) {
			// NaN marks a missing width relationship, and widthOrDefault maps NaN back to the
			// current width.
			width = widthOrDefault(object.stateOn(date).relationshipWhich(Appearance.HasWidthData.class)
				.map(Appearance.HasWidthData::width)
				.orElse(Double.NaN), width);
		}

		if (!(appearance instanceof Appearance.HasElevationData) && object != null) {
			elevation = elevationForData(object.stateOn(date).relationshipWhich(Appearance.HasElevationData.class)
				.map(Appearance.HasElevationData::elevation)
				.orElse(Appearance.HasElevationData.defaultElevation), elevation);
		}

		// Catches a null from a dynamic material or a null configured material.
		if (material == null) {
			material = defaultMaterialForObject(object, date);
		}

		return new RouteSpec(width, height, elevation, material, condition);
	}

	private MeshView createRouteMeshView(TriangleMesh mesh, RouteSpec spec, PhongMaterial material, double opacity) {
		MeshView meshView = new MeshView(mesh);

		// Culling is off, so both sides of every face are drawn whatever the winding.
		meshView.setDrawMode(DrawMode.FILL);
		meshView.setCullFace(CullFace.NONE);
		meshView.setMaterial(material);
		meshView.setOpacity(opacity);

		// Buried routes are moved 3 m down, since positive Y points down in JavaFX.
		if (spec.condition() == Condition.BURIED) {
			meshView.setTranslateY(3.0);
		}

		// Routes with an effective height of 0.3 m or more are marked for point lighting; lower
		// ones get an unlit material instead.
		if (usesPointLighting(spec)) {
			markPointLit(meshView);
		}

		return meshView;
	}

	private boolean usesPointLighting(RouteSpec spec) {
		return !usesUnlitMaterial(spec);
	}

	private boolean usesUnlitMaterial(RouteSpec spec) {
		return effectiveRenderHeight(spec) < UNLIT_HEIGHT_THRESHOLD_METERS;
	}

	private TriangleMesh buildRouteMesh(Path route, Coordinate center, double width, double height,
			double heightAboveGround, Condition condition, Material material) {
		List<Coordinate> coordinates = pathCoordinates(route);
		double renderHeight = height;

		// A non-NORMAL condition collapses the height to 0.001 m and a non-positive height becomes
		// 0.1 m; both are at or under 0.2 m, so these cases take the flat-strip branch.
		if (condition != Condition.NORMAL) {
			renderHeight = 0.001;
		} else if (renderHeight <= 0) {
			renderHeight = DEFAULT_FLAT_HEIGHT;
		}

		if (usesFlatStripMesh(renderHeight, condition, material)) {
			// Flat strips are lifted another 0.01 m and keep their single (0, 0) texture
			// coordinate.
			return buildFlatStripMesh(coordinates, center, width, heightAboveGround + 0.01);
		}

		TriangleMesh mesh = buildStripMesh(coordinates, center, width, renderHeight, heightAboveGround);
		// Only box-section strips get planar texture coordinates for each face.
		applySurfaceTextureCoordinates(mesh);
		return mesh;
	}

	/**
	 * Replaces all texture coordinates with planar projections for each corner, tiled every 4 m.
	 * Faces use the default layout of six ints per triangle (point, texcoord pairs); each corner
	 * gets a new texcoord, so a mesh with n triangles ends with 3n texcoord pairs.
	 */
	static void applySurfaceTextureCoordinates(TriangleMesh mesh) {
		final double metersPerTile = 4.0;

		mesh.getTexCoords().clear();

		for (int face = 0; face < mesh.getFaces().size(); face += 6) {
			int vertexA = mesh.getFaces().get(face) * 3;
			int vertexB = mesh.getFaces().get(face + 2) * 3;
			int vertexC = mesh.getFaces().get(face + 4) * 3;

			// Edges A to B and A to C; the absolute components of their cross product show which
			// axis the face normal lies closest to.
			double ux = mesh.getPoints().get(vertexB) - mesh.getPoints().get(vertexA);
			double uy = mesh.getPoints().get(vertexB + 1) - mesh.getPoints().get(vertexA + 1);
			double uz = mesh.getPoints().get(vertexB + 2) - mesh.getPoints().get(vertexA + 2);
			double vx = mesh.getPoints().get(vertexC) - mesh.getPoints().get(vertexA);
			double vy = mesh.getPoints().get(vertexC + 1) - mesh.getPoints().get(vertexA + 1);
			double vz = mesh.getPoints().get(vertexC + 2) - mesh.getPoints().get(vertexA + 2);
			double nx = Math.abs((uy * vz) - (uz * vy));
			double ny = Math.abs((uz * vx) - (ux * vz));
			double nz = Math.abs((ux * vy) - (uy * vx));
			// Faces pointing mostly up or down project onto x and z; side faces pointing mostly
			// along x use z and y, those pointing mostly along z use x and y.
			int uAxis = nx > nz ? 2 : 0;
			int vAxis = ny >= Math.max(nx, nz) ? 2 : 1;

			if (vAxis == 2) {
				uAxis = 0;
			}

			for (int corner = 0; corner < 3; corner++) {
				int point = mesh.getFaces().get(face + corner * 2) * 3;
				int uv = mesh.getTexCoords().size() / 2;

				// A top-face corner at x = 10, z = 6 gets (2.5, 1.5).
				mesh.getTexCoords().addAll((float) (mesh.getPoints().get(point + uAxis) / metersPerTile),
					(float) (mesh.getPoints().get(point + vAxis) / metersPerTile));
				// Points this corner's texcoord slot at the pair just added.
				mesh.getFaces().set(face + corner * 2 + 1, uv);
			}
		}
	}

	/**
	 * Low routes, buried routes and water all use a ribbon with no thickness.
	 */
	private boolean usesFlatStripMesh(double renderHeight, Condition condition, Material material) {
		return renderHeight <= 0.2 || condition == Condition.BURIED || material == Material.Water;
	}

	/**
	 * Builds a closed box-section strip: each centerline point is offset by half the width along
	 * its horizontal normal, then four vertices (left/right, bottom/top) are emitted for each
	 * point.
	 */
	static TriangleMesh buildStripMesh(List<Coordinate> coordinates, Coordinate center, double width, double height, double heightAboveGround) {
		List<double[]> centerline = projectCenterline(coordinates, center);
		double[][] left = new double[centerline.size()][2];
		double[][] right = new double[centerline.size()][2];
		double halfWidth = width / 2.0;
		double prevNx = 0.0;
		double prevNz = 0.0;

		for (int i = 0; i < centerline.size(); i++) {
			double[] p = centerline.get(i);
			double dx;
			double dz;

			// End points use their single segment; interior points use the chord between
			// neighbours, which blends the two segment directions at a bend.
			if (i == 0) {
				double[] pNext = centerline.get(i + 1);
				dx = pNext[0] - p[0];
				dz = pNext[1] - p[1];
			} else if (i == centerline.size() - 1) {
				double[] pPrev = centerline.get(i - 1);
				dx = p[0] - pPrev[0];
				dz = p[1] - pPrev[1];
			} else {
				double[] pPrev = centerline.get(i - 1);
				double[] pNext = centerline.get(i + 1);
				dx = pNext[0] - pPrev[0];
				dz = pNext[1] - pPrev[1];
			}

			double len = Math.hypot(dx, dz);
			double nx;
			double nz;

			// Coincident neighbours give zero length and the previous normal is reused; at the
			// very first point that is (0, 0), so left and right coincide there.
			if (len == 0.0) {
				nx = prevNx;
				nz = prevNz;
			} else {
				// Rotate the direction 90 degrees to get the horizontal normal.
				nx = -dz / len;
				nz = dx / len;
			}

			prevNx = nx;
			prevNz = nz;

			// A path along +x has normal (0, 1), so with width 8 the left edge lies 4 m towards +z
			// and the right 4 m towards -z.
			left[i][0] = p[0] + nx * halfWidth;
			left[i][1] = p[1] + nz * halfWidth;
			right[i][0] = p[0] - nx * halfWidth;
			right[i][1] = p[1] - nz * halfWidth;
		}

		TriangleMesh mesh = new TriangleMesh();

		// Single texcoord that every face points to until applySurfaceTextureCoordinates replaces
		// it.
		mesh.getTexCoords().addAll(0f, 0f);

		// Negative Y is up, so the top sits height above the bottom.
		float bottomY = (float) -heightAboveGround;
		float topY = (float) -(heightAboveGround + height);

		for (int i = 0; i < centerline.size(); i++) {
			mesh.getPoints().addAll(
				// Vertex index = centerlineIndex * 4 + cornerIndex.
				(float) left[i][0], bottomY, (float) left[i][1],
				(float) right[i][0], bottomY, (float) right[i][1],
				(float) left[i][0], topY, (float) left[i][1],
				(float) right[i][0], topY, (float) right[i][1]
			);
		}

		List<Integer> faces = new ArrayList<>();

		// Each segment adds top, bottom, left-side and right-side quads, and the two end caps
		// close the strip; three points give 12 vertices and 2×4×2 + 2×2 = 20 triangles.
		for (int i = 0; i < centerline.size() - 1; i++) {
			int lb0 = pointIndex(i, 0);
			int rb0 = pointIndex(i, 1);
			int lt0 = pointIndex(i, 2);
			int rt0 = pointIndex(i, 3);
			int lb1 = pointIndex(i + 1, 0);
			int rb1 = pointIndex(i + 1, 1);
			int lt1 = pointIndex(i + 1, 2);
			int rt1 = pointIndex(i + 1, 3);

			addQuad(faces, lt0, rt0, rt1, lt1);
			addQuad(faces, lb0, lb1, rb1, rb0);
			addQuad(faces, lb0, lt0, lt1, lb1);
			addQuad(faces, rb0, rb1, rt1, rt0);
		}

		addQuad(faces, pointIndex(0, 0), pointIndex(0, 1), pointIndex(0, 3), pointIndex(0, 2));
		int last = centerline.size() - 1;
		addQuad(faces, pointIndex(last, 0), pointIndex(last, 2), pointIndex(last, 3), pointIndex(last, 1));

		mesh.getFaces().addAll(faces.stream().mapToInt(Integer::intValue).toArray());

		return mesh;
	}

	/**
	 * Single-layer ribbon at one height with two vertices per centerline point; edge offsets are
	 * computed as in buildStripMesh.
	 */
	private static TriangleMesh buildFlatStripMesh(List<Coordinate> coordinates, Coordinate center, double width, double heightAboveGround) {
		List<double[]> centerline = projectCenterline(coordinates, center);
		double[][] left = new double[centerline.size()][2];
		double[][] right = new double[centerline.size()][2];
		double halfWidth = width / 2.0;
		double prevNx = 0.0;
		double prevNz = 0.0;

			for (int i = 0; i < centerline.size(); i++) {
				double[] p = centerline.get(i);
				double dx;
				double dz;

				if (i == 0) {
					double[] pNext = centerline.get(i + 1);
					dx = pNext[0] - p[0];
					dz = pNext[1] - p[1];
				} else if (i == centerline.size() - 1) {
					double[] pPrev = centerline.get(i - 1);
					dx = p[0] - pPrev[0];
					dz = p[1] - pPrev[1];
				} else {
					double[] pPrev = centerline.get(i - 1);
					double[] pNext = centerline.get(i + 1);
					dx = pNext[0] - pPrev[0];
					dz = pNext[1] - pPrev[1];
				}

				double len = Math.hypot(dx, dz);
				double nx;
				double nz;

				if (len == 0.0) {
					nx = prevNx;
					nz = prevNz;
				} else {
					// Rotate the direction 90 degrees to get the horizontal normal.
					nx = -dz / len;
					nz = dx / len;
				}

				prevNx = nx;
				prevNz = nz;

				left[i][0] = p[0] + nx * halfWidth;
				left[i][1] = p[1] + nz * halfWidth;
				right[i][0] = p[0] - nx * halfWidth;
				right[i][1] = p[1] - nz * halfWidth;
			}

		TriangleMesh mesh = new TriangleMesh();

		mesh.getTexCoords().addAll(0f, 0f);

		float y = (float) -heightAboveGround;

		for (int i = 0; i < centerline.size(); i++) {
			mesh.getPoints().addAll(
				// Vertex index = centerlineIndex * 2 + cornerIndex for flat routes.
				(float) left[i][0], y, (float) left[i][1],
				(float) right[i][0], y, (float) right[i][1]
			);
		}

		List<Integer> faces = new ArrayList<>();

		// Two triangles per segment; three points give six vertices and four triangles.
		for (int i = 0; i < centerline.size() - 1; i++) {
			int l0 = flatPointIndex(i, 0);
			int r0 = flatPointIndex(i, 1);
			int l1 = flatPointIndex(i + 1, 0);
			int r1 = flatPointIndex(i + 1, 1);

			addFace(faces, l0, r0, r1);
			addFace(faces, l0, r1, l1);
		}

		mesh.getFaces().addAll(faces.stream().mapToInt(Integer::intValue).toArray());

		return mesh;
	}

	/**
	 * Coordinates hold radians, hence toDegrees before the Web Mercator projection; results are
	 * metre offsets from the center, with projected X used as scene x and projected Y as scene z.
	 */
	private static List<double[]> projectCenterline(List<Coordinate> coordinates, Coordinate center) {
		List<double[]> centerline = new ArrayList<>(coordinates.size());
		Point2D centerMeters = Display3D.WebMercator.project(
			Math.toDegrees(center.latitude),
			Math.toDegrees(center.longitude)
		);

		for (Coordinate coordinate : coordinates) {
			Point2D pointMeters = Display3D.WebMercator.project(
				Math.toDegrees(coordinate.latitude),
				Math.toDegrees(coordinate.longitude)
			);

			centerline.add(new double[] {
				pointMeters.getX() - centerMeters.getX(),
				pointMeters.getY() - centerMeters.getY()
			});
		}

		return centerline;
	}

	/**
	 * Four vertices per centerline point: 0 left bottom, 1 right bottom, 2 left top, 3 right top.
	 */
	private static int pointIndex(int centerlineIndex, int cornerIndex) {
		return centerlineIndex * 4 + cornerIndex;
	}

	private static int flatPointIndex(int centerlineIndex, int cornerIndex) {
		return centerlineIndex * 2 + cornerIndex;
	}

	/**
	 * Splits a quad into two triangles that share the diagonal from vertex0 to vertex2.
	 */
	private static void addQuad(List<Integer> faces, int vertex0, int vertex1, int vertex2, int vertex3) {
		addFace(faces, vertex0, vertex1, vertex2);
		addFace(faces, vertex0, vertex2, vertex3);
	}

	/**
	 * Writes one triangle as point/texcoord pairs, all pointing at texcoord 0.
	 */
	private static void addFace(List<Integer> faces, int vertex0, int vertex1, int vertex2) {
		faces.add(vertex0);
		faces.add(0);
		faces.add(vertex1);
		faces.add(0);
		faces.add(vertex2);
		faces.add(0);
	}

	/**
	 * Non-positive and NaN widths fall back; 0 or NaN gives the default, while 12.5 gives 12.5f.
	 */
	private float widthOrDefault(double width, float defaultWidth) {
		return (width > 0 && !Double.isNaN(width)) ? (float) width : defaultWidth;
	}

	/**
	 * ELEVATED and TRESSEL lift the route to 5 m; any other value, and null, keeps the current
	 * elevation instead of resetting it.
	 */
	private float elevationForData(Elevation elevation, float current) {
		if (elevation == null) {
			return current;
		}

		return switch (elevation) {
			case ELEVATED, TRESSEL -> 5f;
			default -> current;
		};
	}

	/**
	 * Picks the minimum by the type's short name; negative elevations are clamped to zero.
	 */
	private double baseHeightAboveGroundFor(RRObject object, float elevation) {
		if (object == null || object.type() == null) {
			return Math.max(0.0, elevation);
		}

		return switch (object.type().shortName()) {
			case "Road" -> Math.max(elevation, ROAD_HEIGHT_ABOVE_GROUND_METERS);
			case "RailLine", "RailTracks" -> Math.max(elevation, RAIL_HEIGHT_ABOVE_GROUND_METERS);
			default -> Math.max(0.0, elevation);
		};
	}

	/**
	 * Road material depends on the date: before 1920 soil, otherwise or with no date pavement;
	 * unknown types and a missing type use lowAltitude.
	 */
	private Material defaultMaterialForObject(RRObject object, CalendarDate date) {
		if (object == null || object.type() == null) {
			return lowAltitude;
		}

		return switch (object.type().shortName()) {
			case "River", "Stream", "Canal" -> Material.Water;
			case "Road" -> (date != null && date.getYear() < 1920) ? Material.Soil : Material.Pavement;
			case "RailLine", "RailTracks" -> Material.Black;
			case "Wall" -> Material.Stone;
			case "Fence" -> Material.Wood;
			default -> lowAltitude;
		};
	}

	/**
	 * Textured level: selection color first, then the spec or type material, then the type's route
	 * color, then the flat color or cornflower blue.
	 */
	private PhongMaterial materialFor(RRObject object, RouteSpec spec, CalendarDate date, boolean isSelected) {
		boolean unlit = usesUnlitMaterial(spec);

		if (isSelected) {
			return new RRJFXMaterial(toFxColor(Renderer.SELECTEDCOLOR), unlit);
		}

		Material material = (spec.material() != null) ? spec.material() : defaultMaterialForObject(object, date);

		if (material != null) {
			return new RRJFXMaterial(material, unlit);
		}

		if (object != null && object.type() != null && object.type().renderer() instanceof RouteRenderer routeRenderer) {
			return new RRJFXMaterial(toFxColor(routeRenderer.overColor), unlit);
		}

		return new RRJFXMaterial((highAltitude == null) ? javafx.scene.paint.Color.CORNFLOWERBLUE : javafx.scene.paint.Color.web(highAltitude.toHex()), unlit);
	}

	/**
	 * The flat level checks in a different order from materialFor: the configured flat color
	 * first, then the type's route color, then the material's plain base color.
	 */
	private PhongMaterial flatMaterialFor(RRObject object, RouteSpec spec, CalendarDate date) {
		boolean unlit = usesUnlitMaterial(spec);

		if (highAltitude != null) {
			return new RRJFXMaterial(javafx.scene.paint.Color.web(highAltitude.toHex()), unlit);
		}

		if (object != null && object.type() != null && object.type().renderer() instanceof RouteRenderer routeRenderer) {
			return new RRJFXMaterial(toFxColor(routeRenderer.overColor), unlit);
		}

		java.awt.Color baseColor = baseColorFor((spec.material() != null) ? spec.material() : defaultMaterialForObject(object, date));

		if (baseColor != null) {
			return new RRJFXMaterial(toFxColor(baseColor), unlit);
		}

		return new RRJFXMaterial((highAltitude == null) ? javafx.scene.paint.Color.CORNFLOWERBLUE : javafx.scene.paint.Color.web(highAltitude.toHex()), unlit);
	}

	/**
	 * Any positive elevation gives 0.35; at ground level NORMAL is opaque and every other
	 * condition is 0.65.
	 */
	private double opacityFor(Condition condition, float elevation) {
		if (elevation > 0) {
			return 0.35;
		}

		return (condition == Condition.NORMAL) ? 1.0 : 0.65;
	}

	/**
	 * AWT alpha 0-255 maps to 0-1, so 128 gives about 0.502.
	 */
	private javafx.scene.paint.Color toFxColor(java.awt.Color color) {
		return javafx.scene.paint.Color.rgb(
			color.getRed(),
			color.getGreen(),
			color.getBlue(),
			color.getAlpha() / 255.0
		);
	}

	/**
	 * Looks up the material's string form in the asset catalog as an external-conditions type.
	 */
	private boolean hasTexture(Material material) {
		return material != null && AssetCatalog.getTexture(new ExternalConditions().type(material.toString())).isPresent();
	}

	/**
	 * Two levels are used if the material has a catalog texture, or if the two materials differ by
	 * diffuse map reference or by diffuse color; otherwise the caller builds a single level.
	 */
	private boolean shouldUseGroundMaterialLod(RouteSpec spec,
			PhongMaterial lowAltitudeMaterial,
			PhongMaterial highAltitudeMaterial) {
		if (highAltitudeMaterial == null) {
			return false;
		}

		Material resolvedMaterial = spec.material();

		if (hasTexture(resolvedMaterial)) {
			return true;
		}

		if (lowAltitudeMaterial == null) {
			return false;
		}

		if (lowAltitudeMaterial.getDiffuseMap() != highAltitudeMaterial.getDiffuseMap()) {
			return true;
		}

		return !Objects.equals(lowAltitudeMaterial.getDiffuseColor(), highAltitudeMaterial.getDiffuseColor());
	}

	/**
	 * Only a plain AWT color returned for 0.0 counts; any other paint gives null.
	 */
	private java.awt.Color baseColorFor(Material material) {
		if (material == null) {
			return null;
		}

		Paint basePaint = material.getTexture(0.0);
		return (basePaint instanceof java.awt.Color color) ? color : null;
	}

	/**
	 * Applies the same height rules as buildRouteMesh: 0.001 m for a non-NORMAL condition and 0.1
	 * m for a non-positive height.
	 */
	private double effectiveRenderHeight(RouteSpec spec) {
		double renderHeight = spec.height();

		if (spec.condition() != Condition.NORMAL) {
			return 0.001;
		}

		if (renderHeight <= 0) {
			return DEFAULT_FLAT_HEIGHT;
		}

		return renderHeight;
	}

	/**
	 * Built per render; heightAboveGround holds the elevation before the road and rail minimums
	 * are applied.
	 */
	private record RouteSpec(float width, float height, float heightAboveGround,
			Material material, Condition condition) {
	}
}
