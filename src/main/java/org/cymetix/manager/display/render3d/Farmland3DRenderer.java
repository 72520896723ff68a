/*
 * Adds a crop marker to the farmland overlay built by Territory3DRenderer. Both toObject3D and
 * render take the superclass Group, read the TerritoryData border regions and project them to
 * metre offsets from the territory centre. pickCropPlacement samples those offsets with a fixed
 * seed until contains finds a point inside a polygon. createCropLod then wraps two crossed blades
 * at that point in an LOD whose far level is an empty group, switching at 500 m plus the farthest
 * border vertex's distance from the centre.
 */
package org.cymetix.manager.display.render3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.transform.Rotate;

import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Color;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Region;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.object.RRObject;
import org.cymetix.manager.display.render3d.util.LOD;
import org.cymetix.model.world.location.relationship.TerritoryData;

/**
 * Renders farmland as a semi-opaque green terrain overlay with a crop marker
 * placed inside the farmland polygon. Crop blades render only near the camera.
 */
public class Farmland3DRenderer extends Territory3DRenderer
{
	/**
	 * Only bounds the sampling attempts in pickCropPlacement, where min(10000, 1000) caps them at
	 * 1000.
	 */
	private static final int CROP_INSTANCE_COUNT = 10_000;
	private static final float CROP_LOD_DISTANCE_METERS = 500.0f;
	private static final float CROP_HEIGHT_METERS = 2.0f;
	private static final float CROP_WIDTH_METERS = 0.1f;
	private static final Color FARMLAND_COLOR = Color.fromHex("#96C864");
	private static final javafx.scene.paint.Color CROP_COLOR = javafx.scene.paint.Color.web("#5F7F2A");

	public Farmland3DRenderer()
	{
		super(Material.Grass, FARMLAND_COLOR, 2.0f, 0.0f, 0.5f);
		this.opacity(0.50f);
		this.forceUnlitFillMaterials(true);
		this.polygonOffset(1, 1);
	}

	@Override
	public Node toObject3D(RRObject object, Location location, Appearance appearance, CalendarDate date, Consumer<Pattern3DController> controllerRegistry)
	{
		if(!(location instanceof TerritoryData territoryData))
		{
			throw new IllegalArgumentException("Farmland3DRenderer can only render TerritoryData");
		}

		Group root = (Group) super.toObject3D(object, location, appearance, date, controllerRegistry);
		// Without a superclass node, a bare root is built at the territory centre so the crop can
		// still be attached; without a usable centre there is nothing to place it against, so null
		// is returned.
		if(root == null)
		{
			Coordinate anchor = territoryData.getCenter();
			if(anchor == null || anchor == Coordinate.NOWHERE)
				return null;
			root = this.createRoot(anchor);
		}
		Coordinate anchor = territoryData.getCenter();
		if(anchor == null || anchor == Coordinate.NOWHERE)
			return root;

		CropPlacement cropPlacement = pickCropPlacement(territoryData, anchor);
		if(cropPlacement != null)
			root.getChildren().add(this.createCropLod(territoryData, anchor, cropPlacement));
		return root;
	}

	@Override
	public Group render(RRObject object, boolean isSelected, Location3DRenderer.ViewContext view)
	{
		Group root = super.render(object, isSelected, view);
		if(root == null || object == null || view == null)
			return root;
		// Borders come from the object's state on the view date, so the crop follows the territory
		// valid then; objects without TerritoryData keep the plain overlay.
		TerritoryData territoryData = object.stateOn(view.date()).location(TerritoryData.class);
		if(territoryData == null)
			return root;

		Coordinate anchor = territoryData.getCenter();
		if(anchor == null || anchor == Coordinate.NOWHERE)
			return root;
		CropPlacement cropPlacement = pickCropPlacement(territoryData, anchor);
		if(cropPlacement != null)
			root.getChildren().add(this.createCropLod(territoryData, anchor, cropPlacement));

		return root;
	}

	private LOD createCropLod(TerritoryData territoryData, Coordinate anchor, CropPlacement cropPlacement)
	{
		Node crop = this.createCropNode();
		crop.setTranslateX(cropPlacement.x());
		crop.setTranslateZ(cropPlacement.z());
		LOD lod = new LOD();
		lod.addLevel(crop, 0.0);
		// Example: a field whose farthest corner lies 300 m from its centre registers the empty
		// group at 800 m.
		lod.addLevel(new Group(), cropLodDistance(territoryData, anchor));
		return lod;
	}

	/**
	 * Creates two crossed crop blades.
	 */
	private Node createCropNode()
	{
		PhongMaterial material = new RRJFXMaterial(CROP_COLOR);

		Box blade1 = new Box(CROP_WIDTH_METERS, CROP_HEIGHT_METERS * 1.0, CROP_WIDTH_METERS * 0.25f);
		blade1.setMaterial(material);
		// A 2 m box is centred on its origin and JavaFX Y grows downward, so -1.01 puts its base
		// 0.01 m above the ground plane.
		blade1.setTranslateY(-1.0 - (0.01));

		Box blade2 = new Box(CROP_WIDTH_METERS * 0.25f, CROP_HEIGHT_METERS * 1.0, CROP_WIDTH_METERS);
		blade2.setMaterial(material);
		blade2.setTranslateY(-1.0 - (0.01));
		blade2.getTransforms().add(new Rotate(18.0, Rotate.Y_AXIS));

		return new Group(blade1, blade2);
	}

	/**
	 * Selects one deterministic crop position from the farmland polygon using a
	 * fixed random seed.
	 */
	private CropPlacement pickCropPlacement(TerritoryData territoryData, Coordinate anchor)
	{
		// No regions gives null and no crop, while regions that all project to fewer than three
		// points give the centre, (0, 0).
		if(territoryData == null || territoryData.regions().isEmpty() || anchor == null || anchor == Coordinate.NOWHERE)
			return null;

		List<List<double[]>> regions = new ArrayList<>();
		for(Region region : territoryData.regions())
		{
			List<double[]> points = this.projectRegion(region, anchor);
			if(points.size() >= 3)
				regions.add(points);
		}
		if(regions.isEmpty())
			return new CropPlacement(0.0, 0.0);

		double minX = regions.stream().flatMap(List::stream).mapToDouble(point -> point[0]).min().orElse(0.0);
		double maxX = regions.stream().flatMap(List::stream).mapToDouble(point -> point[0]).max().orElse(0.0);
		double minZ = regions.stream().flatMap(List::stream).mapToDouble(point -> point[1]).min().orElse(0.0);
		double maxZ = regions.stream().flatMap(List::stream).mapToDouble(point -> point[1]).max().orElse(0.0);

		// The fixed seed yields the same sample sequence on every call, so toObject3D and render
		// place the crop at the same spot for the same borders.
		Random random = new Random(47L);
		int attempts = 0;
		int maxAttempts = Math.max(100, Math.min(CROP_INSTANCE_COUNT, 1_000));
		// Rejection sampling in the bounding box of all polygons; if every try misses, as can
		// happen with a thin diagonal field, the centre is used even when it lies outside.
		while(attempts++ < maxAttempts)
		{
			double x = minX + random.nextDouble() * (maxX - minX);
			double z = minZ + random.nextDouble() * (maxZ - minZ);
			if(regions.stream().anyMatch(points -> this.contains(points, x, z)))
				return new CropPlacement(x, z);
		}

		return new CropPlacement(0.0, 0.0);
	}

	private double cropLodDistance(TerritoryData territoryData, Coordinate anchor)
	{
		if(territoryData == null || anchor == null || anchor == Coordinate.NOWHERE)
			return CROP_LOD_DISTANCE_METERS;

		double maxDistance = 0.0;
		for(Region region : territoryData.regions())
		{
			for(double[] point : this.projectRegion(region, anchor))
				maxDistance = Math.max(maxDistance, Math.hypot(point[0], point[1]));
		}
		return CROP_LOD_DISTANCE_METERS + maxDistance;
	}

	private List<double[]> projectRegion(Region region, Coordinate anchor)
	{
		List<double[]> points = new ArrayList<>();
		if(region == null || anchor == null || anchor == Coordinate.NOWHERE)
			return points;

		// Coordinate angles are converted to degrees for the projection; point[0] holds the
		// projected X offset and point[1] the projected Y offset, which callers use as scene Z.
		Point2D anchorMeters = Display3D.WebMercator.project(Math.toDegrees(anchor.latitude), Math.toDegrees(anchor.longitude));
		for(Coordinate coordinate : region.getBorderAsCoordinates())
		{
			if(coordinate == null || coordinate == Coordinate.NOWHERE)
				continue;
			Point2D pointMeters = Display3D.WebMercator.project(Math.toDegrees(coordinate.latitude), Math.toDegrees(coordinate.longitude));
			points.add(new double[] {pointMeters.getX() - anchorMeters.getX(), pointMeters.getY() - anchorMeters.getY()});
		}
		return points;
	}

	private boolean contains(List<double[]> polygon, double x, double z)
	{
		boolean inside = false;
		// Even-odd ray casting: each edge straddling z whose crossing lies right of x flips the
		// result. For square (0,0),(10,0),(10,10),(0,10) and point (5,5) only the edge at x = 10
		// counts, giving true. The straddle test keeps the divisor nonzero.
		for(int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++)
		{
			double[] current = polygon.get(i);
			double[] previous = polygon.get(j);
			if(((current[1] > z) != (previous[1] > z))
					&& x < (previous[0] - current[0]) * (z - current[1]) / (previous[1] - current[1]) + current[0])
					inside = !inside;
		}
		return inside;
	}

	/**
	 * Offset in projected metres from the territory centre, applied as the crop's translateX and
	 * translateZ.
	 */
	private record CropPlacement(double x, double z) {}
}
