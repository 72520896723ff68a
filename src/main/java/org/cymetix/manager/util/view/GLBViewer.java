/*
 * Embeds a JavaFX 3D scene in a Swing panel, loads one GLB model on a background thread, and lets
 * the user orbit and zoom a camera around it. The constructor only builds the Swing widgets. The
 * scene is built once on the JavaFX thread, either by the constructor's queued call or by the
 * first resize with a nonzero height. Building the scene starts a one-time model load on a virtual
 * thread. That thread hands the model back to the JavaFX thread, which centers it, sets the zoom
 * limits and picks a starting distance. Camera transforms, zoom limits and mouse positions change
 * only on the JavaFX thread, and status text is set only on the Swing thread.
 */
package org.cymetix.manager.util.view;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.geometry.Bounds;
import javafx.scene.AmbientLight;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.Scene;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.CullFace;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.cymetix.kernal.io.file.GLTFImporter;

/**
 * Displays a local GLB file using JavaFX's 3D scene-graph support embedded in a Swing panel.
 *
 * <p>The panel can be used before JavaFX has been initialized; the 3D scene is created lazily once
 * the component has been laid out. Loading and parsing are performed off the JavaFX application
 * thread, while all scene-graph and camera mutations occur on it.</p>
 *
 * <p>Callers can request a closer person-sized viewpoint via
 * {@link ViewerPreset#PERSON_CLOSEUP} and restore an equivalent prior camera pose via
 * {@link CameraViewState}. Generic viewers use the larger standard framing.</p>
 */
public class GLBViewer extends JPanel {

	private static final Logger log = Logger.getLogger(GLBViewer.class.getSimpleName());

	/**
	 * The three PERSON_ values are absolute Z positions for the camera's user translation. The
	 * other values are either multiplied by the model's largest dimension or act as lower bounds
	 * on the distances derived that way.
	 */
	private static final double PERSON_START_CAMERA_Z = 800.0;
	private static final double PERSON_CLOSEST_CAMERA_Z = 850.0;
	private static final double PERSON_FARTHEST_CAMERA_Z = -140.0;
	private static final double STANDARD_START_DISTANCE_MULTIPLIER = 18.0;
	private static final double CLOSEST_DISTANCE_MULTIPLIER = 5.0;
	private static final double MIN_STANDARD_CAMERA_DISTANCE = 80.0;
	private static final double MIN_CLOSEST_CAMERA_DISTANCE = 18.0;
	private static final double FARTHEST_CAMERA_FACTOR = 3.0;

	/**
	 * Describes camera framing appropriate for a viewer's subject.
	 */
	public enum ViewerPreset {

		/**
		 * Generic model framing, scaled to the model's size.
		 */
		STANDARD,

		/**
		 * A fixed, closer viewpoint suitable for human-scale person models.
		 */
		PERSON_CLOSEUP;
	}

	/**
	 * Holds the orbit angle about Y and the Z translation of the camera, the same two values that
	 * dragging and scrolling change. Passing one to another viewer reproduces the view, although
	 * the Z value is clamped to that viewer's own limits.
	 */
	public record CameraViewState(double rotationYDegrees, double cameraZPosition) {}

	private final File modelFile;
	private final ViewerPreset viewerPreset;
	private final CameraViewState initialViewState;

	private final JFXPanel jfxPanel = new JFXPanel();
	private final JLabel statusLabel = new JLabel("Loading 3D model...", SwingConstants.CENTER);

	/**
	 * Each flag is flipped with compareAndSet, so the scene is built at most once and the model is
	 * loaded at most once, even when resize events and the queued constructor call overlap.
	 */
	private final AtomicBoolean sceneInitialized = new AtomicBoolean(false);
	private final AtomicBoolean modelLoadStarted = new AtomicBoolean(false);

	/**
	 * Set on the Swing thread when the panel stops being displayable and read by the loader
	 * thread, so the field is volatile.
	 */
	private volatile boolean closeInitiated = false;

	/**
	 * The previous and current scene coordinates of the mouse; a drag turns the difference between
	 * them into an orbit step.
	 */
	private double mousePosX;
	private double mousePosY;
	private double mouseOldX;
	private double mouseOldY;

	private final Group root3D = new Group();
	private final PerspectiveCamera camera = new PerspectiveCamera( false );

	/**
	 * The starting Z of the user translation, which is later replaced by the framing logic once a
	 * model loads.
	 */
	private final int cameraZ = -2500;
	/**
	 * Node scale is applied outside the camera's transforms list, so every offset in the chain is
	 * shrunk a hundredfold. For example, a user Z of -2500 sits about 25 scene units from the
	 * pivot.
	 */
	private final double cameraScale = 0.01;

	private final Translate cameraPivotPoint = new Translate(0.0,0.0,0.0);
	private final Rotate cameraUserRotation = new Rotate(180,Rotate.Y_AXIS);
	private final Translate cameraUserPosition = new Translate(0.0,0.0,cameraZ);
	private final Translate cameraScreenPosition = new Translate(-300,-425,0);

	/**
	 * These limits apply to scrolling before any model loads: Z stays between -7500 and -18.
	 * configureModelFraming replaces them.
	 */
	private double closestCameraZ = -MIN_CLOSEST_CAMERA_DISTANCE;
	private double farthestCameraZ = -7500;

	///////////////////////////////////////////////////////////////////////////

	public GLBViewer(File modelFile) throws IOException {
		this(modelFile, ViewerPreset.STANDARD, null);
	}

	public GLBViewer(File modelFile, ViewerPreset viewerPreset) throws IOException {
		this(modelFile, viewerPreset, null);
	}

	/**
	 * Fails early with IOException when the path is not a regular file. A null preset falls back
	 * to STANDARD, and a null view state means the starting view is derived from the model.
	 */
	public GLBViewer(File modelFile, ViewerPreset viewerPreset, CameraViewState initialViewState) throws IOException {

		super();

		Objects.requireNonNull(modelFile, "modelFile");
		if( !modelFile.isFile() ) {
			throw new IOException("The 3D model file was not found: " + modelFile);
		}
		this.modelFile = modelFile.getCanonicalFile();
		this.viewerPreset = viewerPreset != null ? viewerPreset : ViewerPreset.STANDARD;
		this.initialViewState = initialViewState;

		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		add(jfxPanel, BorderLayout.CENTER);
		add(statusLabel, BorderLayout.SOUTH);

		// A resize keeps the camera offset tied to the new panel size. The first resize with a
		// nonzero height also triggers the deferred scene build.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				updateCameraScreenPosition();
				initScene();
			}
		});

		// When the embedded panel loses displayability, this sets the flag that stops a pending
		// load and clears the scene graph on the JavaFX thread.
		jfxPanel.addHierarchyListener(e -> {
			if( (e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0 ) {
				if( !jfxPanel.isDisplayable() ) {
					closeInitiated = true;
					Platform.runLater(this::disposeScene);
				}
			}
		});

		// Queued rather than called directly, because the panel still has zero height while it is
		// being constructed.
		SwingUtilities.invokeLater(this::initScene);
	}

	///////////////////////////////////////////////////////////////////////////

	private void initScene() {

		// With zero height there is nothing to size the Scene from, so the build waits. The
		// compare-and-set lets only the first caller past.
		if( getHeight() == 0 || !sceneInitialized.compareAndSet(false,true) ) {
			return;
		}

		// Without this, JavaFX would shut down when its last window closed, and this panel could
		// not rebuild its scene later.
		Platform.setImplicitExit(false);
		Platform.runLater(()->{

			if( !Platform.isSupported( ConditionalFeature.SCENE3D ) ) {
				updateStatus("JavaFX 3D is not supported on this platform.");
				return;
			}

			try {
				// The last transform in the list is applied first. The camera is pushed back by
				// the user Z, tilted 15 degrees down, then swung about the Y axis through the
				// pivot, so dragging orbits the model instead of spinning the camera in place.
				camera.getTransforms().addAll(
					new Rotate( 180, Rotate.Z_AXIS ),
					cameraPivotPoint,
					cameraUserRotation,
					new Rotate( -15, Rotate.X_AXIS ),
					cameraUserPosition,
					cameraScreenPosition
				);
				camera.setScaleX( cameraScale );
				camera.setScaleY( cameraScale );
				camera.setScaleZ( cameraScale );

				PointLight light1 = new PointLight( Color.LIGHTGRAY );
				// The near-zero attenuation terms keep both point lights almost undimmed over the
				// distances in this scene.
				light1.setConstantAttenuation( 0.0001 );
				light1.setLinearAttenuation( 0.0001 );
				light1.setQuadraticAttenuation( 0.00001 );
				light1.setTranslateX( 10 );
				light1.setTranslateY( 500.0 );
				light1.setTranslateZ( -100 );

				PointLight light2 = new PointLight( Color.LIGHTGOLDENRODYELLOW );
				light2.setConstantAttenuation( 0.0001 );
				light2.setLinearAttenuation( 0.0001 );
				light2.setQuadraticAttenuation( 0.00001 );
				light2.setTranslateX( -100 );
				light2.setTranslateY( 200.0 );
				light2.setTranslateZ( 100 );

				AmbientLight light3 = new AmbientLight( Color.LIGHTGRAY );

				// A thin slab centered at y = -0.01 whose top sits just below y = 0, where
				// configureModelFraming rests the model's lowest point. Front-face culling draws
				// only the slab's back faces.
				Box ground = new Box(250.0, 0.01, 250.0);
				PhongMaterial groundMaterial = new PhongMaterial(Color.DARKSEAGREEN);
				ground.setMaterial( groundMaterial );
				ground.setCullFace( CullFace.FRONT );
				ground.setTranslateY( -0.01 );
				// The ground is excluded from both point lights, so only the ambient light shades
				// it.
				light1.getExclusionScope().add( ground );
				light2.getExclusionScope().add( ground );

				Group sceneGroup = new Group(root3D, ground, light1, light2, light3);
				// The size falls back to 600 in each direction when the panel is smaller. The true
				// flag requests a depth buffer, which 3D models need for correct occlusion.
				Scene scene = new Scene(sceneGroup, Math.max( getWidth(), 600 ), Math.max( getHeight(), 600 ), true);
				scene.setFill(Color.SKYBLUE);
				scene.setCamera( camera );
				scene.setOnMousePressed( e -> {
					mousePosX = e.getSceneX();
					mousePosY = e.getSceneY();
					mouseOldX = e.getSceneX();
					mouseOldY = e.getSceneY();
				});
				// Only horizontal movement counts, at half a degree per pixel. For example, a
				// 100-pixel drag to the right adds 50 degrees to the orbit angle.
				scene.setOnMouseDragged( e -> {
					mouseOldX = mousePosX;
					mouseOldY = mousePosY;
					mousePosX = e.getSceneX();
					mousePosY = e.getSceneY();

					double mouseDeltaX = mousePosX - mouseOldX;
					cameraUserRotation.setAngle( cameraUserRotation.getAngle() + (mouseDeltaX / 2) );
				});
				scene.addEventHandler( ScrollEvent.SCROLL, event -> {
					// Each scroll moves the camera by a tenth of the wheel delta and is then
					// clamped to the current zoom limits. For example, a delta of 40 adds 4 to Z.
					double proposedZ = cameraUserPosition.getZ() + (event.getDeltaY() * 0.1);
					cameraUserPosition.setZ( clampCameraZ(proposedZ) );
				});

				jfxPanel.setScene(scene);

				// Runs again after setScene so the offset reflects the panel size at the moment
				// the scene appears.
				updateCameraScreenPosition();
				loadModel();

			} catch( Exception e ) {
				log.log(Level.WARNING, "Unable to initialize the GLB viewer scene.", e);
				updateStatus("Unable to initialize the 3D viewer: " + e.getMessage());
			}
		});
	}

	///////////////////////////////////////////////////////////////////////////

	private void loadModel() {

		// A failed load leaves the flag set, so the viewer never retries the load by itself.
		if( !modelLoadStarted.compareAndSet(false, true) ) {
			return;
		}

		updateStatus("Loading 3D model...");

		// Parsing happens on a virtual thread so that neither the Swing thread nor the JavaFX
		// thread blocks on file input.
		Thread.ofVirtual().start(()->{
			try {
				Group model = new GLTFImporter().load(modelFile);

				// Skips attaching the model when the panel was torn down during parsing.
				if( closeInitiated ) {
					return;
				}
				
				Platform.runLater(()->{
					root3D.getChildren().clear();
					root3D.getChildren().add(model);
					Bounds modelBounds = model.getBoundsInParent();
					// The bounds are taken in root3D's coordinates before root3D is translated, so
					// centering does not shift the values used for the zoom limits.
					configureModelFraming(modelBounds);
					// A saved view state overrides the preset, and the PERSON_CLOSEUP preset
					// overrides the size heuristics below.
					if( initialViewState != null ) {
						applyViewState( initialViewState );
						return;
					}
					if( viewerPreset == ViewerPreset.PERSON_CLOSEUP ) {
						cameraUserPosition.setZ( clampCameraZ(PERSON_START_CAMERA_Z) );
						return;
					}

					// Models whose top lies below y = 5 start at the person distance. With the
					// negative limits of STANDARD framing, 800 clamps to closestCameraZ. Models
					// taller or deeper than 25 start at -5000, and all others start at the
					// size-based distance.
					if( modelBounds.getMaxY() < 5 ) {
						cameraUserPosition.setZ( clampCameraZ(PERSON_START_CAMERA_Z) );
					} else if( modelBounds.getHeight() > 25 || modelBounds.getDepth() > 25 ) {
						cameraUserPosition.setZ( clampCameraZ(-5000) );
					} else {
						cameraUserPosition.setZ( clampCameraZ(standardStartCameraZ(modelBounds)) );
					}
				});

				// This is posted once the attach step is queued, not once it has run on the JavaFX
				// thread.
				updateStatus("Drag to rotate. Scroll to zoom.");

			} catch( Exception e ) {
				log.log(Level.WARNING, "Unable to load GLB model " + modelFile + ".", e);
				updateStatus("Unable to load the 3D model: " + e.getMessage());
			}
		});
	}

	///////////////////////////////////////////////////////////////////////////

	private void updateCameraScreenPosition() {
		Platform.runLater(()->{
			// Offsets the camera by half the panel width and half the panel height, plus 125 more
			// in y. This matches how a PerspectiveCamera that is not fixed at its own origin
			// places its eye relative to the scene size.
			cameraScreenPosition.setX( -getWidth() / 2.0 );
			cameraScreenPosition.setY( -getHeight() / 2.0 - 125 );
		});
	}

	///////////////////////////////////////////////////////////////////////////

	private void disposeScene() {
		// Runs on the JavaFX thread. It empties every Group in the scene and swaps in a bare root,
		// so the old nodes no longer hang off the panel's scene.
		if( jfxPanel.getScene() != null ) {
			Node root = jfxPanel.getScene().getRoot();
			disposeNode( root );
			jfxPanel.getScene().setRoot( new Group() );
		}
		root3D.getChildren().clear();
	}

	///////////////////////////////////////////////////////////////////////////

	private void disposeNode(Node node) {
		// Children are visited before their own Group is cleared, so no list is cleared while it
		// is being walked.
		if( node instanceof Parent parent ) {
			parent.getChildrenUnmodifiable().forEach(this::disposeNode);
		}
		if( node instanceof Group group ) {
			group.getChildren().clear();
		}
	}

	///////////////////////////////////////////////////////////////////////////

	private void updateStatus(String status) {
		// Always marshals to the Swing thread, so this can be called from the loader thread or the
		// JavaFX thread; a null status shows as blank.
		SwingUtilities.invokeLater(()->statusLabel.setText(status == null ? "" : status) );
	}

	///////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the current JavaFX camera orientation and distance so the corresponding viewport can be
	 * reproduced in another {@link GLBViewer}.
	 */
	public CameraViewState getViewState() {
		// Blocks the caller until the JavaFX thread has run the queued read, so the result
		// includes every camera change queued before this call.
		CompletableFuture<CameraViewState> future = new CompletableFuture<>();
		Platform.runLater(()->future.complete(new CameraViewState(
			cameraUserRotation.getAngle(),
			cameraUserPosition.getZ()
		)));
		return future.join();
	}

	///////////////////////////////////////////////////////////////////////////

	private void applyViewState(CameraViewState viewState) {
		if( viewState == null ) {
			return;
		}
		cameraUserRotation.setAngle( viewState.rotationYDegrees() );
		// Only the Z value is clamped; the rotation angle is applied as given.
		cameraUserPosition.setZ( clampCameraZ(viewState.cameraZPosition()) );
	}

	///////////////////////////////////////////////////////////////////////////

	private void configureModelFraming(Bounds bounds) {
		// With no usable bounds, the model is not shifted and the zoom limits fall back to the
		// preset's fixed values.
		if( bounds == null || bounds.isEmpty() ) {
			if( viewerPreset == ViewerPreset.PERSON_CLOSEUP ) {
				closestCameraZ = PERSON_CLOSEST_CAMERA_Z;
				farthestCameraZ = PERSON_FARTHEST_CAMERA_Z;
			} else {
				closestCameraZ = -MIN_CLOSEST_CAMERA_DISTANCE;
				farthestCameraZ = -7500;
			}
			root3D.setTranslateX( 0 );
			root3D.setTranslateY( 0 );
			root3D.setTranslateZ( 0 );
			return;
		}

		double centerX = (bounds.getMinX() + bounds.getMaxX()) / 2.0;
		double centerZ = (bounds.getMinZ() + bounds.getMaxZ()) / 2.0;

		// Center the model horizontally and rest its lowest point on y=0.
		root3D.setTranslateX( -centerX );
		// Shifting by minus the minimum Y lifts the lowest point to y = 0. X and Z are shifted by
		// minus the center of the bounds.
		root3D.setTranslateY( -bounds.getMinY() );
		root3D.setTranslateZ( -centerZ );

		if( viewerPreset == ViewerPreset.PERSON_CLOSEUP ) {
			closestCameraZ = PERSON_CLOSEST_CAMERA_Z;
			farthestCameraZ = PERSON_FARTHEST_CAMERA_Z;
			return;
		}

		// For example, a largest dimension of 200 gives a closest Z of -1000 and a starting Z of
		// -3600, so the farthest limit becomes -10800. A dimension of 2 gives -18 and -7500.
		closestCameraZ = -Math.max(MIN_CLOSEST_CAMERA_DISTANCE, maxModelDimension(bounds) * CLOSEST_DISTANCE_MULTIPLIER);
		farthestCameraZ = Math.min(-7500, standardStartCameraZ(bounds) * FARTHEST_CAMERA_FACTOR);
	}

	///////////////////////////////////////////////////////////////////////////

	private double standardStartCameraZ(Bounds bounds) {
		// Eighteen times the largest dimension, but never closer than 80. For example, a dimension
		// of 10 starts the camera at -180.
		return -Math.max( MIN_STANDARD_CAMERA_DISTANCE, maxModelDimension(bounds) * STANDARD_START_DISTANCE_MULTIPLIER );
	}

	///////////////////////////////////////////////////////////////////////////

	private double maxModelDimension(Bounds bounds) {
		if( bounds == null || bounds.isEmpty() ) {
			return 1;
		}
		// The largest of width, height and depth; empty or missing bounds count as 1.
		return Math.max( bounds.getWidth(), Math.max(bounds.getHeight(), bounds.getDepth()) );
	}

	///////////////////////////////////////////////////////////////////////////

	private double clampCameraZ(double proposedZ) {
		// Keeps Z between farthestCameraZ and closestCameraZ. For example, with limits -7500 and
		// -18, a value of 800 becomes -18 and a value of -9000 becomes -7500.
		return Math.min( closestCameraZ, Math.max(farthestCameraZ,proposedZ) );
	}

}
