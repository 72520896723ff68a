/*
 * Turns an object's movement into JavaFX 3D nodes: a translucent strip mesh along its path, its
 * Pattern3D model and an icon or annotation. toObject3D builds a group anchored at the current
 * movement coordinate and gathers the path by walking timeline states around the current one.
 * render builds nodes for a map ViewContext, where createMotionPathNode gets the path from
 * movementRenderer and places it at the centre of the path's bounding box. update then refreshes
 * those nodes in place, recolouring path meshes and hiding them when motionPathNodeOpacityFor
 * returns NaN. The fluent setters shape shared configuration, much of it forwarded to
 * locationRenderer, which draws icons, labels and annotations, while movingObjectRenderer places
 * the model.
 */
package org.cymetix.manager.display.render3d;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;

import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Condition;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateVector;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.element3d.AssetCatalog;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.kernal.engine.tools.AppearanceAssistant;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render3d.element3d.Model3DRenderer;
import org.cymetix.manager.display.render3d.util.TextureManagedLOD;
import org.cymetix.model.organization.military.relationship.UnitsData;
import org.cymetix.model.world.location.relationship.LocationData;
import org.cymetix.model.world.location.relationship.Movement;
import org.cymetix.model.world.location.relationship.MovementData;
import org.cymetix.model.world.location.relationship.MovementRenderer;
import org.cymetix.model.world.structure.relationship.StructureData;

/**
 * 3D renderer for Movement.
 *
 * Draws the motion path as a strip mesh, places the moving object's Pattern3D
 * model through a separate Location3DRenderer, and may show the object's
 * current Condition icon.
 */
public class Movement3DRenderer extends Renderer3D
{
	/**
	 * The model is registered as LOD level 0 and an empty group at this distance, so once the
	 * second level is selected the moving object is no longer drawn.
	 */
	private static final float MODEL_LOD0_SWITCH_DISTANCE = 1000f;
	/**
	 * Width, thickness and lift above ground passed to Route3DRenderer.buildStripMesh for every
	 * path mesh.
	 */
	private static final double MOTION_PATH_WIDTH_METERS = 2.0;
	private static final double MOTION_PATH_HEIGHT_METERS = 0.1;
	private static final double MOTION_PATH_HOVER_METERS = 1.0;
	/**
	 * Used for the path material alpha, the mesh opacity and the normal path group opacity.
	 */
	private static final double MOTION_PATH_OPACITY = 0.5;
	/**
	 * Group opacity for a path shown after its movement stopped earlier the same day.
	 */
	private static final double COMPLETED_SAME_DAY_MOTION_PATH_OPACITY = 0.25;
	/**
	 * Default for detailZoomThreshold, replaced through the int constructor or zoom().
	 */
	private static final int DEFAULT_DETAIL_ZOOM_THRESHOLD = 17;
	/**
	 * Both path builders set this id, and updateMotionPathMaterials matches on it to find the mesh
	 * to recolour.
	 */
	private static final String MOTION_PATH_MESH_ID = "Movement3DPathMesh";

	private int detailZoomThreshold = DEFAULT_DETAIL_ZOOM_THRESHOLD;
	private IconStrategy iconstrategy = IconStrategy.DYNACOLOR;
	/**
	 * Null means no condition icon is ever chosen by conditionIconFor.
	 */
	private ConditionStrategy conditionstrategy = null;
	/**
	 * Draws icons, labels and annotations; every icon setter on this class forwards to it so both
	 * stay in step.
	 */
	private final Location3DRenderer locationRenderer =
		new Location3DRenderer(
			0.0005235987755982988
		).icon(IconStrategy.DYNACOLOR);
	/**
	 * Uses IconStrategy.NONE so the model draws no icon of its own; icons come from
	 * locationRenderer or createIcon3D.
	 */
	private final Location3DRenderer movingObjectRenderer =
		new Location3DRenderer(IconStrategy.NONE);
	/**
	 * Supplies the relationship data that createMotionPathNode turns into the map-view path.
	 */
	private final MovementRenderer movementRenderer = new MovementRenderer();

	public Movement3DRenderer()
	{
	}

	public Movement3DRenderer(int detailzoomthreshold)
	{
		detailZoomThreshold = detailzoomthreshold;
	}

	public Movement3DRenderer(IconStrategy iconstrategy)
	{
		// Goes through icon() so a null strategy falls back to DYNACOLOR and the location renderer
		// gets the same strategy.
		icon(iconstrategy);
	}

	public Movement3DRenderer zoom(int detailzoomthreshold)
	{
		detailZoomThreshold = detailzoomthreshold;
		return this;
	}

	public Movement3DRenderer icon(IconStrategy icon)
	{
		// A null strategy becomes DYNACOLOR here and in the location renderer.
		iconstrategy = icon == null ? IconStrategy.DYNACOLOR : icon;
		locationRenderer.icon(iconstrategy);
		return this;
	}

	public Movement3DRenderer icon(
		IconStrategy icon,
		int showBelowZoom,
		int showAboveZoom
	)
	{
		iconstrategy = icon == null ? IconStrategy.DYNACOLOR : icon;
		// Same null fallback, plus a zoom range handed to the location renderer.
		locationRenderer.icon(iconstrategy, showBelowZoom, showAboveZoom);
		return this;
	}

	public Movement3DRenderer iconFade(int showBelowZoom, int showAboveZoom)
	{
		locationRenderer.iconFade(showBelowZoom, showAboveZoom);
		return this;
	}

	public Movement3DRenderer label(int showBelowZoom, int showAboveZoom)
	{
		locationRenderer.label(showBelowZoom, showAboveZoom);
		return this;
	}

	/**
	 * These package-private queries expose the location renderer's zoom rules unchanged.
	 */
	boolean isIconVisibleAtZoom(double zoom)
	{
		return locationRenderer.isIconVisibleAtZoom(zoom);
	}

	double iconOpacityAtZoom(double zoom)
	{
		return locationRenderer.iconOpacityAtZoom(zoom);
	}

	boolean isLabelVisibleAtZoom(double zoom)
	{
		return locationRenderer.isLabelVisibleAtZoom(zoom);
	}

	public Movement3DRenderer condition(ConditionStrategy condition)
	{
		conditionstrategy = condition;
		return this;
	}

	@Override
	public Node toObject3D(
		RRObject o,
		Location locData,
		Appearance app,
		CalendarDate d,
		Consumer<Pattern3DController> consumer
	)
	{
		// The type check runs before the null check on o, so a wrong location type throws even
		// when the object is null.
		if(!(locData instanceof MovementData))
		{
			throw new IllegalArgumentException(
				"Movement3DRenderer can only render MovementData"
			);
		}

		if(o == null) return null;

		// A null date means CalendarDate.NOW; this one date drives the state lookup, the path
		// colour and the model.
		CalendarDate date = (d == null ? CalendarDate.NOW : d);
		State state = o.stateOn(date);
		// No state, or a state without MovementData, yields null rather than an empty group.
		MovementData movement =
			state == null ? null : state.location(MovementData.class);
		if(movement == null) return null;

		return createMovementGroup(
			o,
			movement,
			state.appearance(),
			collectMotionPath(o, state),
			date,
			consumer
		);
	}

	@Override
	public Group render(
		RRObject o,
		boolean isWorkingSelection,
		Location3DRenderer.ViewContext context
	)
	{
		if(o == null || context == null) return null;

		Group root = new Group();
		// The appearance at the view date feeds model resolution and the condition icon alike.
		Appearance appearance = o.stateOn(context.date()).appearance();
		Pattern3D pattern3D = resolvePattern3D(o, appearance);
		// Null when no path should be shown; the model and annotations are still added.
		Group motionPath = createMotionPathNode(
			o,
			isWorkingSelection,
			context
		);
		if(motionPath != null) root.getChildren().add(motionPath);

		if(pattern3D != null)
		{
			Group movingObject = movingObjectRenderer.render(
				o,
				isWorkingSelection,
				context,
				appearance,
				pattern3D
			);
			if(movingObject != null)
				root.getChildren().add(movingObject);
		}

		// Null unless a condition icon applies; handed to renderAnnotation as is.
		BufferedImage conditionIcon = conditionIconFor(o, appearance);
		Group annotations = locationRenderer.renderAnnotation(
			o,
			isWorkingSelection,
			context,
			conditionIcon
		);
		if(annotations != null)
			root.getChildren().add(annotations);

		// An empty group becomes null so callers add nothing; userData links the node back to its
		// object.
		if(root.getChildren().isEmpty()) return null;
		root.setUserData(o);
		return root;
	}

	@Override
	public void update(
		Group node,
		RRObject o,
		boolean isWorkingSelection,
		Location3DRenderer.ViewContext context
	)
	{
		// Only direct children are examined; the LocationNode test comes first, so a LocationNode
		// never reaches the Group branch, and other groups are treated as motion-path containers.
		for(Node child : node.getChildren()) if(child instanceof Location3DRenderer.LocationNode)
		{
			locationRenderer.updateNode(
				(Location3DRenderer.LocationNode)child,
				context
			);
		}
		else if(child instanceof Group)
		{
			updateMotionPathMaterials(
				(Group)child,
				o,
				context,
				isWorkingSelection
			);
		}
	}

	/**
	 * Children are positioned relative to a root created at the movement coordinate, so their
	 * offsets are measured from that anchor.
	 */
	private Group createMovementGroup(
		RRObject o,
		MovementData movement,
		Appearance appearance,
		List<Coordinate> path,
		CalendarDate date,
		Consumer<Pattern3DController> consumer
	)
	{
		Coordinate movementSourceCenter = movement.location();
		if(
			movementSourceCenter == null
			|| movementSourceCenter == Coordinate.NOWHERE
		) return null;

		// The root and the model root in addMovingObject get the same id, the object's reference
		// spelling.
		Group root = createRoot(movementSourceCenter);
		root.setId(o.name().getReferenceSpelling());

		// Always coloured as unselected; the material is not refreshed afterwards by this method.
		Group motionPath = createMotionPath(
			movementSourceCenter,
			path,
			pathColorFor(o, date, false)
		);
		if(motionPath != null) root.getChildren().add(motionPath);

		addMovingObject(
			root,
			o,
			movement,
			appearance,
			movementSourceCenter,
			date,
			consumer
		);

		// iconCoordinate resolves to the same coordinate as the anchor, so applyOffset gives a
		// translation of 0, 0 and the icon sits at the root's origin.
		createIcon3D(o, appearance).ifPresent(icon -> {
			Coordinate iconCoordinate =
				(movement.location() != null
					? movement.location()
					: movementSourceCenter
				);
			applyOffset(
				icon,
				iconCoordinate,
				movementSourceCenter
			);
			root.getChildren().add(icon);
		});

		return root.getChildren().isEmpty() ? null : root;
	}

	/**
	 * A condition icon takes precedence; otherwise the icon comes from the configured strategy.
	 */
	private Optional<Group> createIcon3D(RRObject object, Appearance appearance)
	{
		BufferedImage conditionIcon = conditionIconFor(object, appearance);
		if(conditionIcon != null)
		{
			return Renderer3DUtilities.createIcon3D(object, conditionIcon);
		}

		return Renderer3DUtilities.createIcon3D(object, iconstrategy);
	}

	/**
	 * Returns null unless a strategy with alt_icon is set and the appearance reports a condition
	 * other than NORMAL.
	 */
	private BufferedImage conditionIconFor(
		RRObject object,
		Appearance appearance
	)
	{
		if(
			object == null
			|| conditionstrategy == null
			|| conditionstrategy.alt_icon == null
		) return null;

		Condition condition = conditionFor(appearance);
		if(
			condition == null
			|| condition == Condition.NORMAL
		) return null;

		return Source.getIcon(conditionIconPath(object, conditionstrategy.alt_icon));
	}

	/**
	 * Appearances without condition data count as NORMAL, so they never get a condition icon.
	 */
	private Condition conditionFor(Appearance appearance)
	{
		if(appearance instanceof Appearance.HasConditionData)
			return ((Appearance.HasConditionData)appearance).condition();
		return Condition.NORMAL;
	}

	/**
	 * An absolute path is kept; otherwise, for alt_icon "damaged.png" and a type class in package
	 * a.b.c, the result is "/a/b/c/damaged.png".
	 */
	private String conditionIconPath(RRObject object, String icon)
	{
		if(icon.startsWith("/")) return icon;

		return "/"
			+ object.type().getClass().getPackageName().replace('.', '/')
			+ "/"
			+ icon;
	}

	/**
	 * Adds nothing when an argument is null, no pattern resolves or the pattern has no elements.
	 */
	private void addMovingObject(
		Group root,
		RRObject o,
		MovementData movement,
		Appearance appearance,
		Coordinate anchor,
		CalendarDate date,
		Consumer<Pattern3DController> consumer
	)
	{
		if(
			root == null
			|| o == null
			|| movement == null
			|| anchor == null
		) return;

		Pattern3D pattern3D = resolvePattern3D(o, appearance);
		if(
			pattern3D == null
			|| pattern3D.getElements() == null
			|| pattern3D.getElements().isEmpty()
		) return;

		Coordinate objectCoordinate = (
			movement.location() != null
				? movement.location()
				: anchor
		);
		// Wraps the coordinate in plain LocationData so movingObjectRenderer renders the model at
		// a fixed point.
		LocationData locationData = new LocationData(o);
		locationData.location(objectCoordinate);
		Node movingObject = movingObjectRenderer.toObject3D(
			o,
			locationData,
			appearance,
			date,
			pattern3D,
			consumer
		);
		if(movingObject == null) return;

		// A lone node is wrapped so the id can be set on a group that becomes LOD level 0.
		Group modelRoot = (movingObject instanceof Group
			? (Group)movingObject
			: new Group(movingObject)
		);
		modelRoot.setId(o.name().getReferenceSpelling());

		// The LOD is keyed by the model's single model file and the type's short name.
		TextureManagedLOD modelLod = new TextureManagedLOD(
			Model3DRenderer.singleModelFile(movingObject),
			o.type().shortName()
		);
		markPointLit(modelLod);
		// Offset from the anchor; with the object at the anchor itself, the translation is zero.
		applyOffset(modelLod, objectCoordinate, anchor);
		modelLod.addLevel(modelRoot, 0d);
		modelLod.addLevel(
			new Group(),
			MODEL_LOD0_SWITCH_DISTANCE
		);
		root.getChildren().add(modelLod);
	}

	private Group createMotionPathNode(
		RRObject object,
		boolean selected,
		Location3DRenderer.ViewContext context
	)
	{
		// Reads the movement as a relationship of the state at the view date; without one there is
		// no path.
		MovementData initialData =
			object.stateOn(context.date()).relationship(MovementData.class);
		CalendarDate pathRenderDate = context.date();
		boolean completedSameDayPath = false;

		if(initialData == null) return null;

		// A state that is not moving, starting or stopping only shows a path when the prior
		// Movement state on the same calendar day was STOPPING; that path is then collected at the
		// earlier date and dimmed.
		if(!shouldRenderMotionPath(initialData))
		{
			State completedState =
				priorSameDayStoppingState(object, context.date());
			if(completedState == null) return null;

			pathRenderDate = completedState.date();
			completedSameDayPath = true;
		}

		List<MovementData> movementData =
			collectMovementPath(object, context, pathRenderDate);
		// A strip needs at least two points.
		if(movementData.size() < 2) return null;
		// A completed path is shown only when its collected data spans more than one calendar day.
		if(completedSameDayPath && !isMultiDayMovement(movementData))
			return null;

		// Dropping null and NOWHERE coordinates can take the count below two again, hence the
		// second check.
		List<Coordinate> path = movementData.stream()
			.map(MovementData::location)
			.filter(c -> c != null && c != Coordinate.NOWHERE)
			.toList();
		if(path.size() < 2) return null;

		// The mesh is built relative to the bounding-box centre, then placed at that centre;
		// Coordinate holds radians, so it is converted to degrees for the map.
		Coordinate center = centerOf(path);
		MeshView mesh = new MeshView(
			Route3DRenderer.buildStripMesh(
				path,
				center,
				MOTION_PATH_WIDTH_METERS,
				MOTION_PATH_HEIGHT_METERS,
				MOTION_PATH_HOVER_METERS
			)
		);
		mesh.setId(MOTION_PATH_MESH_ID);
		mesh.setDrawMode(DrawMode.FILL);
		mesh.setCullFace(CullFace.NONE);
		// Dimming applies to the placed node only, and JavaFX opacity multiplies down the tree:
		// 0.5 times mesh 0.5 gives 0.25 while moving, 0.25 times 0.5 gives 0.125 once completed,
		// before material alpha.
		double pathNodeOpacity = (
			completedSameDayPath
				? COMPLETED_SAME_DAY_MOTION_PATH_OPACITY
				: MOTION_PATH_OPACITY
		);
		mesh.setMaterial(
			materialFor(
				pathColorFor(object, context.date(), selected),
				MOTION_PATH_OPACITY
			)
		);
		mesh.setOpacity(MOTION_PATH_OPACITY);

		Group node = context.map().placeAtLatLon(
			mesh,
			Math.toDegrees(center.latitude),
			Math.toDegrees(center.longitude),
			context.groundY()
		);
		node.setOpacity(pathNodeOpacity);
		node.setUserData(object);
		return node;
	}

	/**
	 * Built relative to the root's anchor so the mesh lies in the root's local frame; returns null
	 * with fewer than two points.
	 */
	private Group createMotionPath(
		Coordinate anchor,
		List<Coordinate> path,
		Color color
	)
	{
		if(anchor == null || path == null || path.size() < 2) return null;

		MeshView mesh = new MeshView(
			Route3DRenderer.buildStripMesh(
				path,
				anchor,
				MOTION_PATH_WIDTH_METERS,
				MOTION_PATH_HEIGHT_METERS,
				MOTION_PATH_HOVER_METERS
			)
		);
		mesh.setId(MOTION_PATH_MESH_ID);
		mesh.setDrawMode(DrawMode.FILL);
		mesh.setCullFace(CullFace.NONE);
		mesh.setMaterial(materialFor(color, MOTION_PATH_OPACITY));
		mesh.setOpacity(MOTION_PATH_OPACITY);

		Group root = new Group(mesh);
		root.setId("Movement3DPath");
		root.setOpacity(MOTION_PATH_OPACITY);
		return root;
	}

	/**
	 * For type "Ship" the catalog default wins and the appearance's pattern is only the fallback;
	 * other types use the appearance's pattern first and the catalog second, and get null when
	 * neither exists.
	 */
	private Pattern3D resolvePattern3D(RRObject object, Appearance appearance)
	{
		ExternalConditions conditions =
			new ExternalConditions()
				.type(object.type().shortName())
				.subtype(object.subtype() == null ? null : object.subtype().shortName());
		Pattern3D pattern3D =
			(appearance instanceof Appearance.HasPattern3DData
				? ((Appearance.HasPattern3DData)appearance).pattern3D()
				: null
			);

		if("Ship".equals(object.type().shortName()))
		{
			return AssetCatalog.getDefault(conditions).orElse(pattern3D);
		}

		if(pattern3D != null) return pattern3D;
		return AssetCatalog.getDefault(conditions).orElse(null);
	}

	/**
	 * Besides type and subtype, records an abnormal StructureData condition, a UnitsData object
	 * count and the heading of the last path segment.
	 */
	private ExternalConditions createExternalConditions(
		RRObject object,
		Appearance appearance,
		List<Coordinate> path
	)
	{
		ExternalConditions conditions =
			new ExternalConditions()
				.type(object.type().shortName())
				.subtype(object.subtype() == null ? null : object.subtype().shortName());

		if(
			appearance instanceof StructureData
			&& ((StructureData)appearance).condition() != null
			&& ((StructureData)appearance).condition() != Condition.NORMAL
		)
		{
			conditions.property(
				"condition",
				((StructureData)appearance).condition().toString()
			);
		}

		if(appearance instanceof UnitsData)
		{
			conditions.property(
				"strength",
				((UnitsData)appearance).getCountOfObjects()
			);
		}

		if(path != null && path.size() >= 2)
		{
			Coordinate last = path.get(path.size() - 1);
			Coordinate secondToLast = path.get(path.size() - 2);
			// atan2 of latitude over longitude change: equal longitudes with rising latitude give
			// about 1.571, a move along a parallel toward greater longitude gives 0.
			double angle = Math.atan2(
				last.latitude - secondToLast.latitude,
				last.longitude - secondToLast.longitude
			);
			conditions.property("pathAngle", (float)angle);
		}

		return conditions;
	}

	/**
	 * True while in motion with MOVING acceleration, or at STARTING or STOPPING; any other
	 * combination hides the live path.
	 */
	private boolean shouldRenderMotionPath(MovementData data)
	{
		return
			(
				(
					data.isInMotion()
					&& data.acceleration() == CoordinateVector.MOVING
				)
				|| data.acceleration() == CoordinateVector.STARTING
				|| data.acceleration() == CoordinateVector.STOPPING
			);
	}

	/**
	 * Compares only the first and last entries, relying on list order.
	 */
	private boolean isMultiDayMovement(List<MovementData> movementData)
	{
		if(movementData == null || movementData.size() < 2) return false;

		return !isSameCalendarDay(
			movementData.get(0).date(),
			movementData.get(movementData.size() - 1).date()
		);
	}

	/**
	 * Steps back one state along the Movement timeline; returns it only when it falls on the same
	 * calendar day and its movement is STOPPING.
	 */
	private State priorSameDayStoppingState(
		RRObject object,
		CalendarDate date
	)
	{
		State currentState = object.stateOn(date);
		StateTimelineNavigator navigator =
			object.timeline().navigator(
				currentState,
				Movement.class
			);
		State priorState = navigator.getPriorState();

		if(
			priorState == null
			|| !isSameCalendarDay(priorState.date(), date)
		) return null;

		MovementData priorData =
			priorState.location(MovementData.class);
		if(priorData == null) return null;

		return (
			priorData.acceleration() == CoordinateVector.STOPPING
				? priorState
				: null
		);
	}

	/**
	 * Compares year, month and day fields only, so time of day is ignored.
	 */
	private boolean isSameCalendarDay(
		CalendarDate d1,
		CalendarDate d2
	)
	{
		return
			d1.year() == d2.year()
			&& d1.month() == d2.month()
			&& d1.day() == d2.day();
	}

	private List<MovementData> collectMovementPath(
		RRObject object,
		Location3DRenderer.ViewContext context
	)
	{
		return collectMovementPath(object, context, context.date());
	}

	/**
	 * The display position uses the view centre converted to radians, the given date and the
	 * view's radians per pixel; only MovementData items are kept, in list order.
	 */
	private List<MovementData> collectMovementPath(
		RRObject object,
		Location3DRenderer.ViewContext context,
		CalendarDate date
	)
	{
		Display3D.GeoCoordinate center = context.map().getViewCenter();
		DisplayPosition dp = new DisplayPosition(
			new Coordinate(
				Math.toRadians(center.latDeg()),
				Math.toRadians(center.lonDeg())
			),
			date,
			context.radiansPerPixel()
		);

		return
			movementRenderer.getRelationshipDataList(object, dp).stream()
				.filter(MovementData.class::isInstance)
				.map(MovementData.class::cast)
				.toList();
	}

	/**
	 * The timeline is copied into a list so indexOf can locate the current state; if it is absent,
	 * the path is just the current coordinate.
	 */
	private List<Coordinate> collectMotionPath(RRObject object, State current)
	{
		ArrayList<State> states = new ArrayList<>();
		for(State state : object.timeline().navigator()) states.add(state);

		ArrayList<Coordinate> path = new ArrayList<>();
		int index = states.indexOf(current);
		if(index < 0)
		{
			addMovementCoordinate(path, current);
			return path;
		}

		// Walk back to the state where the current motion began
		while(index > 0)
		{
			// Example: [stationary, START, moving, moving=current] starting at 3 steps to 2, then
			// sees START at 1, takes it and stops; a stopping, stationary or non-movement
			// predecessor ends the walk without being taken.
			if(!(states.get(index - 1).location() instanceof MovementData))
			{
				break;
			}

			MovementData movement =
				(MovementData)states.get(index - 1).location();
			if(movement.isStartingAMotion())
			{
				index--;
				break;
			}
			if(movement.isStoppingAMotion()) break;
			if(!movement.isInMotion()) break;
			index--;
		}

		// Collects forward from the start, past the current state, and includes the first later
		// starting, stopping or stationary state before breaking; in the example a STOP at index 4
		// would be the last point.
		int startOfMotion = index;
		for(
			;
			index < states.size()
			&& states.get(index).location() instanceof MovementData;
			index++
		)
		{
			MovementData movement =
				(MovementData)states.get(index).location();
			addMovementCoordinate(path, states.get(index));

			if(
					index > startOfMotion
					&& (
						movement.isStartingAMotion()
						|| movement.isStoppingAMotion()
						|| !movement.isInMotion()
					)
			) break;

			// A start state that is not in motion yields a single-point path.
			if(
				index == startOfMotion
				&& !movement.isInMotion()
			) break;
		}

		return path;
	}

	/**
	 * Skips states without MovementData and null or NOWHERE coordinates, so the path may hold
	 * fewer points than states visited.
	 */
	private void addMovementCoordinate(ArrayList<Coordinate> path, State state)
	{
		if(
			state == null
			|| !(state.location() instanceof MovementData)
		) return;

		MovementData data = (MovementData)state.location();
		Coordinate coord = data.location();
		if(coord != null && coord != Coordinate.NOWHERE)
			path.add(coord);
	}

	/**
	 * Midpoint of the bounding box, not the average: latitudes 0.1, 0.3, 0.2 give 0.2; callers
	 * pass at least two points, since an empty list would give NaN.
	 */
	private Coordinate centerOf(List<Coordinate> path)
	{
		double minLat = Double.POSITIVE_INFINITY;
		double maxLat = Double.NEGATIVE_INFINITY;
		double minLon = Double.POSITIVE_INFINITY;
		double maxLon = Double.NEGATIVE_INFINITY;

		for(Coordinate coord : path)
		{
			minLat = Math.min(minLat, coord.latitude);
			maxLat = Math.max(maxLat, coord.latitude);
			minLon = Math.min(minLon, coord.longitude);
			maxLon = Math.max(maxLon, coord.longitude);
		}

		return new Coordinate(
			(minLat + maxLat) / 2d,
			(minLon + maxLon) / 2d
		);
	}

	/**
	 * Both points are projected to Web Mercator; the X difference goes to translateX and the Y
	 * difference to translateZ, placing the node on the ground plane relative to the centre.
	 */
	private void applyOffset(
		Node node,
		Coordinate object,
		Coordinate center
	)
	{
		if(node == null || object == null || center == null) return;

		Point2D centerXY =
			Display3D.WebMercator.project(
				Math.toDegrees(center.latitude),
				Math.toDegrees(center.longitude)
			);
		Point2D objectXY =
			Display3D.WebMercator.project(
				Math.toDegrees(object.latitude),
				Math.toDegrees(object.longitude)
			);

		node.setTranslateX(objectXY.getX() - centerXY.getX());
		node.setTranslateZ(objectXY.getY() - centerXY.getY());
	}

	private void updateMotionPathMaterials(
		Group group,
		RRObject object,
		Location3DRenderer.ViewContext context,
		boolean selected
	)
	{
		if(group == null || object == null) return;

		// Visibility is set before the early return, so a hidden path stays in the scene and can
		// reappear on a later update.
		double opacity = motionPathNodeOpacityFor(object, context);
		group.setVisible(!Double.isNaN(opacity));
		if(Double.isNaN(opacity)) return;
		group.setOpacity(opacity);

		// Nested groups are searched recursively, so a path mesh is found at any depth.
		for(Node child : group.getChildren())
		{
			if(
				child instanceof MeshView
				&& MOTION_PATH_MESH_ID.equals(child.getId())
			)
			{
				((MeshView)child).setMaterial(
					materialFor(
						pathColorFor(object, context.date(), selected),
						MOTION_PATH_OPACITY
					)
				);
				((MeshView)child).setOpacity(MOTION_PATH_OPACITY);
			}
			else if(child instanceof Group)
			{
				updateMotionPathMaterials(
					(Group)child,
					object,
					context,
					selected
				);
			}
		}
	}

	/**
	 * Repeats the decision made in createMotionPathNode: normal opacity when there is no movement
	 * data or a live path, the dimmed value for a completed multi-day path, and NaN to hide it.
	 */
	private double motionPathNodeOpacityFor(
		RRObject object,
		Location3DRenderer.ViewContext context
	)
	{
		MovementData current =
			object.stateOn(context.date()).relationship(MovementData.class);
		if(current == null || shouldRenderMotionPath(current))
			return MOTION_PATH_OPACITY;

		State completedState =
			priorSameDayStoppingState(object, context.date());
		if(completedState == null) return Double.NaN;

		List<MovementData> movementData =
			collectMovementPath(object, context, completedState.date());
		if(!isMultiDayMovement(movementData)) return Double.NaN;

		return COMPLETED_SAME_DAY_MOTION_PATH_OPACITY;
	}

	private Color pathColorFor(
		RRObject object,
		CalendarDate date,
		boolean selected
	)
	{
		// Colour comes from AppearanceAssistant for the object's state on the given date.
		return AppearanceAssistant.determineColor(
			object,
			object.stateOn(date)
		);
	}

	/**
	 * Opacity is clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0; a null colour gives a fixed
	 * fallback colour.
	 */
	private PhongMaterial materialFor(Color color, double opacity)
	{
		if(color == null)
		{
			return new RRJFXMaterial(
				javafx.scene.paint.Color.color(
					0.733d,
					0d,
					0.733d,
					Math.max(0d, Math.min(1d, opacity))
				)
			);
		}

		return new RRJFXMaterial(
			javafx.scene.paint.Color.rgb(
				color.getRed(),
				color.getGreen(),
				color.getBlue(),
				Math.max(0d, Math.min(1d, opacity))
			)
		);
	}
}
