/*
 * Shows a 3D map in a JavaFX StackPane, built from a tile layer and an object layer, and keeps it
 * in step with a DisplayPosition. All map state lives in the center, view mode and camera altitude
 * properties. Their listeners re-pose the camera rig or shift the world anchor, then notify
 * ViewChangeListeners, and those drive the layers and write the view back to the DisplayPosition.
 * Writes to the DisplayPosition are merged and run on the Swing thread, under a flag that stops
 * the DisplayPosition's own change listener from echoing them back. Keyboard and mouse handlers
 * pan, zoom, walk and turn by changing those same properties, and ray-to-ground intersections map
 * screen pixels to world meters.
 */
package org.cymetix.manager.display.render3d;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.embed.swing.JFXPanel;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.AmbientLight;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;
import javafx.stage.Stage;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Projection;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.kernal.util.MemoryManager;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;

/**
 * Scene layout: a root group holds a world anchor, the camera rig and the lights. The anchor is
 * scaled and translated so the current center sits at the origin, and every layer hangs below it.
 * JavaFX's Y axis points down, so heights above ground are negative Y.
 */
public class Display3D extends StackPane {
	private static final Logger log = Logger.getLogger(Display3D.class.getName());
	private static final String EXPERIMENTAL_WARNING_TEXT = "The 3D display is an experimental prototype and may affect app speed and stability.";
	private static final double MAX_DISPLAYPOSITION_ZOOM = 0.003926990816987242;
	/**
	 * Aerial tilt rises linearly from 0 degrees at 3000 m to 45 degrees at 500 m, and stays at 45
	 * below that.
	 */
	private static final double AUTO_TILT_START_ALTITUDE_METERS = 3000.0;
	private static final double AUTO_TILT_FULL_ALTITUDE_METERS = 500.0;
	private static final double AUTO_TILT_MAX_DEGREES = 45.0;
	private static final double DEFAULT_CAMERA_ALTITUDE_METERS = 4000.0;
	/**
	 * In LIVE mode the camera sits this far above the ground plane and looks horizontally.
	 */
	private static final double LIVE_CAMERA_HEIGHT_METERS = 1.7;
	private static final double LIVE_MOVE_DISTANCE_METERS = 2.0;
	private static final double LIVE_SCROLL_DISTANCE_PER_DELTA = 0.05;
	private static final double LIVE_ROTATION_DEGREES = 5.0;
	private static final double LIVE_MOUSE_ROTATION_DEGREES_PER_PIXEL = 0.2;
	/**
	 * In LIVE mode a click moves the walker only in the lowest third of the view. With a 600 px
	 * view, clicks above y = 400 are ignored.
	 */
	private static final double LIVE_GROUND_CLICK_START_FRACTION = 2.0 / 3.0;
	/**
	 * Each aerial arrow-key step moves the center by 10% of the visible ground height. At 2 m/px
	 * and 600 px that is 120 m.
	 */
	private static final double AERIAL_MOVE_VIEWPORT_FRACTION = 0.10;
	/**
	 * Near and far clip distances are chosen from the camera height in updateCameraClipPlanes.
	 * Raising the near clip at greater heights keeps depth precision usable against the 100 km far
	 * clip.
	 */
	private static final double LIVE_CAMERA_NEAR_CLIP_METERS = 1.0;
	private static final double AERIAL_NEAR_CLIP_BELOW_50_METERS = 2.0;
	private static final double AERIAL_NEAR_CLIP_50_TO_100_METERS = 7.5;
	private static final double AERIAL_NEAR_CLIP_100_TO_250_METERS = 50.0;
	private static final double AERIAL_NEAR_CLIP_250_TO_500_METERS = 100.0;
	private static final double AERIAL_NEAR_CLIP_ABOVE_500_METERS = 100.0;
	private static final double CAMERA_FAR_CLIP_METERS = 100000.0;
	private static final double LOW_ALTITUDE_CAMERA_FAR_CLIP_METERS = 5000.0;
	private static final double LOW_ALTITUDE_FAR_CLIP_THRESHOLD_METERS = 1000.0;
	/**
	 * The sun is placed 10 km above the ground and offset on both horizontal axes, so terrain is
	 * lit at an angle. The Y translate is negated because Y points down.
	 */
	private static final double SUN_LIGHT_ELEVATION_METERS = 10000.0;
	private static final double SUN_LIGHT_EAST_OFFSET_METERS = -7500.0;
	private static final double SUN_LIGHT_NORTH_OFFSET_METERS = -7500.0;
	private static final Color AMBIENT_LIGHT_COLOR = Color.color(0.91, 0.91, 0.92);
	private static final Color SUN_LIGHT_COLOR = Color.color(0.95, 0.92, 0.82);

	/**
	 * AERIAL looks down at the center from a height set by cameraAltitudeMeters. LIVE stands the
	 * camera at eye height on the center and turns it by liveHeadingDegrees.
	 */
	public enum ViewMode { AERIAL, LIVE }

	// Camera state: heading (rotY), tilt (rotX), and altitude.
	private final Group cameraRig = new Group();
	/**
	 * The true argument fixes the camera's eye at its own origin, so the rig transforms alone
	 * place it and the clip distances are in scene meters.
	 */
	private final PerspectiveCamera camera = new PerspectiveCamera(true);
	/**
	 * The rig applies rotY, then rotX, then camDistance, from the outside in. The camera is pushed
	 * back along its own axis after both rotations, so it orbits the origin and always faces it. A
	 * -90 degree X rotation puts it above the origin, looking straight down.
	 */
	private final Rotate rotX = new Rotate(-90, Rotate.X_AXIS);
	private final Rotate rotY = new Rotate(0, Rotate.Y_AXIS);
	/**
	 * This starting value is replaced in the constructor's updateCameraPose call.
	 */
	private final Translate camDistance = new Translate(0, 0, -5000);

	// ============================================================
	// Scene graph pieces
	// ============================================================

	private final SubScene subScene;
	/**
	 * Owns the group hierarchy. The fields below alias its parts, so the scene graph stays owned
	 * by RRScene while this class moves the parts.
	 */
	private final RRScene rrScene = new RRScene(SUN_LIGHT_COLOR);
	private final Group root3D = rrScene.getRoot();
	private final Group worldAnchor = rrScene.getWorldAnchor(); // shifts the world so 'center' appears at origin
	private final Group layersRoot = rrScene.getLayersRoot();
	private final Scale worldScale = rrScene.getWorldScale();
	private final PointLight sunLight = rrScene.getSunLight();
	/**
	 * Identity set of the nodes this class has put into the sun light's scope. It keeps adds and
	 * removes balanced when the same subtree is reported more than once.
	 */
	private final Set<Node> sunLightScopeNodes = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Label experimentalWarningLabel = new Label(EXPERIMENTAL_WARNING_TEXT);
	private final List<ViewChangeListener> viewChangeListeners = new ArrayList<>();
	/**
	 * Both layers are added to the scene at the end of the constructor. They are refreshed through
	 * updateForView calls from view-change listeners.
	 */
	private final WorldMap3DLayer tiles = new WorldMap3DLayer("RR", WebSite.at("https://maptiles.example") + "/lib/map/tiles/{z}/{x}/{y}.png", 512);
	private final WorldObject3DLayer objects = new WorldObject3DLayer("Objects");
	/**
	 * Set by each layer's first completed load. The third flag makes sure the memory checkpoint is
	 * logged once, even if both callbacks arrive together.
	 */
	private final AtomicBoolean initialTilesLoaded = new AtomicBoolean(false);
	private final AtomicBoolean initialObjectsLoaded = new AtomicBoolean(false);
	private final AtomicBoolean initialContentLoadReported = new AtomicBoolean(false);

	// ============================================================
	// Map state
	// ============================================================

	// The single source of truth for map state.
	private final ObjectProperty<GeoCoordinate> center = new SimpleObjectProperty<>(new GeoCoordinate(0,0));

	// Two modes:
	//  - AERIAL: "see everything" - looks down from a dynamically tilted perspective.
	//  - LIVE: attaches the camera to the user's standing position; the map render moves under the camera.
	private final ObjectProperty<ViewMode> viewMode = new SimpleObjectProperty<>(ViewMode.AERIAL);

	private final DoubleProperty zoomMetersPerUnit = new SimpleDoubleProperty(1.0);
	private final DoubleProperty cameraAltitudeMeters = new SimpleDoubleProperty(DEFAULT_CAMERA_ALTITUDE_METERS);

	// Allowed range of the aerial camera altitude in meters.
	private final DoubleProperty minZoomDistance = new SimpleDoubleProperty(15);
	private final DoubleProperty maxZoomDistance = new SimpleDoubleProperty(5_000_000);

	// Interaction
	private double mouseAnchorX, mouseAnchorY;
	/**
	 * The live heading when the mouse was pressed. Live drags turn the view relative to this
	 * value, not step by step.
	 */
	private double anchorYaw;
	private double liveHeadingDegrees;
	/**
	 * While true, recentering and camera re-posing skip notifying listeners.
	 * zoomAerialToGroundPoint uses it to send a single notification after changing both altitude
	 * and center.
	 */
	private boolean suppressViewChangeNotification;

	// Prevents callbacks/sync attempts after disposal
	private volatile boolean disposed = false;
	/**
	 * Fallback viewport size, used while the SubScene is still 0 by 0. initBounds can replace it
	 * with a Swing component's size.
	 */
	private double initialViewportWidth = 300.0;
	private double initialViewportHeight = 300.0;
	private volatile DisplayPosition dp = null;
	private ChangeListener dp_listener = null;
	private ViewChangeListener displayPositionViewChangeListener = null;
	/**
	 * Holds only the newest view waiting to be written to the DisplayPosition. Older views are
	 * overwritten, so a burst of changes results in one setLocation.
	 */
	private final AtomicReference<DisplayPositionView> pendingDisplayPositionView = new AtomicReference<>();
	private final AtomicBoolean displayPositionSyncQueued = new AtomicBoolean(false);
	/**
	 * True only while applyPendingDisplayPositionView is inside setLocation. It lets the
	 * DisplayPosition change listener ignore the change the map itself just made.
	 */
	private volatile boolean updatingDisplayPositionFromMap = false;
	/**
	 * When false, the second setDisplayPosition variant ignores external DisplayPosition changes.
	 */
	private boolean allowRepaint = true;

    public Display3D() {
		// Each handler sets only its own layer's flag. initialContentLoaded logs once both are
		// set.
		tiles.setInitialLoadCompleteHandler(() -> initialContentLoaded(initialTilesLoaded));
		objects.setInitialLoadCompleteHandler(() -> initialContentLoaded(initialObjectsLoaded));

        // A temporary base reference box so we can see that the scene is working.
        Box ground = new Box(1000, 1, 1000);
        ground.setTranslateY(0);
        ground.setMaterial(new PhongMaterial(Color.web("#72AED5")));
		ground.setOpacity(0.20);
        rrScene.addSceneNode(ground);

        // Build camera rig
        cameraRig.getTransforms().addAll(rotY, rotX, camDistance);
		// This near clip is overwritten by updateCameraPose at the end of the constructor.
		camera.setNearClip(LIVE_CAMERA_NEAR_CLIP_METERS); camera.setFarClip(CAMERA_FAR_CLIP_METERS);
        camera.setVerticalFieldOfView(true);
        cameraRig.getChildren().add(camera);

		// Keep shading simple. The point light is scoped to 3D terrain and tile object meshes; labels and overlays
		// stay unlit so their text/colors remain controlled by their own fills.
		AmbientLight ambient = new AmbientLight(AMBIENT_LIGHT_COLOR);
		sunLight.setTranslateX(SUN_LIGHT_EAST_OFFSET_METERS);
		sunLight.setTranslateY(-SUN_LIGHT_ELEVATION_METERS);
		sunLight.setTranslateZ(SUN_LIGHT_NORTH_OFFSET_METERS);
		rrScene.completeScene(cameraRig, ambient);

        // SubScene hosting
		subScene = new SubScene(root3D, 800, 600, true, SceneAntialiasing.BALANCED);
        subScene.setCamera(camera);
        subScene.setFill(Color.web("#72AED5"));

        // Resize with the container
		subScene.widthProperty().bind(widthProperty());
		subScene.heightProperty().bind(heightProperty());
		// A resize changes how many meters are visible, so listeners are told even though center
		// and altitude stay the same.
		subScene.widthProperty().addListener((obs, oldValue, newValue) -> notifyViewChanged(subScene));
		subScene.heightProperty().addListener((obs, oldValue, newValue) -> notifyViewChanged(subScene));

        getChildren().add(subScene);

		experimentalWarningLabel.setTextFill(Color.RED);
		experimentalWarningLabel.setFont(Font.font(experimentalWarningLabel.getFont().getFamily(), FontWeight.BOLD, 26));
		experimentalWarningLabel.setWrapText(true);
		experimentalWarningLabel.setTextAlignment(TextAlignment.CENTER);
		experimentalWarningLabel.setAlignment(javafx.geometry.Pos.CENTER);
		experimentalWarningLabel.setMouseTransparent(true);
		// The width limit minus 24 matches the 12 px left and right margins, so the wrapped
		// warning never runs past the pane's edges.
		experimentalWarningLabel.maxWidthProperty().bind(widthProperty().subtract(24));
		StackPane.setAlignment(experimentalWarningLabel, javafx.geometry.Pos.BOTTOM_CENTER);
		StackPane.setMargin(experimentalWarningLabel, new javafx.geometry.Insets(0, 12, 12, 12));
		getChildren().add(experimentalWarningLabel);

		// React to center changes
		center.addListener((obs, oldValue, newValue) -> recenterWorld());
		viewMode.addListener((obs, oldValue, newValue) -> updateCameraPose());
		zoomMetersPerUnit.addListener((obs, oldValue, newValue) -> notifyViewChanged(subScene));
		cameraAltitudeMeters.addListener((obs, oldValue, newValue) -> updateCameraPose());

        // The listeners fire only on later changes, so world and camera are placed once here from
        // the starting values.
        recenterWorld(); // initialize positions
        updateCameraPose();

        enableKeyboardControls(subScene);
        enableMouseControls(subScene);

		// Layers are added last, after the camera, lights and input handlers exist.
		addLayer(tiles); addLayer(objects);
    }

	/**
	 * disposed is set first so that a late load callback arriving during teardown returns at once.
	 * The DisplayPosition listener is removed before dp is cleared, because removal needs the dp
	 * reference.
	 */
	public void dispose() {
		disposed = true;
		tiles.dispose(); objects.dispose(); clearLayers(); removeDisplayPositionViewChangeListener();
		removeDisplayPositionListener(); viewChangeListeners.clear(); dp = null;
	}

	/**
	 * Records one layer's first load. The compareAndSet means only the first caller to see both
	 * flags set logs the checkpoint.
	 */
	private void initialContentLoaded(AtomicBoolean layerLoaded) {
		if (disposed)
			return;

		layerLoaded.set(true);

		if ((initialTilesLoaded.get() && initialObjectsLoaded.get()) && initialContentLoadReported.compareAndSet(false, true))
			MemoryManager.logMemoryCheckpoint("3D startup: tiles and objects finished loading");
	}

	public WorldMap3DLayer getTileLayer() { return tiles; }

	public RRScene getRRScene() { return rrScene; }

	/**
	 * Ignored after dispose, so a late refresh does not touch a disposed layer.
	 */
	public void refreshWorldObjects() { if (!disposed) objects.refreshWorldObjects(); }

	public final void addLayer(MapLayer layer) {
		rrScene.addLayer(layer);
	}

	public void removeLayer(MapLayer layer) {
		rrScene.removeLayer(layer);
	}

	public void clearLayers() {
		rrScene.clearLayers();
	}

	// Helpers used by layers
	public void setCenter(GeoCoordinate coord) {
		this.center.set(coord);
	}

	public GeoCoordinate getCenter() {
		return center.get();
	}

	public ObjectProperty<GeoCoordinate> centerProperty() {
		return center;
	}

	public ViewMode getViewMode() {
		return viewMode.get();
	}

	/**
	 * A null mode is ignored. Setting the current mode again fires no listener.
	 */
	public void setViewMode(ViewMode mode) {
		if (mode != null)
			this.viewMode.set(mode);
	}

	public ObjectProperty<ViewMode> viewModeProperty() {
		return viewMode;
	}

	/**
	 * Stores the Swing component's size, at least 1 px per side, as the viewport used before the
	 * SubScene has a size.
	 */
	public void initBounds(JComponent c) {
		this.initialViewportWidth = Math.max(1, c.getWidth());
		this.initialViewportHeight = Math.max(1, c.getHeight());
	}

	public DisplayPosition getDisplayPosition() { return dp; }

	/**
	 * Binds the map to dp both ways. The DisplayPosition listener copies external location and
	 * zoom into the map and refreshes both layers on the FX thread. The view listener refreshes
	 * the layers and writes map changes back through syncDisplayPosition. The map is set up once
	 * from dp before the view listener is registered, so that setup does not write back to dp.
	 */
	public void setDisplayPosition(DisplayPosition dp) {
		if (dp == null)
			return;

		// Earlier bindings are removed first, so switching DisplayPositions never leaves two sets
		// of listeners attached.
		removeDisplayPositionViewChangeListener();
		removeDisplayPositionListener();
		this.dp = dp;
		dp_listener = e -> {
			// Changes made by applyPendingDisplayPositionView are dropped here, which breaks the
			// map-to-dp-to-map loop.
			if (updatingDisplayPositionFromMap)
				return;

			Platform.runLater(() -> {
				
				Coordinate current_location = dp.getLocation();
				GeoCoordinate current_geo_center = new GeoCoordinate(Math.toDegrees(current_location.latitude),
					Math.toDegrees(current_location.longitude));
				double viewport_height = currentViewportHeight();
				double viewport_width = currentViewportWidth();
				// The DisplayPosition zoom is in radians of latitude per pixel. Multiplying by
				// meters per radian at the current latitude gives meters per pixel.
				double current_meters_per_pixel = dp.getZoom() * Projection.Equirectangular.getMPerLatitude(current_location.latitude);
				setMetersPerPixel(current_meters_per_pixel, viewport_height);
				setCenter(current_geo_center);
				objects.setDate(dp.getCalendarDate());
				objects.updateForView(this, current_geo_center.latDeg(), current_geo_center.lonDeg(),
					current_meters_per_pixel, viewport_width, viewport_height, 0.0);
				tiles.updateForView(this, current_geo_center.latDeg(), current_geo_center.lonDeg(),
					current_meters_per_pixel, viewport_width, viewport_height, 0.0);
			});
		};
		this.dp.addChangeListener(dp_listener);

		// Initial setup uses the stored initial viewport size, because the SubScene may not be
		// laid out yet.
		Coordinate location_rr = dp.getLocation(); // latitude/longitude in radians
		GeoCoordinate location_m3d = new GeoCoordinate(Math.toDegrees(location_rr.latitude), Math.toDegrees(location_rr.longitude)); // m3d uses degrees

		double metersPerPixel = dp.getZoom() * Projection.Equirectangular.getMPerLatitude(location_rr.latitude);
		setMetersPerPixel(metersPerPixel, initialViewportHeight);
		setCenter(location_m3d);
		objects.setDate(dp.getCalendarDate());
		objects.updateForView(this, location_m3d.latDeg(), location_m3d.lonDeg(), metersPerPixel, initialViewportWidth, initialViewportHeight, 0.0);
		tiles.updateForView(this, location_m3d.latDeg(), location_m3d.lonDeg(), metersPerPixel, initialViewportWidth, initialViewportHeight, 0.0);
		displayPositionViewChangeListener = (viewCenter, viewMetersPerPixel, viewWidthPx, viewHeightPx) -> {
			tiles.updateForView(this, viewCenter.latDeg(), viewCenter.lonDeg(), viewMetersPerPixel, viewWidthPx, viewHeightPx, 0.0);
			objects.updateForView(this, viewCenter.latDeg(), viewCenter.lonDeg(), viewMetersPerPixel, viewWidthPx, viewHeightPx, 0.0);
			syncDisplayPosition(viewCenter, viewMetersPerPixel);
		};
		addViewChangeListener(displayPositionViewChangeListener);
	}

	/**
	 * Lighter binding that follows dp only for center and altitude, using a fixed viewport height.
	 * Layers are not refreshed here, so the caller must drive them through its own view-change
	 * listener, as start does.
	 */
	public void setDisplayPosition(DisplayPosition dp, double viewportHeightPx) {
		if (dp == null)
			return;

		removeDisplayPositionViewChangeListener();
		removeDisplayPositionListener();
		this.dp = dp;
		dp_listener = e -> {
			// Besides the write-back guard, external changes are also ignored while repainting is
			// turned off.
			if (updatingDisplayPositionFromMap || !allowRepaint)
				return;

			Platform.runLater(() -> {
				Coordinate current_location = dp.getLocation();
				setCenter(new GeoCoordinate(Math.toDegrees(current_location.latitude), Math.toDegrees(current_location.longitude)));
				double current_meters_per_pixel = dp.getZoom() * Projection.Equirectangular.getMPerLatitude(current_location.latitude);
				setMetersPerPixel(current_meters_per_pixel, viewportHeightPx);
			});
		};
		this.dp.addChangeListener(dp_listener);

		Coordinate location = dp.getLocation();  // latitude/longitude in radians
		setCenter(new GeoCoordinate(Math.toDegrees(location.latitude), Math.toDegrees(location.longitude)));

		double metersPerPixel = dp.getZoom() * Projection.Equirectangular.getMPerLatitude(location.latitude);
		setMetersPerPixel(metersPerPixel, viewportHeightPx);  // viewport height in pixels
		displayPositionViewChangeListener = (viewCenter, viewMetersPerPixel, viewWidthPx, viewHeightPx) ->
			syncDisplayPosition(viewCenter, viewMetersPerPixel);
		addViewChangeListener(displayPositionViewChangeListener);
	}

	public void allowRepaint(boolean allowRepaint) { this.allowRepaint = allowRepaint; }

	public boolean allowRepaint() { return allowRepaint; }

	/**
	 * Null and already registered listeners are ignored, so each listener is called once per
	 * change. Listeners run in order of registration.
	 */
	public void addViewChangeListener(ViewChangeListener listener) {
		if (listener == null || viewChangeListeners.contains(listener))
			return;

		viewChangeListeners.add(listener);
	}

	public void removeViewChangeListener(ViewChangeListener listener) { viewChangeListeners.remove(listener); }

	private void removeDisplayPositionListener() {
		if (dp != null && dp_listener != null) dp.removeChangeListener(dp_listener);
		dp_listener = null;
	}

	/**
	 * Also drops any view still waiting to be written, so a queued Swing task finds nothing and
	 * does not write to a DisplayPosition that was replaced.
	 */
	private void removeDisplayPositionViewChangeListener() {
		if (displayPositionViewChangeListener != null)
			removeViewChangeListener(displayPositionViewChangeListener);
		displayPositionViewChangeListener = null;
		pendingDisplayPositionView.set(null);
	}

	// Returns the SubScene viewport size, or the initial size while the SubScene has no size yet
	private double currentViewportWidth() { return (subScene.getWidth() > 0) ? subScene.getWidth() : initialViewportWidth; }
	private double currentViewportHeight() { return (subScene.getHeight() > 0) ? subScene.getHeight() : initialViewportHeight; }

	/**
	 * Turns a map view into a DisplayPosition view in radians, with zoom as meters per pixel
	 * divided by meters per latitude radian, clamped. It stores the result as the single pending
	 * view. The compareAndSet queues at most one Swing task, however many views arrive before it
	 * runs.
	 */
	private void syncDisplayPosition(GeoCoordinate centerCoord, double metersPerPixel) {
		DisplayPosition displayPosition = dp;
		if (displayPosition == null || centerCoord == null || metersPerPixel <= 0)
			return;

		double latitudeRadians = Math.toRadians(centerCoord.latDeg());
		double metersPerLatitudeRadian = Projection.Equirectangular.getMPerLatitude(latitudeRadians);
		if (metersPerLatitudeRadian <= 0)
			return;

		double zoom = clamp(metersPerPixel / metersPerLatitudeRadian, 4e-09, MAX_DISPLAYPOSITION_ZOOM);
		pendingDisplayPositionView.set(new DisplayPositionView(latitudeRadians, Math.toRadians(centerCoord.lonDeg()), zoom));

		if (displayPositionSyncQueued.compareAndSet(false, true))
			SwingUtilities.invokeLater(this::applyPendingDisplayPositionView);
	}

	/**
	 * Runs on the Swing thread and writes the newest pending view. The finally block clears the
	 * queued flag and requeues itself if a newer view arrived during setLocation, so no change is
	 * lost even when setLocation throws.
	 */
	private void applyPendingDisplayPositionView() {
		try {
			DisplayPositionView view = pendingDisplayPositionView.getAndSet(null);
			DisplayPosition displayPosition = dp;
			if (view == null || displayPosition == null)
				return;

			updatingDisplayPositionFromMap = true;
			displayPosition.setLocation(view.latitudeRadians(), view.longitudeRadians(), view.zoom());
		} finally {
			updatingDisplayPositionFromMap = false;
			displayPositionSyncQueued.set(false);
			if (pendingDisplayPositionView.get() != null && displayPositionSyncQueued.compareAndSet(false, true))
				SwingUtilities.invokeLater(this::applyPendingDisplayPositionView);
		}
	}

	public GeoCoordinate getViewCenter() {
		return center.get();
	}

	/**
	 * Sets all three axes to the same factor, so distances scale evenly and getMetersPerPixel can
	 * divide by the X factor alone.
	 */
	public void setWorldScale(double scale) {
		worldScale.setX(scale);
		worldScale.setY(scale);
		worldScale.setZ(scale);
	}

	/**
	 * Finds the camera height at which the given ground resolution fills the viewport: altitude =
	 * mpp × height / (2 tan(fov / 2)). With the default 30 degree FOV, 2 m/px over 600 px gives
	 * 1200 / 0.536 ≈ 2239 m. The result is clamped to the zoom range. Non-positive input is
	 * ignored.
	 */
	public void setMetersPerPixel(double metersPerPixel, double viewportHeightPx) {
		if (metersPerPixel <= 0 || viewportHeightPx <= 0)
			return;        
		double verticalFovRadians = Math.toRadians(camera.getFieldOfView());
		double altitudeMeters = (metersPerPixel * viewportHeightPx) / (2.0 * Math.tan(verticalFovRadians / 2.0));
		cameraAltitudeMeters.set(clamp(altitudeMeters, minZoomDistance.get(), maxZoomDistance.get()));
	}

	/**
	 * Inverse of setMetersPerPixel, for a straight-down view: visible ground height = 2 × altitude
	 * × tan(fov / 2), divided by pixels and by world scale. At 2239 m with a 30 degree FOV over
	 * 600 px this gives 2 m/px. A zero scale counts as 1.
	 */
	public double getMetersPerPixel(double viewportHeightPx) {
		if (viewportHeightPx <= 0)
			return 0;
		double verticalFovRadians = Math.toRadians(camera.getFieldOfView());
		double visibleMeters = 2.0 * cameraAltitudeMeters.get() * Math.tan(verticalFovRadians / 2.0);
		double scale = worldScale.getX() == 0 ? 1.0 : worldScale.getX();
		return visibleMeters / viewportHeightPx / scale;
	}

	/**
	 * Expresses the current resolution as radians of latitude per pixel at the view center. The
	 * result is clamped to fixed bounds, and a zero meters-per-radian value gives the lower bound.
	 */
	public double getRadiansPerPixel(double viewportHeightPx) {
		GeoCoordinate centerCoord = getViewCenter();
		double mapZoomMetersPerPixel = getMetersPerPixel(viewportHeightPx);
		double metersPerLatitudeRadian = Projection.Equirectangular.getMPerLatitude(Math.toRadians(centerCoord.latDeg()));
		double zoom = metersPerLatitudeRadian == 0 ? 0 : mapZoomMetersPerPixel / metersPerLatitudeRadian;
		return clamp(zoom, 4e-09, 0.0037306412761378793);
	}

	/**
	 * Camera position in world-anchor coordinates, which are projected meters (divided by any
	 * world scale), not scene coordinates.
	 */
	public Point3D getCameraPositionInWorld() {
		return worldAnchor.sceneToLocal(camera.localToScene(Point3D.ZERO));
	}

	public Point3D getCameraPositionInScene() { return camera.localToScene(Point3D.ZERO); }

	/**
	 * In LIVE mode this is the fixed eye height. Otherwise it is the aerial altitude, clamped in
	 * case the property is briefly out of range.
	 */
	public double getCameraHeightAboveGroundMeters() {
		if (getViewMode() == ViewMode.LIVE)
			return LIVE_CAMERA_HEIGHT_METERS;
		return clamp(cameraAltitudeMeters.get(), minZoomDistance.get(), maxZoomDistance.get());
	}

	// Allows tile/object rendering layers to keep terrain and object materials lit by the sun without encoding a global light assumption into every 3D floor primitive.
	public void addSunLightScopeSubtree(Node node) { updateSunLightScopeSubtree(node, true); }

	// Removes a node subtree that was added to the sun light scope when its layer is detached or rebuilt.
	public void removeSunLightScopeSubtree(Node node) { updateSunLightScopeSubtree(node, false); }

	/**
	 * The three helpers turn the camera's local +X, +Y and +Z axes into unit vectors in
	 * world-anchor coordinates. With Y pointing down, these are right, down and the viewing
	 * direction.
	 */
	public Point3D getCameraRightDirectionInWorld() {
		return getCameraDirectionInWorld(new Point3D(1.0, 0.0, 0.0));
	}

	public Point3D getCameraDownDirectionInWorld() {
		return getCameraDirectionInWorld(new Point3D(0.0, 1.0, 0.0));
	}

	public Point3D getCameraForwardDirectionInWorld() {
		return getCameraDirectionInWorld(new Point3D(0.0, 0.0, 1.0));
	}

	/**
	 * Uses the live SubScene size. The overload below returns null if either size is 0.
	 */
	public GroundBounds getVisibleGroundBounds(double groundY) {
		return getVisibleGroundBounds(groundY, subScene.getWidth(), subScene.getHeight());
	}

	/**
	 * Casts rays through a 3 by 3 grid (corners, edge midpoints and center) onto the plane Y =
	 * groundY in scene space. It then converts the hits to world-anchor coordinates and returns
	 * their bounding box. Rays that miss, for example above the horizon in LIVE mode, are skipped.
	 * If all miss or the SubScene is not yet in a Scene, a top-down estimate is used.
	 */
	public GroundBounds getVisibleGroundBounds(double groundY, double viewportWidthPx, double viewportHeightPx) {
		if (viewportWidthPx <= 0 || viewportHeightPx <= 0)
			return null;

		if (subScene.getScene() == null)
			return buildTopDownGroundBounds(viewportWidthPx, viewportHeightPx);

		List<Point3D> intersections = new ArrayList<>(9);
		for (double sx : new double[] { 0.0, 0.5, 1.0 }) {
			for (double sy : new double[] { 0.0, 0.5, 1.0 }) {
				Point3D hit = intersectGroundForScreenPoint(sx, sy, viewportWidthPx, viewportHeightPx, groundY);
				if (hit != null)
					intersections.add(hit);
			}
		}
		if (intersections.isEmpty())
			return buildTopDownGroundBounds(viewportWidthPx, viewportHeightPx);

		double minX = Double.POSITIVE_INFINITY;
		double minZ = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double maxZ = Double.NEGATIVE_INFINITY;
		for (Point3D sceneHit : intersections) {
			Point3D worldHit = worldAnchor.sceneToLocal(sceneHit);
			minX = Math.min(minX, worldHit.getX()); minZ = Math.min(minZ, worldHit.getZ());
			maxX = Math.max(maxX, worldHit.getX()); maxZ = Math.max(maxZ, worldHit.getZ());
		}
		return new GroundBounds(minX, minZ, maxX, maxZ);
	}

	/**
	 * projectToWorld keeps elevation as positive y. The wrapper negates it for its translate,
	 * because JavaFX Y points down. The wrapper belongs under the world anchor, such as in a layer
	 * root.
	 */
	public Group placeAtLatLon(Node node, double latDeg, double lonDeg, double elevationMeters) {
		Point3D p = projectToWorld(latDeg, lonDeg, elevationMeters);
		Group wrapper = new Group(node);
		wrapper.setTranslateX(p.getX());
		wrapper.setTranslateY(-elevationMeters);
		wrapper.setTranslateZ(p.getZ());
		return wrapper;
	}

	/**
	 * Returns world-anchor coordinates: X is Mercator easting, Z is Mercator northing, and Y is
	 * the elevation passed in.
	 */
	public Point3D projectToWorld(double latDeg, double lonDeg, double elevationMeters) {
		Point2D xy = WebMercator.project(latDeg, lonDeg); // meters
		double x = xy.getX();
		double z = xy.getY();
		double y = elevationMeters; // meters above reference plane
		return new Point3D(x, y, z);
	}

	// ============================================================
	// Internal: transforms and camera pose
	// ============================================================

	private void recenterWorld() {
		GeoCoordinate c = center.get();
		Point2D merc = WebMercator.project(c.latDeg(), c.lonDeg()); // meters
		double cx = merc.getX();
		double cz = merc.getY();

		// For X and Z, invert the center so that 'center' sits at world origin.
		worldAnchor.setTranslateX(-cx);
		worldAnchor.setTranslateZ(-cz);

		if (!suppressViewChangeNotification) notifyViewChanged();
	}

	/**
	 * LIVE mode puts the eye 1.7 m above the origin, level, turned to the live heading. AERIAL
	 * mode keeps heading 0, tilts the camera by altitude, and sets the orbit distance so the
	 * vertical height equals the altitude.
	 */
	private void updateCameraPose() {
		if (getViewMode() == ViewMode.LIVE) {
			rotY.setAngle(liveHeadingDegrees);
			rotX.setAngle(0);
			camDistance.setY(-LIVE_CAMERA_HEIGHT_METERS);
			camDistance.setZ(0);
			updateCameraClipPlanes(LIVE_CAMERA_HEIGHT_METERS);
			if (!suppressViewChangeNotification) notifyViewChanged();
			return;
		}

		// Aerial mode: straight down above 3000 meters, tilting gradually to the maximum tilt at 500 meters and below.
		rotY.setAngle(0);
		// If the altitude is out of range, the clamped value is written back and the method
		// returns. That write fires the altitude listener, which calls this method again with a
		// valid value and finishes the pose.
		double altitudeMeters = clamp(cameraAltitudeMeters.get(), minZoomDistance.get(), maxZoomDistance.get());
		if (altitudeMeters != cameraAltitudeMeters.get()) {
			cameraAltitudeMeters.set(altitudeMeters);
			return;
		}

		// Orbit distance = altitude / cos(tilt). At 1750 m the tilt is 22.5 degrees and the
		// distance is 1750 / 0.924 ≈ 1894 m, so the camera still stands 1750 m above the ground.
		double tiltDegrees = computeAutoTiltDegrees(altitudeMeters);
		double distanceMeters = altitudeMeters / Math.cos(Math.toRadians(tiltDegrees));
		rotX.setAngle(-90 + tiltDegrees);
		camDistance.setY(0);
		camDistance.setZ(-distanceMeters);
		updateCameraClipPlanes(altitudeMeters);
		if (!suppressViewChangeNotification) notifyViewChanged();
	}

	/**
	 * The far clip drops to 5 km below 1000 m. The near clip is 1 m in LIVE mode and otherwise
	 * grows with height in steps at 50, 100, 250 and 500 m. At 120 m, for example, it is 50 m.
	 */
	private void updateCameraClipPlanes(double altitudeMeters) {
		double farClip = altitudeMeters < LOW_ALTITUDE_FAR_CLIP_THRESHOLD_METERS
			? LOW_ALTITUDE_CAMERA_FAR_CLIP_METERS : CAMERA_FAR_CLIP_METERS;
		double nearClip;
		if (getViewMode() == ViewMode.LIVE)
			nearClip = LIVE_CAMERA_NEAR_CLIP_METERS;
		else if (altitudeMeters < 50.0)
			nearClip = AERIAL_NEAR_CLIP_BELOW_50_METERS;
		else if (altitudeMeters < 100.0)
			nearClip = AERIAL_NEAR_CLIP_50_TO_100_METERS;
		else if (altitudeMeters < 250.0)
			nearClip = AERIAL_NEAR_CLIP_100_TO_250_METERS;
		else if (altitudeMeters < 500.0)
			nearClip = AERIAL_NEAR_CLIP_250_TO_500_METERS;
		else
			nearClip = AERIAL_NEAR_CLIP_ABOVE_500_METERS;

		camera.setNearClip(nearClip);
		camera.setFarClip(farClip);
	}

	/**
	 * Linear ramp between the start and full-tilt heights: t = (3000 - alt) / 2500, clamped to
	 * 0..1. At 1750 m, t = 0.5 and the tilt is 22.5 degrees.
	 */
	private static double computeAutoTiltDegrees(double altitudeMeters) {
		double t = (AUTO_TILT_START_ALTITUDE_METERS - altitudeMeters)
			/ (AUTO_TILT_START_ALTITUDE_METERS - AUTO_TILT_FULL_ALTITUDE_METERS);
		t = clamp(t, 0.0, 1.0);
		return AUTO_TILT_MAX_DEGREES * t;
	}

	// ============================================================
	// Input: keyboard & mouse
	// ============================================================

	private void enableKeyboardControls(SubScene subScene) {
		// The SubScene must be able to take focus to receive key events. The mouse-press handler
		// requests focus for it.
		subScene.setFocusTraversable(true);
		subScene.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
			if (handleKeyPressed(e.getCode(), subScene.getHeight())) e.consume();
		});
	}

	/**
	 * Returns true when the key was handled, so the caller consumes it. Space toggles the mode. W,
	 * S, A, D and the arrow keys walk in LIVE mode and pan in AERIAL mode. Q and E turn the view
	 * by 5 degrees, but only in LIVE mode, and are consumed in both modes.
	 */
	private boolean handleKeyPressed(KeyCode keyCode, double viewportHeightPx) {
		if (keyCode == KeyCode.SPACE) {
			setViewMode(getViewMode() == ViewMode.AERIAL ? ViewMode.LIVE : ViewMode.AERIAL);
			return true;
		}
		int forward = (keyCode == KeyCode.W || keyCode == KeyCode.UP) ? 1
			: ((keyCode == KeyCode.S || keyCode == KeyCode.DOWN) ? -1 : 0);
		int right = (keyCode == KeyCode.D || keyCode == KeyCode.RIGHT) ? 1
			: ((keyCode == KeyCode.A || keyCode == KeyCode.LEFT) ? -1 : 0);
		if (forward != 0 || right != 0) {
			if (getViewMode() == ViewMode.LIVE)
				moveLive(forward, right);
			else
				moveAerial(forward, right, viewportHeightPx);
			return true;
		}
		if (keyCode == KeyCode.Q || keyCode == KeyCode.E) {
			if (getViewMode() == ViewMode.LIVE) {
				double rotation = keyCode == KeyCode.Q ? -LIVE_ROTATION_DEGREES : LIVE_ROTATION_DEGREES;
				setLiveHeading(liveHeadingDegrees + rotation);
				notifyViewChanged();
			}
			return true;
		}
		return false;
	}

	private void moveLive(int forward, int right) {
		moveLiveByMeters(forward * LIVE_MOVE_DISTANCE_METERS, right * LIVE_MOVE_DISTANCE_METERS);
	}

	/**
	 * Rotates the walk vector by the heading, where 0 degrees is north and positive angles turn
	 * toward east. At 90 degrees, forward 2 m gives 2 m east, and right 2 m gives 2 m south.
	 */
	private void moveLiveByMeters(double forwardMeters, double rightMeters) {
		double headingRadians = Math.toRadians(liveHeadingDegrees);
		double eastMeters = forwardMeters * Math.sin(headingRadians) + rightMeters * Math.cos(headingRadians);
		double northMeters = forwardMeters * Math.cos(headingRadians) - rightMeters * Math.sin(headingRadians);
		moveCenterByMeters(eastMeters, northMeters);
	}

	/**
	 * The remainder keeps the heading within (-360, 360), and negative values keep their sign: 355
	 * + 10 becomes 5, and -5 stays -5.
	 */
	private void setLiveHeading(double headingDegrees) {
		liveHeadingDegrees = headingDegrees % 360;
		rotY.setAngle(liveHeadingDegrees);
	}

	/**
	 * Key directions map to compass directions, since the aerial heading is always 0. One step is
	 * a fixed fraction of the visible ground height.
	 */
	private void moveAerial(int north, int east, double viewportHeightPx) {
		double moveDistanceMeters = getMetersPerPixel(viewportHeightPx) * viewportHeightPx * AERIAL_MOVE_VIEWPORT_FRACTION;
		moveCenterByMeters(east * moveDistanceMeters, north * moveDistanceMeters);
	}

	private void enableMouseControls(SubScene subScene) {
		// Saves the press point and heading for the drag handler below. Requesting focus lets
		// keyboard controls work after a click.
		subScene.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
			subScene.requestFocus();
			mouseAnchorX = e.getSceneX();
			mouseAnchorY = e.getSceneY();
			anchorYaw = liveHeadingDegrees;
		});

		subScene.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
			double dx = mouseAnchorX - e.getSceneX();
			double dy = mouseAnchorY - e.getSceneY();
			// Moves of at most 1 px on both axes are ignored, which filters jitter before a real
			// drag.
			if (Math.abs(dx) <= 1.0 && Math.abs(dy) <= 1.0)
				return;

			if (getViewMode() == ViewMode.LIVE && e.isPrimaryButtonDown()) {
				// Turns relative to the heading at press time: dragging 50 px right lowers the
				// heading by 10 degrees.
				setLiveHeading(anchorYaw - (e.getSceneX() - mouseAnchorX) * LIVE_MOUSE_ROTATION_DEGREES_PER_PIXEL);
				notifyViewChanged(subScene);
			} else if (getViewMode() == ViewMode.AERIAL && e.isPrimaryButtonDown()) {
				// Aerial panning is incremental: the anchor is reset after each move, so each
				// event pans only by its own pixel delta. The signs make the ground follow the
				// pointer.
				panByPixels(dx, dy, subScene.getHeight());
				mouseAnchorX = e.getSceneX();
				mouseAnchorY = e.getSceneY();
			}
		});

		subScene.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
			if (getViewMode() == ViewMode.LIVE && e.getButton() == MouseButton.PRIMARY && e.isStillSincePress()) {
				// Clicks above the lower third, or on a node whose own or ancestor user data is an
				// RRObject, are ignored so clicks on those objects are left to other handlers.
				if (e.getY() < subScene.getHeight() * LIVE_GROUND_CLICK_START_FRACTION || isHistoricalObject(e.getPickResult().getIntersectedNode()))
					return;
				moveLiveToGroundPoint(e.getX(), e.getY(), subScene.getWidth(), subScene.getHeight());
				return;
			}
		});

        // Mouse wheel: moves forward in live mode, zooms toward the pointer in aerial mode
		subScene.addEventHandler(ScrollEvent.SCROLL, e -> {
			if (getViewMode() == ViewMode.LIVE) {
				moveLiveByMeters(e.getDeltaY() * LIVE_SCROLL_DISTANCE_PER_DELTA, 0);
			} else {
				double delta = e.getDeltaY();
				double current = cameraAltitudeMeters.get();
				// Each 40 units of wheel delta scales the altitude by 0.95. Starting at 4000 m,
				// +40 gives 3800 m and -40 gives about 4210 m, clamped to the zoom range.
				double target = clamp(current * Math.pow(0.95, delta / 40.0), minZoomDistance.get(), maxZoomDistance.get());
				zoomAerialToGroundPoint(e.getX(), e.getY(), subScene.getWidth(), subScene.getHeight(), target);
			}
		});

		// Consume scroll events so they are not handled further
		subScene.setOnScrollStarted(e -> { e.consume(); });
		subScene.setOnScroll(e -> { e.consume(); });
		subScene.setOnScrollFinished(e -> { e.consume(); });
	}

	/**
	 * Walks the LIVE camera to the ground point under the click by making that point the new
	 * center.
	 */
	private void moveLiveToGroundPoint(double screenX, double screenY, double viewportWidthPx, double viewportHeightPx) {
		if (viewportWidthPx <= 0 || viewportHeightPx <= 0)
			return;

		Point3D worldHit = intersectGroundInWorldForScreenPoint(screenX, screenY, viewportWidthPx, viewportHeightPx);
		if (worldHit == null)
			return;

		setCenter(WebMercator.unproject(worldHit.getX(), worldHit.getZ()));
	}

	/**
	 * Zooms while keeping the ground point under the pointer fixed. It finds the hit before and
	 * after the altitude change, then shifts the center by the difference. If the hit moves from x
	 * = 100 to x = 80, the center moves 20 m east. Notifications are held back during both steps,
	 * and one is sent at the end.
	 */
	private void zoomAerialToGroundPoint(double screenX, double screenY, double viewportWidthPx, double viewportHeightPx, double targetAltitudeMeters) {
		if (viewportWidthPx <= 0 || viewportHeightPx <= 0 || targetAltitudeMeters == cameraAltitudeMeters.get())
			return;

		Point3D groundBeforeZoom = intersectGroundInWorldForScreenPoint(screenX, screenY, viewportWidthPx, viewportHeightPx);
		// If no ground lies under the pointer, it falls back to a plain altitude change around the
		// current center.
		if (groundBeforeZoom == null) {
			cameraAltitudeMeters.set(targetAltitudeMeters);
			return;
		}

		suppressViewChangeNotification = true;
		try {
			cameraAltitudeMeters.set(targetAltitudeMeters);
			Point3D groundAfterZoom = intersectGroundInWorldForScreenPoint(screenX, screenY, viewportWidthPx, viewportHeightPx);
			if (groundAfterZoom != null) {
				GeoCoordinate currentCenter = getViewCenter();
				Point2D centerMeters = WebMercator.project(currentCenter.latDeg(), currentCenter.lonDeg());
				double adjustedCenterX = centerMeters.getX() + groundBeforeZoom.getX() - groundAfterZoom.getX();
				double adjustedCenterZ = centerMeters.getY() + groundBeforeZoom.getZ() - groundAfterZoom.getZ();
				setCenter(WebMercator.unproject(adjustedCenterX, adjustedCenterZ));
			}
		} finally {
			suppressViewChangeNotification = false;
		}
		notifyViewChanged(subScene);
	}

	/**
	 * Intersects the ray with the ground plane Y = 0 and returns the hit in world-anchor
	 * coordinates, which WebMercator.unproject accepts when the world scale is 1.
	 */
	private Point3D intersectGroundInWorldForScreenPoint(double screenX, double screenY, double viewportWidthPx, double viewportHeightPx) {
		Point3D sceneHit = intersectGroundForScreenPoint(screenX / viewportWidthPx, screenY / viewportHeightPx, viewportWidthPx, viewportHeightPx, 0.0);
		if (sceneHit == null)
			return null;
		return worldAnchor.sceneToLocal(sceneHit);
	}

	/**
	 * Walks up from the picked node through its parents and reports whether any of them carries an
	 * RRObject as user data.
	 */
	private static boolean isHistoricalObject(Node node) {
		for (Node current = node; current != null; current = current.getParent())
			if (current.getUserData() instanceof RRObject)
				return true;
		return false;
	}

	/**
	 * Converts a pixel drag into Mercator meters at the current resolution. Screen Y grows
	 * downward, so dy is negated to get north.
	 */
	private void panByPixels(double dxPixels, double dyPixels, double viewportHeightPx) {
		double metersPerPixel = getMetersPerPixel(viewportHeightPx);
		double eastScreenMeters = dxPixels * metersPerPixel;
		double northScreenMeters = -dyPixels * metersPerPixel;
		GeoCoordinate currentCenter = center.get();
		Point2D centerMeters = WebMercator.project(currentCenter.latDeg(), currentCenter.lonDeg());
		setCenter(WebMercator.unproject(centerMeters.getX() + eastScreenMeters, centerMeters.getY() + northScreenMeters));
	}

	/**
	 * Steps the center by meters, using Equirectangular meters per radian at the current latitude
	 * for each axis. Latitude and longitude are not wrapped or clamped here.
	 */
	private void moveCenterByMeters(double eastMeters, double northMeters) {
		GeoCoordinate currentCenter = center.get();
		double latitudeRadians = Math.toRadians(currentCenter.latDeg());
		double longitudeRadians = Math.toRadians(currentCenter.lonDeg());
		double metersPerLatitude = Projection.Equirectangular.getMPerLatitude(latitudeRadians);
		double metersPerLongitude = Projection.Equirectangular.getMPerLongitudeAtLatitude(latitudeRadians);
		double newLatitudeRadians = latitudeRadians + (northMeters / metersPerLatitude);
		double newLongitudeRadians = longitudeRadians + (eastMeters / metersPerLongitude);
		setCenter(new GeoCoordinate(Math.toDegrees(newLatitudeRadians), Math.toDegrees(newLongitudeRadians)));
	}

	/**
	 * Fallback bounds for a straight-down view centered on the view center, in Mercator meters. At
	 * 2 m/px on an 800 by 600 view this is a 1600 by 1200 m rectangle.
	 */
	private GroundBounds buildTopDownGroundBounds(double viewportWidthPx, double viewportHeightPx) {
		GeoCoordinate centerCoord = getViewCenter();
		Point2D centerMeters = WebMercator.project(centerCoord.latDeg(), centerCoord.lonDeg());
		double spanXMeters = getMetersPerPixel(viewportHeightPx) * viewportWidthPx;
		double spanZMeters = getMetersPerPixel(viewportHeightPx) * viewportHeightPx;
		double minX = centerMeters.getX() - (spanXMeters / 2.0);
		double maxX = centerMeters.getX() + (spanXMeters / 2.0);
		double minZ = centerMeters.getY() - (spanZMeters / 2.0);
		double maxZ = centerMeters.getY() + (spanZMeters / 2.0);
		return new GroundBounds(minX, minZ, maxX, maxZ);
	}

	/**
	 * Casts a scene-space ray from the camera through the screen point and solves camY + t·dirY =
	 * groundY. It returns null for rays nearly parallel to the plane, and for t ≤ 0, where the
	 * plane lies behind the camera.
	 */
	private Point3D intersectGroundForScreenPoint(double normalizedX, double normalizedY, double viewportWidthPx, double viewportHeightPx, double groundY) {
		Point3D cameraPosition = camera.localToScene(Point3D.ZERO);
		Point3D rayPoint = camera.localToScene(getRayPointInCameraLocal(normalizedX, normalizedY, viewportWidthPx, viewportHeightPx));
		Point3D rayDirection = rayPoint.subtract(cameraPosition);
		if (Math.abs(rayDirection.getY()) < 1e-9)
			return null;

		double t = (groundY - cameraPosition.getY()) / rayDirection.getY();
		if (t <= 0)
			return null;

		return cameraPosition.add(rayDirection.multiply(t));
	}

	/**
	 * Maps normalized screen coordinates to a point one unit in front of the camera: 0.5 is the
	 * center, and 0 or 1 reach half the frustum width or height. The FOV applies to the vertical
	 * or horizontal axis, as the camera's setting says, and the other half-size follows from the
	 * aspect ratio.
	 */
	private Point3D getRayPointInCameraLocal(double normalizedX, double normalizedY, double viewportWidthPx, double viewportHeightPx) {
		double aspect = viewportWidthPx / viewportHeightPx;
		double tanHalfFov = Math.tan(Math.toRadians(camera.getFieldOfView()) / 2.0);
		double halfWidth;
		double halfHeight;
		if (camera.isVerticalFieldOfView()) {
			halfHeight = tanHalfFov;
			halfWidth = tanHalfFov * aspect;
		} else {
			halfWidth = tanHalfFov;
			halfHeight = tanHalfFov / aspect;
		}

		double x = ((normalizedX * 2.0) - 1.0) * halfWidth;
		double y = ((normalizedY * 2.0) - 1.0) * halfHeight;
		return new Point3D(x, y, 1.0);
	}

	/**
	 * Transforms the origin and the tip of a local unit vector, then subtracts, so only rotation
	 * and scale remain. A zero result is returned unchanged, because it cannot be normalized.
	 */
	private Point3D getCameraDirectionInWorld(Point3D cameraLocalDirection) {
		Point3D sceneOrigin = camera.localToScene(Point3D.ZERO);
		Point3D sceneDirectionPoint = camera.localToScene(cameraLocalDirection);
		Point3D worldOrigin = worldAnchor.sceneToLocal(sceneOrigin);
		Point3D worldDirectionPoint = worldAnchor.sceneToLocal(sceneDirectionPoint);
		Point3D direction = worldDirectionPoint.subtract(worldOrigin);
		return direction.magnitude() == 0 ? Point3D.ZERO : direction.normalize();
	}

	/**
	 * Uses this pane's size, or its layout bounds before the first layout. It skips notifying
	 * while either size is 0, so listeners never see an empty viewport.
	 */
	private void notifyViewChanged() {
		double viewportWidthPx = getWidth() > 0 ? getWidth() : getLayoutBounds().getWidth();
		double viewportHeightPx = getHeight() > 0 ? getHeight() : getLayoutBounds().getHeight();
		if (viewportWidthPx <= 0 || viewportHeightPx <= 0)
			return;

		notifyViewChanged(getViewCenter(), viewportWidthPx, viewportHeightPx);
	}

	private void notifyViewChanged(SubScene subScene) {
		double viewportWidthPx = subScene.getWidth();
		double viewportHeightPx = subScene.getHeight();
		if (viewportWidthPx <= 0 || viewportHeightPx <= 0)
			return;

		notifyViewChanged(getViewCenter(), viewportWidthPx, viewportHeightPx);
	}

	/**
	 * Every listener receives the same center, resolution and viewport. Resolution is recomputed
	 * from the current altitude on each call.
	 */
	private void notifyViewChanged(GeoCoordinate centerCoord, double viewportWidthPx, double viewportHeightPx) {
		double metersPerPixel = getMetersPerPixel(viewportHeightPx);
		for (ViewChangeListener listener : viewChangeListeners)
			listener.viewChanged(centerCoord, metersPerPixel, viewportWidthPx, viewportHeightPx);
	}

	/**
	 * Collects the nodes whose scope state actually changed, then updates the light's scope list
	 * once with all of them.
	 */
	private void updateSunLightScopeSubtree(Node node, boolean add) {
		if (node == null)
			return;

		List<Node> changedNodes = new ArrayList<>();
		collectSunLightScopeChanges(node, add, changedNodes);
		if (changedNodes.isEmpty())
			return;

		if (add)
			sunLight.getScope().addAll(changedNodes);
		else
			sunLight.getScope().removeAll(changedNodes);
	}

	/**
	 * Recurses only into Group children, so lit nodes under other parent types are not reached.
	 * The set's add or remove result keeps nodes already in that state out of the change list.
	 */
	private void collectSunLightScopeChanges(Node node, boolean add, List<Node> changedNodes) {
		if (Renderer3D.isPointLit(node))
			if (add ? sunLightScopeNodes.add(node) : sunLightScopeNodes.remove(node))
				changedNodes.add(node);

		if (node instanceof Group group)
			for (Node child : group.getChildren())
				collectSunLightScopeChanges(child, add, changedNodes);
	}

	@FunctionalInterface
	public interface ViewChangeListener {
		void viewChanged(GeoCoordinate centerCoord, double metersPerPixel, double viewportWidthPx, double viewportHeightPx);
	}

	/**
	 * Returns lo when v < lo and hi when v > hi. If lo > hi, lo wins.
	 */
	private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }

	// ============================================================
	// Main: demo app bootstrapping
	// ============================================================

    public static void start() {
        // Create the Swing frame on the EDT
        SwingUtilities.invokeLater(() -> {
            // Standalone bootstrap: a Swing frame hosting the map through a JFXPanel.
            JFrame frame = new JFrame("Map3D \u2013 JavaFX in Swing");
            frame.setLayout(new BorderLayout());
            frame.setSize(1200, 800);

            // 1) Create a Swing JFXPanel (this is your "swing canvas")
            JFXPanel jfxPanel = new JFXPanel();
            frame.add(jfxPanel, BorderLayout.CENTER);
            frame.setVisible(true);

            // 2) Keep the JavaFX runtime alive when its last window closes
            Platform.setImplicitExit(false);

            // 3) All JavaFX work must happen on the FX thread
            Platform.runLater(() -> {
				Display3D map = new Display3D();
				map.setWorldScale(1.0);
				DisplayPosition sourceDisplayPosition = null;
				// Copies the application's display position, so panning in this window changes
				// only its own copy.
				if (ApplicationFrame.getApplicationFrame() != null && ApplicationFrame.getApplicationFrame().getDisplay() != null)
					sourceDisplayPosition = copyOf(ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition());

				double initialViewportWidth = Math.max(1, jfxPanel.getWidth());
				double initialViewportHeight = Math.max(1, jfxPanel.getHeight());

				if (sourceDisplayPosition != null) {
					map.setDisplayPosition(sourceDisplayPosition, initialViewportHeight);
					map.objects.setDate(sourceDisplayPosition.getCalendarDate());
				} else {
					map.setCenter(new GeoCoordinate(38.8895, -77.0353));
				}

				// Tile and object layers follow the view; the center is in degrees
				map.addViewChangeListener((centerCoord, metersPerPixel, viewportWidthPx, viewportHeightPx) -> {
					map.tiles.updateForView(map, centerCoord.latDeg(), centerCoord.lonDeg(), metersPerPixel, viewportWidthPx, viewportHeightPx, 0.0);
					map.objects.updateForView(map, centerCoord.latDeg(), centerCoord.lonDeg(), metersPerPixel, viewportWidthPx, viewportHeightPx, 0.0);
				});

				double initialMetersPerPixel = map.getMetersPerPixel(initialViewportHeight);
				GeoCoordinate initialCenter = map.getViewCenter();
				map.tiles.updateForView(map, initialCenter.latDeg(), initialCenter.lonDeg(), initialMetersPerPixel, initialViewportWidth, initialViewportHeight, 0.0);
				map.objects.updateForView(map, initialCenter.latDeg(), initialCenter.lonDeg(), initialMetersPerPixel, initialViewportWidth, initialViewportHeight, 0.0);

				Scene scene = new Scene(new StackPane(map), jfxPanel.getWidth(), jfxPanel.getHeight(), true);
				scene.setFill(Color.web("#72AED5"));
				// Install the scene on the embedded JFXPanel
				jfxPanel.setScene(scene);
			});
        });
    }

	/**
	 * The copy shares the source's location, date, zoom and planet values, but is a separate
	 * DisplayPosition with its own listeners.
	 */
	private static DisplayPosition copyOf(DisplayPosition source) {
		if (source == null)
			return null;
		DisplayPosition copy = new DisplayPosition(source.getLocation(), source.getCalendarDate(), source.getZoom());
		copy.setPlanet(source.getPlanet());
		return copy;
	}

    /**
     * A named layer whose content lives under its own root group. Visibility is the root group's
     * visibility.
     */
    public static class MapLayer {
		private volatile String name;
		private final Group root = new Group();
		public MapLayer(String name) { this.name = name; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Group getRoot() { return root; }
		public void setVisible(boolean v) { root.setVisible(v); }
		public boolean isVisible() { return root.isVisible(); }
    }

	/**
	 * Holds the scene hierarchy: root, then world anchor (carrying the scale transform), then
	 * layers root, then each layer's root. Camera rig and lights are added to the root by
	 * completeScene, outside the world anchor, so recentering leaves them in place.
	 */
	public static final class RRScene {
		private final Group root = new Group();
		private final Group worldAnchor = new Group();
		private final Group layersRoot = new Group();
		private final Scale worldScale = new Scale(1.0, 1.0, 1.0);
		private final PointLight sunLight;
		private final List<MapLayer> layers = new ArrayList<>();

		private RRScene(Color sunLightColor) {
			this.sunLight = new PointLight(sunLightColor);
			worldAnchor.getTransforms().add(worldScale);
			worldAnchor.getChildren().add(layersRoot);
		}

		public Group getRoot() {
			return root;
		}

		/**
		 * Returns an unmodifiable copy, so callers cannot change the layer list directly.
		 */
		public List<MapLayer> getLayers() {
			return List.copyOf(layers);
		}

		private Group getWorldAnchor() {
			return worldAnchor;
		}

		private Group getLayersRoot() {
			return layersRoot;
		}

		private Scale getWorldScale() {
			return worldScale;
		}

		private PointLight getSunLight() {
			return sunLight;
		}

		private void addSceneNode(Node node) {
			layersRoot.getChildren().add(node);
		}

		private void completeScene(Group cameraRig, AmbientLight ambientLight) {
			root.getChildren().addAll(worldAnchor, cameraRig, ambientLight, sunLight);
		}

		/**
		 * Null and already present layers are ignored. The list and the layers root change
		 * together, so their order matches.
		 */
		private void addLayer(MapLayer layer) {
			if (layer == null || layers.contains(layer))
				return;
			layers.add(layer);
			layersRoot.getChildren().add(layer.getRoot());
		}

		private void removeLayer(MapLayer layer) {
			if (layer == null)
				return;
			layers.remove(layer);
			layersRoot.getChildren().remove(layer.getRoot());
		}

		/**
		 * Removes only layer roots. Nodes added through addSceneNode stay under the layers root.
		 */
		private void clearLayers() {
			for (MapLayer layer : layers)
				layersRoot.getChildren().remove(layer.getRoot());
			layers.clear();
		}
	}

	public static final class WebMercator {
		// WGS84 spherical mercator radius is fine for rendering; if you want ellipsoid, swap equations.
		public static final double RADIUS = 6378137.0; // meters
		/**
		 * Latitude is clamped because the Mercator Y term grows without bound toward the poles.
		 */
		public static final double MAX_LAT = 85.05112878; // clamp latitude

		/** Returns (x,y) in meters using the "y-up" convention (north positive). */
		public static Point2D project(double latDeg, double lonDeg) {
			// Longitude is not clamped, so 180 degrees gives x ≈ 20,037,508 m. At the equator y =
			// 0.
			double lat = clamp(latDeg, -MAX_LAT, MAX_LAT);
			double lon = lonDeg;

			double x = RADIUS * Math.toRadians(lon);
			double y = RADIUS * Math.log(Math.tan(Math.PI / 4.0 + Math.toRadians(lat) / 2.0));

			return new Point2D(x, y);
		}

		/** Inverse: meters (x,y) -> (lat,lon). */
		public static GeoCoordinate unproject(double xMeters, double yMeters) {
			// Longitude comes back linearly, and latitude through the inverse Gudermannian
			// function. Very large Y values approach ±90 degrees instead of the clamp limit.
			double lon = Math.toDegrees(xMeters / RADIUS);
			double lat = Math.toDegrees(2 * Math.atan(Math.exp(yMeters / RADIUS)) - Math.PI / 2.0);
			return new GeoCoordinate(lat, lon);
		}

		private static double clamp(double v, double min, double max) {
			return Math.max(min, Math.min(max, v));
		}
	}

	/**
	 * Standalone JavaFX demo: one map with a tall box placed on the ground through placeAtLatLon
	 * in its own layer.
	 */
	public static class Map3DDemoApp extends Application {
		@Override
		public void start(Stage stage) {
			Display3D map = new Display3D();

			// Example layer
			MapLayer markers = new MapLayer("Markers");
			Box marker = new Box(50, 200, 50);
			marker.setMaterial(new PhongMaterial(Color.CORNFLOWERBLUE));
			// Place the marker at a lat/lon (DC) with 0m elevation, then add it to the layer's root.
			Group markerNode = map.placeAtLatLon(marker, 38.8895, -77.0353, 0);

			markers.getRoot().getChildren().add(markerNode);
			map.addLayer(markers);

			map.setWorldScale(1.0);
			// Start map at DC
			map.setCenter(new GeoCoordinate(38.8895, -77.0353));

			Scene scene = new Scene(new StackPane(map), 1000, 700, true);
			stage.setTitle("Map3D \u2013 JavaFX Web Mercator Demo");
			stage.setScene(scene);
			stage.show();
		}
	}

	/**
	 * Position in degrees. This is the form held in the center property and passed to listeners.
	 */
	public record GeoCoordinate(double latDeg, double lonDeg) {}

	/**
	 * Radians and zoom waiting to be written to the DisplayPosition on the Swing thread.
	 */
	private record DisplayPositionView(double latitudeRadians, double longitudeRadians, double zoom) {}

	/**
	 * Ground rectangle in world-anchor X and Z coordinates, which are Mercator easting and
	 * northing when the world scale is 1.
	 */
	public record GroundBounds(double minX, double minZ, double maxX, double maxZ) {}
}
