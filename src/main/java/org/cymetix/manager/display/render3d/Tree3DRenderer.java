/*
 * Turns a tree object into JavaFX 3D nodes, choosing the layout by the kind of location: a point
 * gets one tree model, a route gets trees spaced along its path, and a territory gets its ground
 * polygon plus trees sampled inside its regions. toObject3D anchors results with createRoot, while
 * render positions them on the view's map and applies a zoom cutoff. Every coordinate is projected
 * to Web Mercator meters and stored as an offset from an anchor, so each placement is local to the
 * node that holds it. Each set of trees is wrapped in a two-level LOD, and the fixed seed 31 makes
 * repeated calls produce the same layout.
 */
package org.cymetix.manager.display.render3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.Sphere;
import javafx.scene.transform.Scale;

import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Color;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Region;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.object.RRObject;
import org.cymetix.manager.display.render3d.util.LOD;
import org.cymetix.model.world.location.relationship.LocationData;
import org.cymetix.model.world.location.relationship.TerritoryData;
import org.cymetix.model.world.route.relationship.RouteData;

/**
 * Renders tree models.
 *
 * Single tree locations use the Tree.glb model, falling back to a simple trunk and canopy
 * if it cannot be rendered. Routes get jittered tree positions along their path and
 * territories get randomly sampled positions inside their regions; both are drawn
 * through an instanced tree mesh.
 */
public class Tree3DRenderer extends Renderer3D {

	private static final String TREE_MODEL_SOURCE = "assets/models/Tree.glb";
	private static final double DEFAULT_TREE_LOD_DISTANCE_METERS = 3_000.0;
	private static final double DEFAULT_FOREST_LOD_DISTANCE_METERS = 4_000.0;
	/**
	 * Route trees are placed every 20 projected meters of path, and each is moved by up to ±2 m on
	 * each axis.
	 */
	private static final double ROUTE_TREE_SPACING_METERS = 20.0;
	private static final double ROUTE_TREE_JITTER_METERS = 2.0;
	/**
	 * Forest density is one tree per 200 m², capped at 2,000 trees; an area of 1,000,000 m² would
	 * ask for 5,000 trees and gets 2,000.
	 */
	private static final int FOREST_MAX_TREE_COUNT = 2_000;
	private static final double FOREST_TREES_PER_SQUARE_METER = 0.005;
	/**
	 * Compared against view.radiansPerPixel() in render; routes and single trees are skipped when
	 * the view's value exceeds it.
	 */
	private static final double DEFAULT_TREE_RENDER_ZOOM_THRESHOLD = 0.0010471975511965976;
	private static final Color FOREST_POLYGON_FALLBACK_COLOR = Color.fromHex("#1E4614");

	/**
	 * Static, so one Pattern3DRenderer is shared by every Tree3DRenderer instance.
	 */
	private static final Pattern3DRenderer pattern3DRenderer = new Pattern3DRenderer();
	private double renderZoomThreshold = DEFAULT_TREE_RENDER_ZOOM_THRESHOLD;
	private double treeLodDistanceMeters = DEFAULT_TREE_LOD_DISTANCE_METERS;
	private double forestLodDistanceMeters = DEFAULT_FOREST_LOD_DISTANCE_METERS;
	/**
	 * Draws the ground polygon under forests, using FOREST_POLYGON_FALLBACK_COLOR as its fallback
	 * color.
	 */
	private final Territory3DRenderer territoryRenderer =
			new Territory3DRenderer(Material.Green, FOREST_POLYGON_FALLBACK_COLOR, 10.0f, 0.0f, 0.5f);

	/**
	 * Negative inputs are clamped to 0, so -5 becomes 0; returns this so configuration calls can
	 * be chained.
	 */
	public Tree3DRenderer renderZoomThreshold(double renderZoomThreshold) {
		this.renderZoomThreshold = Math.max(0.0, renderZoomThreshold);
		return this;
	}

	public Tree3DRenderer treeLodDistanceMeters(double treeLodDistanceMeters) {
		this.treeLodDistanceMeters = Math.max(0.0, treeLodDistanceMeters);
		return this;
	}

	public Tree3DRenderer forestLodDistanceMeters(double forestLodDistanceMeters) {
		this.forestLodDistanceMeters = Math.max(0.0, forestLodDistanceMeters);
		return this;
	}

	@Override
	public double getZoomVisibilityThreshold() {
		return renderZoomThreshold;
	}

	@Override
	public Node toObject3D(
			RRObject object,
			Location location,
			Appearance appearance,
			CalendarDate date,
			Consumer<Pattern3DController> controllerRegistry
	) {
		// Pattern matching picks the builder; a null or any other Location type reaches the
		// exception.
		if (location instanceof LocationData locationData) {
			return renderLocation(object, locationData, appearance, date, controllerRegistry);
		}
		if (location instanceof RouteData routeData) {
			return renderRoute(object, routeData, appearance, date, controllerRegistry);
		}
		if (location instanceof TerritoryData territoryData) {
			return renderTerritory(object, territoryData, appearance, date, controllerRegistry);
		}
		throw new IllegalArgumentException("Tree3DRenderer can only render LocationData, RouteData, or TerritoryData");
	}

	@Override
	public Group render(RRObject object, boolean isSelected, Location3DRenderer.ViewContext view) {
		// Territories are handled before the zoom test, so forests are drawn at any zoom, while
		// routes and single trees are dropped when zoomed out too far.
		if (object == null || view == null) return null;
		Location location = object.stateOn(view.date()).location();

		if (location instanceof TerritoryData territoryData) {
			Group root = renderTerritoryPolygon(object, territoryData, view);
			if (root == null) return null;
			// Recomputed because renderTerritoryPolygon keeps its anchor local; a null anchor
			// makes territoryPlacements return an empty list, so no trees are added.
			Coordinate anchor = centerCoordinateFor(territoryData);
			List<TreePlacement> placements = territoryPlacements(territoryData, anchor);
			if (!placements.isEmpty()) {
				root.getChildren().add(createTreeLod(createTreeInstances(placements), forestLodDistance(territoryData, anchor)));
			}
			return root;
		}

		if (view.radiansPerPixel() > renderZoomThreshold) return null;

		if (location instanceof RouteData routeData) {
			Coordinate anchor = routeData.getCenter();
			// Route trees are placed relative to the route's center, so the LOD group sits at that
			// point and placements are offsets from it.
			if (anchor == null || anchor == Coordinate.NOWHERE) return null;
			Group content = new Group();
			List<TreePlacement> placements = routePlacements(routeData, anchor);
			content.getChildren().add(createTreeLod(createTreeInstances(placements), treeLodDistanceMeters));
			return place(content, anchor, view, object);
		}

		// Single trees use the object's own coordinate rather than the location's center, and no
		// controller registry is passed.
		Coordinate coordinate = object.stateOn(view.date()).coordinate();
		if (coordinate == null || coordinate == Coordinate.NOWHERE) return null;
		Group content = new Group();
		content.getChildren().add(createTreeLod(createTreeNode(object, view.date(), null, 0, 0), treeLodDistanceMeters));
		return place(content, coordinate, view, object);
	}

	/**
	 * Builds one tree at the location center for toObject3D; the root's id is the object's
	 * reference spelling.
	 */
	private Group renderLocation(
			RRObject object,
			LocationData locationData,
			Appearance appearance,
			CalendarDate date,
			Consumer<Pattern3DController> controllerRegistry
	) {
		Coordinate coordinate = locationData.getCenter();
		if (coordinate == null || coordinate == Coordinate.NOWHERE) return null;

		Group root = createRoot(coordinate);
		root.setId(object.name().getReferenceSpelling());

		root.getChildren().add(createTreeLod(
				createTreeNode(object, date, controllerRegistry, 0, 0),
				treeLodDistanceMeters
		));
		return root;
	}

	/**
	 * Draws the forest floor through territoryRenderer; when that returns null, an empty root at
	 * the territory anchor stands in so trees still have a parent. The result is placed on the map
	 * at ground height and carries the object as user data.
	 */
	private Group renderTerritoryPolygon(
			RRObject object,
			TerritoryData territoryData,
			Location3DRenderer.ViewContext view
	) {
		Appearance appearance = object.stateOn(view.date()).appearance();
		Group content = (Group) territoryRenderer.toObject3D(object, territoryData, appearance, view.date(), null);
		if (content == null) {
			Coordinate anchor = centerCoordinateFor(territoryData);
			if (anchor == null || anchor == Coordinate.NOWHERE) return null;
			content = createRoot(anchor);
			content.setId(object.name().getReferenceSpelling());
		}
		Coordinate anchor = centerCoordinateFor(territoryData);
		Group root = view.map().placeAtLatLon(
				content,
				Math.toDegrees(anchor.latitude),
				Math.toDegrees(anchor.longitude),
				view.groundY()
		);
		root.setUserData(object);
		return root;
	}

	/**
	 * Same placements as the route branch of render, but anchored with createRoot instead of being
	 * placed through a view.
	 */
	private Group renderRoute(
			RRObject object,
			RouteData routeData,
			Appearance appearance,
			CalendarDate date,
			Consumer<Pattern3DController> controllerRegistry
	) {
		Coordinate anchor = routeData.getCenter();
		if (anchor == null || anchor == Coordinate.NOWHERE) return null;

		Group root = createRoot(anchor);
		root.setId(object.name().getReferenceSpelling());

		List<TreePlacement> placements = routePlacements(routeData, anchor);
		root.getChildren().add(createTreeLod(createTreeInstances(placements), treeLodDistanceMeters));
		return root;
	}

	private Group renderTerritory(
			RRObject object,
			TerritoryData territoryData,
			Appearance appearance,
			CalendarDate date,
			Consumer<Pattern3DController> controllerRegistry
	) {
		// The anchor is checked before delegating, so a territory with no usable center yields
		// null instead of an unplaced polygon.
		Coordinate anchor = centerCoordinateFor(territoryData);
		if (anchor == null || anchor == Coordinate.NOWHERE) return null;

		Group root = (Group) territoryRenderer.toObject3D(object, territoryData, appearance, date, controllerRegistry);
		if (root == null) {
			root = createRoot(anchor);
			root.setId(object.name().getReferenceSpelling());
		}

		List<TreePlacement> placements = territoryPlacements(territoryData, anchor);
		// With a valid anchor and at least one region, territoryPlacements returns at least one
		// entry, so this test only fails on those early-exit cases.
		if (!placements.isEmpty()) {
			root.getChildren().add(createTreeLod(createTreeInstances(placements), forestLodDistance(territoryData, anchor)));
		}
		return root;
	}

	/**
	 * Offsets the model within its parent; callers pass 0, 0, so the tree sits at the anchor.
	 */
	private Node createTreeNode(
			RRObject object,
			CalendarDate date,
			Consumer<Pattern3DController> controllerRegistry,
			double x,
			double z
	) {
		Node model = createTreeModel(object, date, controllerRegistry);
		model.setTranslateX(x);
		model.setTranslateZ(z);
		return model;
	}

	/**
	 * The tree is registered from distance 0 and an empty Group from farDistanceMeters, so beyond
	 * that distance the LOD shows nothing.
	 */
	private LOD createTreeLod(Node treeNode, double farDistanceMeters) {
		LOD lod = new LOD();
		lod.addLevel(treeNode, 0.0);
		lod.addLevel(new Group(), farDistanceMeters);
		return lod;
	}

	/**
	 * One instance per placement, all at height 0; the callback's index selects the matching
	 * placement.
	 */
	private InstancedMesh createTreeInstances(List<TreePlacement> placements) {
		InstancedMesh mesh = InstancedMesh.treeMesh();
		mesh.addInstances(placements.size(), (instance, index) -> {
			TreePlacement placement = placements.get(index);
			instance.setPosition(placement.x(), 0.0, placement.z());
		});
		return mesh;
	}

	private Node createTreeModel(
			RRObject object,
			CalendarDate date,
			Consumer<Pattern3DController> controllerRegistry
	) {
		// These conditions let the model pattern react to the date, the subtype's short name (null
		// when there is no subtype) and the object's color.
		ExternalConditions externalConditions = new ExternalConditions()
				.date(date)
				.type("Tree")
				.subtype(object.subtype() == null ? null : object.subtype().shortName())
				.color(object.color());

		try {
			Node modelNode = pattern3DRenderer.render(
					new Model(TREE_MODEL_SOURCE),
					externalConditions,
					controllerRegistry
			);
			Group group = new Group(modelNode);
			// Scaling Y and Z by -1 equals a 180° rotation about X, which stands a Y-up model
			// upright in JavaFX's Y-down space without mirroring it.
			group.getTransforms().add(new Scale(1.0, -1.0, -1.0));
			return group;
		} catch (RuntimeException ex) {
			return createFallbackTreeNode();
		}
	}

	private Node createFallbackTreeNode() {
		// The 3 m trunk is centered at y -1.5, so it spans y 0 to -3 (upward in JavaFX); the 2.5 m
		// canopy centered at -5 spans -2.5 to -7.5 and overlaps the trunk top.
		Cylinder trunk = new Cylinder(0.35, 3.0);
		trunk.setMaterial(new RRJFXMaterial(javafx.scene.paint.Color.SADDLEBROWN));
		trunk.setTranslateY(-1.5);

		Sphere canopy = new Sphere(2.5);
		canopy.setMaterial(new RRJFXMaterial(javafx.scene.paint.Color.web("#4F774F")));
		canopy.setTranslateY(-5.0);

		return new Group(trunk, canopy);
	}

	/**
	 * Converts the anchor's radians to degrees for the map and tags the placed node with the
	 * object.
	 */
	private Group place(
			Group content,
			Coordinate anchor,
			Location3DRenderer.ViewContext view,
			RRObject object
	) {
		Group node = view.map().placeAtLatLon(
				content,
				Math.toDegrees(anchor.latitude),
				Math.toDegrees(anchor.longitude),
				view.groundY()
		);
		node.setUserData(object);
		return node;
	}

	/**
	 * Prefers the center of the first region that has border points and a real center; otherwise
	 * uses the territory's own center, mapping NOWHERE to null.
	 */
	private Coordinate centerCoordinateFor(TerritoryData territoryData) {
		if (territoryData == null || territoryData.regions().isEmpty()) return null;
		for (Region region : territoryData.regions()) {
			if (region != null && region.getNumberOfBorderCoordinates() > 0) {
				Coordinate center = region.getCenter();
				if (center != null && center != Coordinate.NOWHERE) {
					return center;
				}
			}
		}
		Coordinate center = territoryData.getCenter();
		return center == Coordinate.NOWHERE ? null : center;
	}

	/**
	 * Recomputes the full placement list to take its first entry, or the origin when the route has
	 * no placements.
	 */
	private TreePlacement pickRouteTreePlacement(RouteData routeData, Coordinate anchor) {
		List<TreePlacement> placements = routePlacements(routeData, anchor);
		return placements.isEmpty() ? new TreePlacement(0, 0) : placements.get(0);
	}

	private List<TreePlacement> routePlacements(RouteData routeData, Coordinate anchor) {
		List<TreePlacement> positions = new ArrayList<>();
		// Fewer than two coordinates form no segment, so an empty list is returned.
		if (routeData == null || routeData.route() == null || routeData.route().getNumberOfCoordinates() < 2) {
			return positions;
		}

		List<double[]> projected = new ArrayList<>();
		for (Coordinate coordinate : routeData.route().getPathAsCoordinates()) {
			projected.add(project(coordinate, anchor));
		}

		// A fixed seed gives the same jitter on every call, so trees do not jump between renders.
		Random random = new Random(31L);
		double nextDistance = 0.0;
		for (int i = 1; i < projected.size(); i++) {
			double[] previous = projected.get(i - 1);
			double[] current = projected.get(i);
			double dx = current[0] - previous[0];
			double dz = current[1] - previous[1];
			double segmentLength = Math.hypot(dx, dz);
			// Zero-length segments are skipped, which also avoids dividing by zero when computing
			// t.
			if (segmentLength == 0.0) continue;

			// Spacing carries across vertices: with segments of 30 m and 25 m, trees fall at 0 and
			// 20; the leftover 40 - 30 = 10 places the next tree 10 m into the second segment, and
			// 30 - 25 = 5 carries on.
			while (nextDistance <= segmentLength) {
				double t = nextDistance / segmentLength;
				double jitterX = (random.nextDouble() * 2.0 - 1.0) * ROUTE_TREE_JITTER_METERS;
				double jitterZ = (random.nextDouble() * 2.0 - 1.0) * ROUTE_TREE_JITTER_METERS;
				positions.add(new TreePlacement(
						previous[0] + dx * t + jitterX,
						previous[1] + dz * t + jitterZ
				));
				nextDistance += ROUTE_TREE_SPACING_METERS;
			}
			nextDistance -= segmentLength;
		}
		return positions;
	}

	/**
	 * Returns null, not the origin, when there are no placements.
	 */
	private TreePlacement pickTerritoryTreePlacement(TerritoryData territoryData, Coordinate anchor) {
		List<TreePlacement> placements = territoryPlacements(territoryData, anchor);
		return placements.isEmpty() ? null : placements.get(0);
	}

	private List<TreePlacement> territoryPlacements(TerritoryData territoryData, Coordinate anchor) {
		List<TreePlacement> positions = new ArrayList<>();
		List<List<double[]>> regions = new ArrayList<>();
		if (territoryData == null || territoryData.regions().isEmpty() || anchor == null || anchor == Coordinate.NOWHERE) {
			return positions;
		}

		for (Region region : territoryData.regions()) {
			// Regions with fewer than three usable points enclose no area and are left out of both
			// sampling and counting.
			List<double[]> points = projectRegion(region, anchor);
			if (points.size() >= 3) {
				regions.add(points);
			}
		}
		if (regions.isEmpty()) {
			// With no usable polygon, one tree at the anchor still marks the forest.
			positions.add(new TreePlacement(0, 0));
			return positions;
		}

		double minX = regions.stream().flatMap(List::stream).mapToDouble(p -> p[0]).min().orElse(0.0);
		double maxX = regions.stream().flatMap(List::stream).mapToDouble(p -> p[0]).max().orElse(0.0);
		double minZ = regions.stream().flatMap(List::stream).mapToDouble(p -> p[1]).min().orElse(0.0);
		double maxZ = regions.stream().flatMap(List::stream).mapToDouble(p -> p[1]).max().orElse(0.0);
		// At least one tree is targeted even when the rounded area count is 0.
		int targetCount = Math.max(1, forestTreeCount(regions));
		Random random = new Random(31L);
		int attempts = 0;
		// Rejection sampling in the shared bounding box: a target of 50 allows max(100, 1,000) =
		// 1,000 draws, so sparse or thin regions can end with fewer trees than targeted.
		int maxAttempts = Math.max(100, targetCount * 20);
		while (positions.size() < targetCount && attempts++ < maxAttempts) {
			double x = minX + random.nextDouble() * (maxX - minX);
			double z = minZ + random.nextDouble() * (maxZ - minZ);
			// A point counts if it lies in any region.
			if (regions.stream().anyMatch(polygon -> contains(polygon, x, z))) {
				positions.add(new TreePlacement(x, z));
			}
		}
		// If every draw missed, one tree at the anchor is used.
		if (positions.isEmpty()) positions.add(new TreePlacement(0, 0));
		return positions;
	}

	/**
	 * Areas are summed per region, so overlapping regions count twice; 150,000 m² rounds to 750
	 * trees.
	 */
	private int forestTreeCount(List<List<double[]>> regions) {
		double squareMeters = regions.stream().mapToDouble(this::polygonArea).sum();
		return Math.min(FOREST_MAX_TREE_COUNT, (int) Math.round(squareMeters * FOREST_TREES_PER_SQUARE_METER));
	}

	/**
	 * The forest cutoff grows with the forest's extent: a farthest border point 1,500 m from the
	 * anchor gives 4,000 + 1,500 = 5,500 m by default.
	 */
	private double forestLodDistance(TerritoryData territoryData, Coordinate anchor) {
		if (territoryData == null || anchor == null || anchor == Coordinate.NOWHERE) {
			return forestLodDistanceMeters;
		}

		double maxDistance = 0.0;
		for (Region region : territoryData.regions()) {
			for (double[] point : projectRegion(region, anchor)) {
				maxDistance = Math.max(maxDistance, Math.hypot(point[0], point[1]));
			}
		}
		return forestLodDistanceMeters + maxDistance;
	}

	/**
	 * Shoelace formula; j trails i and starts at the last vertex, which closes the polygon. The
	 * absolute value makes either winding work, e.g. a 10 by 10 square gives 100.
	 */
	private double polygonArea(List<double[]> points) {
		double area = 0.0;
		for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
			double[] pi = points.get(i);
			double[] pj = points.get(j);
			area += pj[0] * pi[1] - pi[0] * pj[1];
		}
		return Math.abs(area) / 2.0;
	}

	/**
	 * Coordinates hold radians, so they are converted to degrees before projection; Web Mercator
	 * units stretch with latitude, so spacing and areas here are in projected meters.
	 */
	private double[] project(Coordinate coordinate, Coordinate anchor) {
		javafx.geometry.Point2D pointMeters = Display3D.WebMercator.project(
				Math.toDegrees(coordinate.latitude),
				Math.toDegrees(coordinate.longitude)
		);
		javafx.geometry.Point2D anchorMeters = Display3D.WebMercator.project(
				Math.toDegrees(anchor.latitude),
				Math.toDegrees(anchor.longitude)
		);
		return new double[] {
				pointMeters.getX() - anchorMeters.getX(),
				pointMeters.getY() - anchorMeters.getY()
		};
	}

	private List<double[]> projectRegion(Region region, Coordinate anchor) {
		List<double[]> points = new ArrayList<>();
		// Returns an empty list for a missing region or anchor, and skips null or NOWHERE border
		// points.
		if (region == null || anchor == null || anchor == Coordinate.NOWHERE) return points;
		for (Coordinate coordinate : region.getBorderAsCoordinates()) {
			if (coordinate == null || coordinate == Coordinate.NOWHERE) continue;
			points.add(project(coordinate, anchor));
		}
		return points;
	}

	/**
	 * Offset in projected meters from the anchor of the node that holds the tree.
	 */
	private record TreePlacement(double x, double z) {}

	/**
	 * Even-odd ray casting: each edge whose endpoints straddle z toggles inside when the crossing
	 * lies to the right of x.
	 */
	private boolean contains(List<double[]> polygon, double x, double z) {
		boolean inside = false;
		for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
			double[] pi = polygon.get(i);
			double[] pj = polygon.get(j);
			// Edges whose endpoints are both on the same side of z are skipped, which includes
			// horizontal edges, so the division below never has a zero denominator.
			if ((pi[1] > z) == (pj[1] > z)) continue;
			if (x < (pj[0] - pi[0]) * (z - pi[1]) / (pj[1] - pi[1]) + pi[0]) {
				inside = !inside;
			}
		}
		return inside;
	}

	@Override
	public String toString() {
		return "Tree3DRenderer[" +
				"renderZoomThreshold=" + renderZoomThreshold + ", " +
				"treeLodDistanceMeters=" + treeLodDistanceMeters + ", " +
				"forestLodDistanceMeters=" + forestLodDistanceMeters +
				"]";
	}
}
