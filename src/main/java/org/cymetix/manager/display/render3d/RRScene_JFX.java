package org.cymetix.manager.display.render3d;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.AnimationTimer;
import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point3D;
import javafx.scene.AmbientLight;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Shape3D;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.cymetix.api.data.MemberTemplate;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.kernal.io.InstalledFile;
import org.cymetix.manager.display.render3d.element3d.Model3DRenderer;
import org.cymetix.manager.display.render3d.util.LOD;
import org.cymetix.manager.display.render3d.util.TextureManagedLOD;

public class RRScene_JFX extends JPanel {

    private static final Logger log = Logger.getLogger(RRScene_JFX.class.getSimpleName());
    private static final String DEFAULT_EVENTACTION = "Idle";
    private static final double MIN_WEB_MERCATOR_SCALE_COSINE = 1.0e-6;
    private static final double DEFAULT_LIGHT_CONSTANT_ATTENUATION = 1.0 / 10_000.0;
    private static final double DEFAULT_LIGHT_LINEAR_ATTENUATION = 1.0 / 10_000.0;
    private static final double DEFAULT_LIGHT_QUADRATIC_ATTENUATION = 1.0 / 100_000.0;
    private static final double PERSON_CLOSEUP_CAMERA_FACTOR = 0.03;
    private static final double SMALL_MODEL_CAMERA_FACTOR = 0.05;
    private static final double LARGE_MODEL_CAMERA_FACTOR = 2.0;
    private static final double CLOSEUP_LIGHT_CONSTANT_ATTENUATION = 2.6;
    private static final double TARGET_CONTENT_FRUSTUM_FRACTION = 0.80;
    private static final double CONTENT_FRAMING_DEADBAND = 0.10;
    private static final double SIDEBAR_CONTENT_FRUSTUM_FRACTION = 0.85;
    private static final double PERSON_PORTRAIT_BOTTOM_FRACTION = 0.40;
    private final JFXPanel jfxPanel = new JFXPanel();
    public final ArrayList<Pattern3DController> controllers = new ArrayList<>();
    private volatile boolean close_initiated = false;
    private volatile long sceneUpdateId = 0;
    private volatile String currentEventAction = DEFAULT_EVENTACTION;
    private volatile boolean autoFrameContent = false;
    private boolean sidebarFraming = false;
    private AnimationTimer controllerAnimationTimer = null;
    private long controllerAnimationTimerLastNs = 0L;
    private boolean animationsPaused = false;
    Pattern3D p3d = null;
    private List<? extends MemberTemplate> memberTemplates = null;
    private long objectSeed = 0L;
    ExternalConditions externalconditions = null;
    private boolean isWater = false;
    /* Mouse/click event tracking fields */
    double mouseStartPosX, mouseStartPosY;
    double mousePosX, mousePosY;
    double mouseOldX, mouseOldY;
    double mouseDeltaX, mouseDeltaY;
    /* End Mouse/click event tracking fields */
    private final Group root3D = new Group();
    private final PerspectiveCamera camera = new PerspectiveCamera(false);    //Define a variable to store the camera object
    int cameraX = 0;    //Set the X coordinate of the camera
    int cameraY = 0;    //Set the Y coordinate of the camera
    int cameraZ = -2500;    //Set the Z coordinate of the camera
    double cameraScale = 0.01;   //This is a number scaling all XYZ coordinates as a whole, a smaller number is larger
    int scene_size = 600;
    /* Transform3D sequence for camera XYZ plus a consistent scaling of the camera view of all objects in the scene at once */
    Translate camera_pivotpoint = new Translate(0, 0, 0);    //Create an initial coordinate system to center objects around zero
    Rotate camera_userrotation = new Rotate(180.0, Rotate.Y_AXIS);   //Create the rotation angle of the XZ plane rotating around the Y axis
    Translate camera_userposition = new Translate(cameraX, cameraY, cameraZ);   //Create the position of the camera along the axis
    Translate camera_screenposition = new Translate(-scene_size / 2 + 50, -scene_size / 2 - 75, 0.0);    //Offset X/Y/Z on the screen
    PointLight light1 = new PointLight(Color.LIGHTGRAY);
    PointLight light2 = new PointLight(Color.LIGHTGOLDENRODYELLOW);
    AmbientLight light3 = new AmbientLight(Color.LIGHTGRAY);
    private static PhongMaterial WATER_MATERIAL = null;
    private static PhongMaterial GRASS_MATERIAL = null;
    private boolean hasInitSceneBeenCalled = false;
    Runnable lightloop;

    private Consumer<Pattern3DController> animationlistener = null;

    public RRScene_JFX() {
        /* call this first - sets up the panel's background, size and layout */
        initComponents();
        /* add JavaFX JFXpanel */
        add(jfxPanel, BorderLayout.CENTER);
        /* trigger initScene() method on first successful resize */
        addComponentListener(new ComponentAdapter() {
            private int priorHeight = 0;

            @Override
            public void componentResized(ComponentEvent e) {
                /* update camera gl coordinates to stay fixed on screen */
                int width = RRScene_JFX.this.getWidth();
                int height = RRScene_JFX.this.getHeight();
                Platform.runLater(() -> {
                    camera_screenposition.setX(-width / 2);
                    camera_screenposition.setY(-height / 2 - 125);
                });
                // This fires whenever the previous height was 0, including a collapse to zero
                // followed by regrowth. initScene runs only once; updateScene can run again.
                if (priorHeight == 0) {
                    //only run initScene() the first time through
                    RRScene_JFX.this.initScene();
                    RRScene_JFX.this.updateScene();
                }
                priorHeight = RRScene_JFX.this.getHeight();
            }
        });
        /* dispose the scene once the Swing panel is no longer displayable */
        jfxPanel.addHierarchyListener((HierarchyEvent e) -> {
            if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0 && !jfxPanel.isDisplayable()) {
                /* handle panel removal from its container */
                SwingUtilities.invokeLater(() -> {
                    // Displayability is checked again after pending Swing events, so a
                    // remove-then-add move to another container does not dispose the preview.
                    if (!jfxPanel.isDisplayable()) {
                        dispose();
                    }
                });
            }
        });
    }

    private void initComponents() {
        setBackground(new java.awt.Color(229, 229, 229));
        setMaximumSize(new Dimension(295, 400));
        setLayout(new BorderLayout());
    }

    public void pattern3d(Pattern3D p3d) {
        // Both calls below do nothing until the panel has a nonzero height; the first resize then
        // builds the scene.
        if (close_initiated) {
            return;
        }
        this.p3d = p3d;
        initScene();
        updateScene();
    }

    public Pattern3D pattern3d() {
        return p3d;
    }

    /**
     * Host-preview facility: frames rendered patterns to fit the view on the
     * next scene update.
     *
     * @param autoFrameContent true to frame content automatically; false to use
     * the default viewer framing
     * @return this preview for fluent configuration
     */
    public RRScene_JFX autoFrameContent(boolean autoFrameContent) {
        this.autoFrameContent = autoFrameContent;
        return this;
    }

    /**
     * Host-preview facility for the narrow inspection sidebar: enables
     * automatic framing with sidebar and person portrait framing.
     *
     * @return this preview for fluent configuration
     */
    public RRScene_JFX sidebarFraming() {
        // Sidebar framing implies auto framing and cannot be turned off again through this method.
        autoFrameContent = true;
        sidebarFraming = true;
        return this;
    }

    /**
     * Host-preview facility: supplies the concrete preview bindings and
     * deterministic seed that must always travel together.
     *
     * @param templates concrete member templates, or null to clear
     * @param objectSeed deterministic preview seed
     */
    public void arrangementTemplates(List<? extends MemberTemplate> templates,
            long objectSeed) {
        // The template list and seed are only stored. They take effect on the next scene update,
        // which captures both together.
        memberTemplates = templates;
        this.objectSeed = objectSeed;
    }

    public ExternalConditions externalConditions() {
        return externalconditions;
    }

    public void externalConditions(ExternalConditions externalconditions) {
        this.externalconditions = externalconditions;
    }

    public void setIsWater(boolean isWater) {
        this.isWater = isWater;
    }

    static PhongMaterial createGroundMaterial(boolean water) throws IOException {
        String texturePath = "/assets/textures/terrain/"
                + (water ? "Water" : "Grass") + "_hidpi.webp";
        try (InputStream in = new InstalledFile(texturePath).toInputStream()) {
            BufferedImage image = ImageIO.read(in);
            // ImageIO.read returns null when no registered reader can decode the stream. That case
            // becomes an IOException instead of producing a material with no texture.
            if (image == null) {
                throw new IOException("Unable to decode preview ground texture "
                        + texturePath);
            }
            PhongMaterial material = new PhongMaterial();
            material.setDiffuseMap(SwingFXUtils.toFXImage(image, null));
            return material;
        }
    }

    /**
     * Builds a 250 m square ground mesh whose texture coordinates repeat the
     * texture once per meter.
     */
    static MeshView createGrassGround() {
        float sizeMeters = 250.0f;
        float textureRepeatMeters = 1.0f;
        float halfSize = sizeMeters / 2.0f;
        // Texture coordinates run from 0 to 250, so the texture repeats 250 times across 250 m and
        // depends on texture wrapping.
        float repeats = sizeMeters / textureRepeatMeters;
        TriangleMesh mesh = new TriangleMesh();
        mesh.getPoints().setAll(
                -halfSize, 0.0f, -halfSize,
                 halfSize, 0.0f, -halfSize,
                 halfSize, 0.0f,  halfSize,
                -halfSize, 0.0f,  halfSize);
        mesh.getTexCoords().setAll(
                0.0f, 0.0f,
                repeats, 0.0f,
                repeats, repeats,
                0.0f, repeats);
        // Each face lists point and texcoord index pairs. The winding 0-2-1 and 0-3-2, combined
        // with back-face culling, decides which side of the plane is drawn.
        mesh.getFaces().setAll(
                0, 0, 2, 2, 1, 1,
                0, 0, 3, 3, 2, 2);
        MeshView ground = new MeshView(mesh);
        ground.setCullFace(CullFace.BACK);
        return ground;
    }

    private void updateScene() {
        if (close_initiated) {
            return;
        }
        if (externalconditions == null) {
            return;
        }
        if (getHeight() == 0) {
            return;
        }
        Platform.runLater(() -> {
            if (close_initiated) {
                return;
            }
            /* setup/update complete 3D camera and object scene */
            if (!Platform.isSupported(ConditionalFeature.SCENE3D)) {
                log.severe("Sorry, 3D is not supported in JavaFX on this platform.");
                return;
            }
            /*
             * The update id is compared on the JavaFX thread after the background
             * render job, so an older render cannot commit after a newer request.
             */
            long updateId = ++sceneUpdateId;
            // Inputs are captured before the scene is cleared, so the background render works from
            // one consistent set even if setters run meanwhile.
            Pattern3D sceneP3D = p3d;
            ExternalConditions sceneExternalConditions = externalconditions;
            List<? extends MemberTemplate> sceneTemplates = memberTemplates;
            long sceneObjectSeed = objectSeed;
            clearRoot3D();
            // A null pattern leaves the preview empty, with its controllers already disposed.
            if (sceneP3D == null) {
                return;
            }
            // The render runs on a virtual thread so that building geometry does not block the
            // JavaFX thread. Only the runLater blocks below touch live nodes.
            Thread.ofVirtual().start(() -> {
                if (close_initiated) {
                    return;
                }
                ArrayList<Pattern3DController> renderedControllers = new ArrayList<>();
                Consumer<Pattern3DController> controllerRegistry = c -> {
                    if (c != null) {
                        renderedControllers.add(c);
                    }
                };
                Pattern3DRenderer p3dr = new Pattern3DRenderer();
                List<Group> list = p3dr.render(
                        sceneP3D, sceneExternalConditions, controllerRegistry,
                        sceneTemplates, sceneObjectSeed);
                // This early check avoids queueing a commit that is already stale. The discarded
                // nodes are still disposed on the JavaFX thread because disposeNode changes node
                // state.
                if (close_initiated || updateId != sceneUpdateId) {
                    Platform.runLater(() -> {
                        renderedControllers.forEach(Pattern3DController::dispose);
                        list.forEach(this::disposeNode);
                    });
                    return;
                }
                Platform.runLater(() -> {
                    // The check is repeated here because a newer update or dispose may have run
                    // between the render finishing and this block executing.
                    if (close_initiated || updateId != sceneUpdateId) {
                        renderedControllers.forEach(Pattern3DController::dispose);
                        list.forEach(this::disposeNode);
                        return;
                    }
                    /* register the rendered controllers on the UI thread, before their first update */
                    controllers.addAll(renderedControllers);
                    if (animationlistener != null) {
                        renderedControllers.forEach(animationlistener);
                    }

                    list.stream()
                            .map(e3d -> textureManagedModel(
                                    e3d, sceneExternalConditions.type))
                            .forEach(e3d -> root3D.getChildren().addLast(e3d));

                    Bounds b = root3D.getBoundsInLocal();
                    if (autoFrameContent) {
                        // Bounds are in root3D local coordinates. A person, or anything whose top
                        // is below 5, gets close-up lighting.
                        boolean smallContent = Objects.equals(sceneExternalConditions.type, "Person")
                                || b.getMaxY() < 5;
                        configureViewerLighting(light1, light2, smallContent);
                        if (sidebarFraming) {
                            Bounds framingBounds = Objects.equals(sceneExternalConditions.type, "Person")
                                    ? personPortraitBounds(b)
                                    : b;
                            frameContentToFrustum(
                                    framingBounds, SIDEBAR_CONTENT_FRUSTUM_FRACTION, 0.0);
                        } else {
                            frameContentToFrustum(b);
                        }
                    } else {
                        // The default distance and lighting are reset first, so a previous
                        // close-up or zoom does not carry over to the next pattern.
                        resetViewerFraming();
                        if (Objects.equals(sceneExternalConditions.type, "Person")) {
                            // The distance is the base Z times a factor: -2500 * 0.03 = -75 for a
                            // person, -2500 * 0.05 = -125 for a small model, and -5000 when the
                            // height or depth exceeds 25.
                            applyPersonCloseupFraming();
                        } else if (b.getMaxY() < 5) {
                            applySmallModelFraming();
                        } else if (b.getHeight() > 25 || b.getDepth() > 25) {
                            camera_userposition.setZ(cameraZ * 2);
                        }
                    }

                    /* apply the current camera position to the LOD levels */
                    updateLOD();

                    if (!controllers.isEmpty()) {
                        /* Apply the current playback state after the initial LOD update. */
                        List.copyOf(controllers).forEach(controller -> controller.play(currentEventAction));
                        /* animate all controlled 3D elements */
                        startControllerAnimationTimer();
                    }
                });
            });
        });
    }

    private void startControllerAnimationTimer() {
        // The timer is stopped first so at most one timer drives the controllers.
        stopControllerAnimationTimer();
        if (close_initiated || animationsPaused || controllers.isEmpty()) {
            return;
        }
        controllerAnimationTimerLastNs = 0L;
        float theshhold_framespersec = 5f; //controllers are updated at most this many times per second
        controllerAnimationTimer = new AnimationTimer() {
            @Override
            public void handle(long now) {
                if (close_initiated) {
                    stopControllerAnimationTimer();
                    return;
                }
                // The first frame only records a timestamp, so the first update never receives a
                // timestep measured from 0.
                if (controllerAnimationTimerLastNs == 0L) {
                    controllerAnimationTimerLastNs = now;
                    return;
                }
                double timestep = (now - controllerAnimationTimerLastNs) / 1_000_000_000.0;
                // Updates happen only when more than 0.2 s has passed. The timestep is the whole
                // elapsed time, so it is always above 0.2 s.
                if (timestep > 1 / theshhold_framespersec) {
                    controllerAnimationTimerLastNs = now;
                    if (controllers.isEmpty()) {
                        stopControllerAnimationTimer();
                        return;
                    }
                    /* Evaluate the live viewpoint per pass: orbit, zoom, window resize, and LOD changes
                       can alter or replace the nodes visible to the camera at any time. */
                    Scene scene = jfxPanel.getScene();
                    CameraFrustum frustum = scene == null
                            ? null
                            : CameraFrustum.create(
                                    camera, scene.getWidth(), scene.getHeight());
                    // Copy the list so that a completed, one-shot animation may remove itself.
                    List.copyOf(controllers).stream()
                            .filter(controller -> frustum == null
                                    || frustum.intersects(controller.controlledNode()))
                            .forEach(controller -> controller.update(timestep));
                }
            }
        };
        controllerAnimationTimer.start();
    }

    /**
     * Tests the current public camera, but also treats the model as non-culled
     * when local bounds or a scene-space projection are not yet available.
     */
    static boolean isWithinCameraFrustum(Node node, PerspectiveCamera camera,
            double viewWidth, double viewHeight) {
        // A null frustum, meaning an unusable view, counts as visible.
        CameraFrustum frustum = CameraFrustum.create(camera, viewWidth, viewHeight);
        return frustum == null || frustum.intersects(node);
    }

    private void stopControllerAnimationTimer() {
        if (controllerAnimationTimer != null) {
            controllerAnimationTimer.stop();
            controllerAnimationTimer = null;
        }
        controllerAnimationTimerLastNs = 0L;
    }

    public void setAnimationsPaused(boolean paused) {
        Runnable update = () -> {
            // This runs only on the JavaFX thread and does nothing when the state is unchanged.
            // Unpausing restarts the timer only if controllers exist.
            if (close_initiated || animationsPaused == paused) {
                return;
            }
            animationsPaused = paused;
            if (paused) {
                stopControllerAnimationTimer();
            } else {
                startControllerAnimationTimer();
            }
        };
        if (Platform.isFxApplicationThread()) {
            update.run();
        } else {
            Platform.runLater(update);
        }
    }

    private void resetViewerFraming() {
        camera_userposition.setZ(cameraZ);
        configureViewerLighting(light1, light2, false);
    }

    static void configureViewerLighting(PointLight light1, PointLight light2, boolean closeup) {
        // JavaFX attenuates light by 1/(c + l*d + q*d²). A constant term of 2.6 cuts close-range
        // brightness to about 0.38, while the default term leaves it near full.
        double constantAttenuation = closeup
                ? CLOSEUP_LIGHT_CONSTANT_ATTENUATION
                : DEFAULT_LIGHT_CONSTANT_ATTENUATION;
        light1.setConstantAttenuation(constantAttenuation);
        light1.setLinearAttenuation(DEFAULT_LIGHT_LINEAR_ATTENUATION);
        light1.setQuadraticAttenuation(DEFAULT_LIGHT_QUADRATIC_ATTENUATION);
        light2.setConstantAttenuation(constantAttenuation);
        light2.setLinearAttenuation(DEFAULT_LIGHT_LINEAR_ATTENUATION);
        light2.setQuadraticAttenuation(DEFAULT_LIGHT_QUADRATIC_ATTENUATION);
    }

    private void applySmallModelFraming() {
        /* Close-up framing for very low models */
        camera_userposition.setZ(cameraZ * SMALL_MODEL_CAMERA_FACTOR);
        configureViewerLighting(light1, light2, true);
    }

    private void applyPersonCloseupFraming() {
        /* Close-up framing for person members */
        camera_userposition.setZ(cameraZ * PERSON_CLOSEUP_CAMERA_FACTOR);
        configureViewerLighting(light1, light2, true);
    }

    private void frameContentToFrustum(Bounds bounds) {
        frameContentToFrustum(bounds, TARGET_CONTENT_FRUSTUM_FRACTION,
                CONTENT_FRAMING_DEADBAND);
    }

    /**
     * Frames the bounds in this preview's scene with the given target fraction
     * and deadband; does nothing while no scene exists.
     */
    private void frameContentToFrustum(Bounds bounds,
            double targetFraction, double deadbandFraction) {
        Scene scene = jfxPanel.getScene();
        if (scene == null) {
            return;
        }
        frameContentToFrustum(root3D, bounds, camera, camera_userposition,
                scene.getWidth(), scene.getHeight(), targetFraction,
                deadbandFraction);
    }

    /**
     * Crops person bounds to their upper portion for portrait framing,
     * keeping the full X and Z extents.
     */
    static Bounds personPortraitBounds(Bounds bounds) {
        // A null or empty bounds is returned unchanged so that framing can skip it.
        if (bounds == null || bounds.isEmpty()) {
            return bounds;
        }
        // Only the portion above the lowest 40% of the Y range is kept. For example, minY 0 and
        // height 1.8 give a box from 0.72 to 1.8.
        double bottom = bounds.getMinY()
                + bounds.getHeight() * PERSON_PORTRAIT_BOTTOM_FRACTION;
        return new BoundingBox(bounds.getMinX(), bottom, bounds.getMinZ(),
                bounds.getWidth(), bounds.getMaxY() - bottom, bounds.getDepth());
    }

    /**
     * Moves the camera position so that local-coordinate content bounds occupy
     * {@link #TARGET_CONTENT_FRUSTUM_FRACTION} of the perspective frustum.
     * Content within {@link #CONTENT_FRAMING_DEADBAND} of the target is left in
     * place.
     */
    static void frameContentToFrustum(Node content, Bounds bounds, PerspectiveCamera camera,
            Translate cameraPosition, double viewWidth, double viewHeight) {
        frameContentToFrustum(content, bounds, camera, cameraPosition,
                viewWidth, viewHeight, TARGET_CONTENT_FRUSTUM_FRACTION,
                CONTENT_FRAMING_DEADBAND);
    }

    static void frameContentToFrustum(Node content, Bounds bounds, PerspectiveCamera camera,
            Translate cameraPosition, double viewWidth, double viewHeight,
            double targetFraction, double deadbandFraction) {
        if (bounds == null || bounds.isEmpty() || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        double tangent = Math.tan(Math.toRadians(camera.getFieldOfView()) / 2);
        if (!Double.isFinite(tangent) || tangent <= 0) {
            return;
        }
        double aspectRatio = viewWidth / viewHeight;
        double horizontalTangent = camera.isVerticalFieldOfView()
                ? tangent * aspectRatio
                : tangent;
        double verticalTangent = camera.isVerticalFieldOfView()
                ? tangent
                : tangent / aspectRatio;
        Point3D eye = cameraEyePosition(camera, viewWidth, viewHeight);
        double targetHorizontalTangent = horizontalTangent * targetFraction;
        double targetVerticalTangent = verticalTangent * targetFraction;
        double minimumXPlusDepth = Double.POSITIVE_INFINITY;
        double maximumXMinusDepth = Double.NEGATIVE_INFINITY;
        double minimumYPlusDepth = Double.POSITIVE_INFINITY;
        double maximumYMinusDepth = Double.NEGATIVE_INFINITY;
        double minimumProjectedX = Double.POSITIVE_INFINITY;
        double maximumProjectedX = Double.NEGATIVE_INFINITY;
        double minimumProjectedY = Double.POSITIVE_INFINITY;
        double maximumProjectedY = Double.NEGATIVE_INFINITY;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (double x : new double[]{bounds.getMinX(), bounds.getMaxX()}) {
            for (double y : new double[]{bounds.getMinY(), bounds.getMaxY()}) {
                for (double z : new double[]{bounds.getMinZ(), bounds.getMaxZ()}) {
                    // Corners are expressed relative to the eye in camera-local space, so X/Z and
                    // Y/Z are view tangents and Z is depth in front of the eye.
                    Point3D point = camera.sceneToLocal(
                            content.localToScene(x, y, z)).subtract(eye);
                    // A corner at depth z fits after a dolly of d and a lateral shift of c when |x
                    // - c| <= t(z - d). Tracking min(x + tz) and max(x - tz) over all corners
                    // turns this into one bound on d and a centred c.
                    minimumXPlusDepth = Math.min(
                            minimumXPlusDepth,
                            point.getX() + targetHorizontalTangent * point.getZ());
                    maximumXMinusDepth = Math.max(
                            maximumXMinusDepth,
                            point.getX() - targetHorizontalTangent * point.getZ());
                    minimumYPlusDepth = Math.min(
                            minimumYPlusDepth,
                            point.getY() + targetVerticalTangent * point.getZ());
                    maximumYMinusDepth = Math.max(
                            maximumYMinusDepth,
                            point.getY() - targetVerticalTangent * point.getZ());
                    // Dividing by depth only means something for corners in front of the eye.
                    // Corners at or behind the eye are handled by the nearestDistance test below,
                    // not by these projections.
                    minimumProjectedX = Math.min(
                            minimumProjectedX, point.getX() / point.getZ());
                    maximumProjectedX = Math.max(
                            maximumProjectedX, point.getX() / point.getZ());
                    minimumProjectedY = Math.min(
                            minimumProjectedY, point.getY() / point.getZ());
                    maximumProjectedY = Math.max(
                            maximumProjectedY, point.getY() / point.getZ());
                    nearestDistance = Math.min(nearestDistance, point.getZ());
                }
            }
        }
        // When the eye is not fixed at the camera origin, the near clip value is scaled by the eye
        // distance, the same way CameraFrustum.create scales it.
        double nearClipDistance = camera.getNearClip()
                * (camera.isFixedEyeAtCameraZero() ? 1.0 : -eye.getZ());
        // This is the share of the full frustum that the content spans on its tighter axis. A
        // result of 1.0 means the content touches both edges.
        double contentFraction = Math.max(
                (maximumProjectedX - minimumProjectedX) / (2.0 * horizontalTangent),
                (maximumProjectedY - minimumProjectedY) / (2.0 * verticalTangent));
        boolean insideFrustum = minimumProjectedX >= -horizontalTangent
                && maximumProjectedX <= horizontalTangent
                && minimumProjectedY >= -verticalTangent
                && maximumProjectedY <= verticalTangent;
        // The camera is left alone only if everything lies beyond the near clip, inside the
        // frustum, and close to the target. With a target of 0.8 and a deadband of 0.1, fractions
        // from 0.72 to 0.88 are kept. The 1e-12 keeps an exact boundary value from flipping on
        // rounding. The sidebar passes a deadband of 0.0, so it reframes unless the content is
        // exactly at target.
        if (nearestDistance > nearClipDistance && insideFrustum
                && Math.abs(contentFraction / targetFraction - 1.0)
                        <= deadbandFraction + 1.0e-12) {
            return;
        }
        // Each dimension defines the smallest dolly increase at which its rays
        // fit inside the configured fraction. Choosing the stricter profile
        // contains portrait content vertically and landscape content
        // horizontally.
        double deltaZ = Math.min(
                (minimumXPlusDepth - maximumXMinusDepth) / (2.0 * targetHorizontalTangent),
                (minimumYPlusDepth - maximumYMinusDepth) / (2.0 * targetVerticalTangent));
        // Prevent the content from crossing the near clip while preserving a
        // tiny safety gap.
        deltaZ = Math.min(deltaZ, nearestDistance - nearClipDistance * 1.01);
        // A non-finite result would otherwise move the camera to infinity or NaN and corrupt every
        // later transform.
        if (!Double.isFinite(deltaZ)) {
            return;
        }
        // Adding the midpoint of the two bounds recentres the content on each axis before the
        // dolly is applied.
        cameraPosition.setX(cameraPosition.getX() + (minimumXPlusDepth + maximumXMinusDepth) / 2.0);
        cameraPosition.setY(cameraPosition.getY() + (minimumYPlusDepth + maximumYMinusDepth) / 2.0);
        cameraPosition.setZ(cameraPosition.getZ() + deltaZ);
    }

    /**
     * Reconstructs the perspective camera's eye position in the camera's local
     * coordinates from the view size and field of view.
     */
    static Point3D cameraEyePosition(PerspectiveCamera camera,
            double viewWidth, double viewHeight) {
        // With the eye fixed at the camera origin, depth is measured directly from the camera
        // node.
        if (camera.isFixedEyeAtCameraZero()) {
            return Point3D.ZERO;
        }
        // Worked example: a 600x400 view with a vertical 30 degree field of view gives halfView
        // 200 and eyeDistance 200 / tan 15 ≈ 746.4, so the eye is at (300, 200, -746.4).
        double halfView = (camera.isVerticalFieldOfView() ? viewHeight : viewWidth) / 2.0;
        double eyeDistance = halfView / Math.tan(Math.toRadians(camera.getFieldOfView()) / 2.0);
        return new Point3D(viewWidth / 2.0, viewHeight / 2.0, -eyeDistance);
    }

    /**
     * Returns the zoom factor that moves content occupying
     * {@code contentFraction} of the frustum to the configured
     * {@link #TARGET_CONTENT_FRUSTUM_FRACTION}.
     * Content already within {@link #CONTENT_FRAMING_DEADBAND} of the target,
     * or an invalid fraction, returns 1.0.
     */
    static double zoomFactorForFrustumOccupancy(double contentFraction) {
        // Non-positive, NaN and infinite fractions mean "no change".
        if (!Double.isFinite(contentFraction) || contentFraction <= 0) {
            return 1.0;
        }
        // For example, a fraction of 0.4 gives 0.5, while 0.85 gives 1.0625, which is within 0.1
        // of 1 and so returns 1.0.
        double zoomFactor = contentFraction / TARGET_CONTENT_FRUSTUM_FRACTION;
        if (Math.abs(zoomFactor - 1) <= CONTENT_FRAMING_DEADBAND + 1.0e-12) {
            return 1.0;
        }
        return zoomFactor;
    }

    /**
     * Wraps elements rendered from a single model file in a
     * {@link TextureManagedLOD}; all other rendered elements are returned
     * unchanged.
     */
    private static Group textureManagedModel(Group renderedElement, String objectType) {
        // Only elements rendered from a single model file get texture-managed LOD. Everything else
        // is added exactly as rendered.
        File modelFile = Model3DRenderer.singleModelFile(renderedElement);
        if (modelFile == null) {
            return renderedElement;
        }
        TextureManagedLOD lod = new TextureManagedLOD(modelFile, objectType);
        /* the rendered element becomes the closest level */
        lod.addLevel(renderedElement, 0.0);
        return lod;
    }

    private void updateLOD() {
        /*
         * LOD distance is measured from the camera eye in scene coordinates,
         * derived from the scene's current size.
         */
        Scene scene = jfxPanel.getScene();
        if (scene != null) {
            // LOD distance needs the eye in scene space. The camera node's own origin differs from
            // the eye unless the eye is fixed at zero.
            LOD.updateSubtree(root3D, camera.localToScene(
                    cameraEyePosition(camera, scene.getWidth(),
                            scene.getHeight())));
        }
    }

    private void initScene() {
        if (close_initiated) {
            return;
        }
        if (getHeight() == 0) {
            return;
        }
        if (hasInitSceneBeenCalled) {
            return;
        }//code below only run once
        hasInitSceneBeenCalled = true;
        /* disable automatic JavaFX application termination when window JFrame closes */
        Platform.setImplicitExit(false);
        /* run all preview-scene construction and event installation in one JavaFX transaction */
        Platform.runLater(() -> {
            if (close_initiated) {
                return;
            }
            if (!Platform.isSupported(ConditionalFeature.SCENE3D)) {
                System.out.println("Sorry, 3D is not supported in JavaFX on this platform.");
                return;
            }
            try {
                /* Add multiple transforms to the camera from a set of default pretransforms */
                camera.getTransforms().addAll(
                        new Rotate(180, Rotate.Z_AXIS),
                        camera_pivotpoint,
                        camera_userrotation,
                        new Rotate(-15, Rotate.X_AXIS),
                        camera_userposition,
                        camera_screenposition);
                // The uniform 0.01 scale shrinks the camera's frame, making scene content appear
                // larger, as the field comment says.
                camera.setScaleX(cameraScale);
                camera.setScaleY(cameraScale);
                camera.setScaleZ(cameraScale);
                /* add light sources */
                light1 = new PointLight(Color.LIGHTGRAY);
                light1.setConstantAttenuation(DEFAULT_LIGHT_CONSTANT_ATTENUATION);
                light1.setLinearAttenuation(DEFAULT_LIGHT_LINEAR_ATTENUATION);
                light1.setQuadraticAttenuation(DEFAULT_LIGHT_QUADRATIC_ATTENUATION);
                light1.setTranslateX(10);
                light1.setTranslateY(500);
                light1.setTranslateZ(-100);
                light2 = new PointLight(Color.LIGHTGOLDENRODYELLOW);
                light2.setConstantAttenuation(DEFAULT_LIGHT_CONSTANT_ATTENUATION);
                light2.setLinearAttenuation(DEFAULT_LIGHT_LINEAR_ATTENUATION);
                light2.setQuadraticAttenuation(DEFAULT_LIGHT_QUADRATIC_ATTENUATION);
                light2.setTranslateX(-100);
                light2.setTranslateY(200);
                light2.setTranslateZ(100);
                /* ambient light */
                light3 = new AmbientLight(Color.LIGHTGRAY);
                /* bright colors 3D bars for visual calibration */
                Group legendGroup = new Group();
                Box m1 = new Box(0.2, 1, 0.2);
                m1.setMaterial(new RRJFXMaterial(Color.RED));
                // Each box is centred on its translation, so offsets of 0.5 to 3.5 stack four
                // 1-unit bars from 0 up to 4.
                m1.setTranslateY(0.5);
                Box m2 = new Box(0.2, 1, 0.2);
                m2.setMaterial(new RRJFXMaterial(Color.ORANGE));
                m2.setTranslateY(1.5);
                Box m3 = new Box(0.2, 1, 0.2);
                m3.setMaterial(new RRJFXMaterial(Color.YELLOW));
                m3.setTranslateY(2.5);
                Box m4 = new Box(0.2, 1, 0.2);
                m4.setMaterial(new RRJFXMaterial(Color.GREEN));
                m4.setTranslateY(3.5);
                legendGroup.getChildren().addAll(m1, m2, m3, m4);
                legendGroup.setTranslateX(10);
                /* add a bottom preview plane internal texture */
                if (WATER_MATERIAL == null) {
                    WATER_MATERIAL = createGroundMaterial(true);
                }
                if (GRASS_MATERIAL == null) {
                    GRASS_MATERIAL = createGroundMaterial(false);
                }
                PhongMaterial groundmaterial = isWater ? WATER_MATERIAL : GRASS_MATERIAL;
                Shape3D ground;
                if (isWater) {
                    ground = new Box(250, 0.01, 250);
                    ground.setCullFace(CullFace.FRONT);
                } else {
                    ground = createGrassGround();
                }
                ground.setMaterial(groundmaterial);
                // The ground sits just below Y = 0. The water box, 0.01 thick, has its top at
                // -0.005.
                ground.setTranslateY(-0.01);
                /* exclude ground from scope of both point lights */
                light1.getExclusionScope().add(ground);
                light2.getExclusionScope().add(ground);
                /* ground, scene elements and legend */
                Group sceneGroup = new Group();
                sceneGroup.getChildren().addAll(root3D, ground, legendGroup);
                /* add three lights */
                sceneGroup.getChildren().addAll(light1, light2, light3);
                final Scene scene = new Scene(sceneGroup, scene_size, scene_size, true);
                scene.setFill(Color.SKYBLUE);
                scene.setCamera(camera);
                /* add scene triggers */
                scene.setOnMousePressed(e -> {
                    mouseStartPosX = e.getSceneX();
                    mouseStartPosY = e.getSceneY();
                    mousePosX = e.getSceneX();
                    mousePosY = e.getSceneY();
                    mouseOldX = e.getSceneX();
                    mouseOldY = e.getSceneY();
                });
                scene.setOnMouseDragged(e -> {
                    mouseOldX = mousePosX;
                    mouseOldY = mousePosY;
                    mousePosX = e.getSceneX();
                    mousePosY = e.getSceneY();
                    mouseDeltaX = (mousePosX - mouseOldX);
                    mouseDeltaY = (mousePosY - mouseOldY);
                    // Each pixel of horizontal drag turns the view half a degree. Vertical drag is
                    // tracked but does not rotate.
                    camera_userrotation.setAngle(camera_userrotation.getAngle() + mouseDeltaX / 2);
                    updateLOD();
                });
                jfxPanel.setScene(scene);
                /* re-add the lights when the scene's window is shown */
                scene.getWindow().addEventHandler(
                        WindowEvent.WINDOW_SHOWN,
                        (WindowEvent event) -> {
                            sceneGroup.getChildren().removeAll(light1, light2, light3);
                            sceneGroup.getChildren().addAll(light1, light2, light3);
                        });
                /* keyboard camera and light controls */
                jfxPanel.getScene().getWindow().addEventHandler(
                        KeyEvent.KEY_PRESSED,
                        (KeyEvent e) -> {
                            double sensitivity = 0.5;
                            switch (e.getCode()) {
                                case W:
                                    // These keys move the camera node's own translation, which is
                                    // separate from the framing transforms, by 0.5 per press.
                                    camera.translateZProperty().set(camera.getTranslateZ() + sensitivity);
                                    break;
                                case S:
                                    camera.translateZProperty().set(camera.getTranslateZ() - sensitivity);
                                    break;
                                case A:
                                    camera.translateXProperty().set(camera.getTranslateX() + sensitivity);
                                    break;
                                case D:
                                    camera.translateXProperty().set(camera.getTranslateX() - sensitivity);
                                    break;
                                case Z:
                                    camera.translateYProperty().set(camera.getTranslateY() + sensitivity);
                                    break;
                                case C:
                                    camera.translateYProperty().set(camera.getTranslateY() - sensitivity);
                                    break;
                                case Q:
                                    camera_userrotation.setAngle(camera_userrotation.getAngle() + 5);
                                    break;
                                case E:
                                    camera_userrotation.setAngle(camera_userrotation.getAngle() - 5);
                                    break;
                                case L:
                                    // Each press multiplies constant attenuation by 1.2, dimming
                                    // both point lights. A later reframe resets it.
                                    light1.setConstantAttenuation(light1.getConstantAttenuation() * 1.2);
                                    light2.setConstantAttenuation(light2.getConstantAttenuation() * 1.2);
                                    System.out.println("light: " + light1.getConstantAttenuation());
                                    break;
                                default:
                                    break;
                            }
                            updateLOD();
                        });
                /* scroll zooms the camera along its Z position */
                jfxPanel.getScene().getWindow().addEventHandler(
                        ScrollEvent.SCROLL,
                        (ScrollEvent event) -> {
                            final double zoomFactor = 0.1;
                            // Without auto framing, the zoom limit is 6 / 0.01 = 600. With auto
                            // framing, it is the eye distance minus the scaled near clip,
                            // mirroring the frustum code.
                            double maximumZ = 6.0 / cameraScale;
                            if (autoFrameContent) {
                                Point3D eye = cameraEyePosition(
                                        camera, scene.getWidth(), scene.getHeight());
                                maximumZ = -eye.getZ()
                                        - camera.getNearClip() * (camera.isFixedEyeAtCameraZero()
                                                ? 1.0
                                                : -eye.getZ());
                            }
                            double requestedZ = camera_userposition.getZ() + event.getDeltaY() * zoomFactor;
                            /* Prevent the user zoom from placing the content behind the camera.  */
                            camera_userposition.setZ(Math.min(maximumZ, requestedZ));
                            updateLOD();
                        });
            } catch (Exception ex) {
                log.log(Level.SEVERE, "Unable to initialize the 3D preview scene", ex);
            }
            /* scene init end */
        });
    }

    public void dispose() {
        if (close_initiated) {
            return;
        }
        // Once set, every entry point returns early, so a disposed panel cannot be reused. The
        // flag is volatile so the render thread sees it.
        close_initiated = true;
        /* release JavaFX scene resources on the only thread permitted to mutate them */
        if (Platform.isFxApplicationThread()) {
            disposeScene();
        } else {
            Platform.runLater(this::disposeScene);
        }
    }

    private void disposeScene() {
        stopControllerAnimationTimer();
        if (jfxPanel.getScene() != null) {
            disposeNode(jfxPanel.getScene().getRoot());
            jfxPanel.setScene(null);
        }
        clearRoot3D();
        /* Release previous preview state so fast remove/add cycles do not monotonically retain JavaFX objects */
        if (Math.random() < 0.25) { /* only about 1 in 4 disposals requests a garbage collection */
            System.gc();
        }
    }

    private void clearRoot3D() {
        // The timer stops before the controllers are disposed, so no tick can update a disposed
        // controller.
        stopControllerAnimationTimer();
        controllers.forEach(Pattern3DController::dispose);
        controllers.clear();
        root3D.getChildren().forEach(this::disposeNode);
        root3D.getChildren().clear();
    }

    /**
     * Releases mesh and material references and child nodes reachable from
     * the given node.
     */
    void disposeNode(Node node) {
        /* First cut off mesh and material references of MeshView objects */
        if (node instanceof MeshView mv) {
            try {
                // Clearing both mesh and material lets them be released even while something still
                // holds the MeshView.
                mv.setMesh(null);
                mv.setMaterial(null);
            } catch (Exception e) {
            }
        }
        /* Then dispose all reachable children of JavaFX Parent objects */
        if (node instanceof Parent p) {
            // Children are visited before a Group is cleared. Clearing first would leave its
            // descendants' meshes and materials attached.
            p.getChildrenUnmodifiable().forEach(this::disposeNode);
        }
        /* Also remove all child objects from JavaFX Group objects */
        if (node instanceof Group group) {
            group.getChildren().clear();
        }
    }

    public RRScene_JFX addAnimationListener(Consumer<Pattern3DController> listener) {
        this.animationlistener = listener;
        return this;
    }

    public void play(String eventaction) {
        // A null or blank action is ignored. A valid one is stored right away so that a render
        // committed later also applies it.
        if (eventaction == null || eventaction.isBlank()) {
            return;
        }
        currentEventAction = eventaction;
        Platform.runLater(() -> {
            if (close_initiated) {
                return;
            }
            /* apply action changes to foreground controllers only */
            List.copyOf(controllers).stream()
                    .filter(controller -> !controller.isBackground())
                    .forEach(controller -> controller.play(eventaction));
        });
    }

    /**
     * Perspective-aware culling helper: tests node bounds against the
     * camera's view frustum, including the near and far clip distances.
     */
    private static final class CameraFrustum {
        private final PerspectiveCamera camera;
        private final Point3D eye;
        private final double horizontalTangent;
        private final double verticalTangent;
        private final double nearDistance;
        private final double farDistance;

        private CameraFrustum(PerspectiveCamera camera, Point3D eye,
                double horizontalTangent, double verticalTangent,
                double nearDistance, double farDistance) {
            this.camera = camera;
            this.eye = eye;
            this.horizontalTangent = horizontalTangent;
            this.verticalTangent = verticalTangent;
            this.nearDistance = nearDistance;
            this.farDistance = farDistance;
        }

        /**
         * Returns null for a missing camera, an empty view or an unusable field of view. Every
         * caller treats null as "do not cull".
         */
        static CameraFrustum create(PerspectiveCamera camera, double viewWidth, double viewHeight) {
            if (camera == null || viewWidth <= 0 || viewHeight <= 0) {
                return null;
            }
            double tangent = Math.tan(Math.toRadians(camera.getFieldOfView()) / 2.0);
            if (!Double.isFinite(tangent) || tangent <= 0) {
                return null;
            }
            double aspectRatio = viewWidth / viewHeight;
            double horizontalTangent = camera.isVerticalFieldOfView()
                    ? tangent * aspectRatio
                    : tangent;
            double verticalTangent = camera.isVerticalFieldOfView()
                    ? tangent
                    : tangent / aspectRatio;
            Point3D eye = cameraEyePosition(camera, viewWidth, viewHeight);
            // The same eye-distance scaling is used for the near clip in frameContentToFrustum and
            // in the scroll limit, so all three must stay consistent.
            double eyeScale = camera.isFixedEyeAtCameraZero()
                    ? 1.0
                    : -eye.getZ();
            return new CameraFrustum(
                    camera, eye, horizontalTangent, verticalTangent,
                    camera.getNearClip() * eyeScale, camera.getFarClip() * eyeScale);
        }

        boolean intersects(Node node) {
            if (node == null) {
                return true;
            }
            Bounds bounds = node.getBoundsInLocal();
            if (bounds == null || bounds.isEmpty()) {
                return true;
            }
            boolean insideLeft = false;
            boolean insideRight = false;
            boolean insideTop = false;
            boolean insideBottom = false;
            boolean insideNear = false;
            boolean insideFar = false;
            // Bit 0 of the corner index picks min or max X, bit 1 picks Y and bit 2 picks Z, which
            // covers all eight corners of the box.
            for (int corner = 0; corner < 8; corner++) {
                double x = (corner & 1) == 0 ? bounds.getMinX() : bounds.getMaxX();
                double y = (corner & 2) == 0 ? bounds.getMinY() : bounds.getMaxY();
                double z = (corner & 4) == 0 ? bounds.getMinZ() : bounds.getMaxZ();
                Point3D cameraPoint = camera.sceneToLocal(
                        node.localToScene(x, y, z));
                // If a corner cannot be mapped into camera space, the node is treated as visible
                // rather than being culled.
                if (cameraPoint == null) {
                    return true;
                }
                Point3D point = cameraPoint.subtract(eye);
                double depth = point.getZ();
                // Each flag becomes true once any corner is on the inner side of that plane. A
                // node is rejected only when every corner lies outside the same plane.
                insideLeft |= point.getX() >= -depth * horizontalTangent;
                insideRight |= point.getX() <= depth * horizontalTangent;
                insideTop |= point.getY() >= -depth * verticalTangent;
                insideBottom |= point.getY() <= depth * verticalTangent;
                insideNear |= depth >= nearDistance;
                insideFar |= depth <= farDistance;
            }
            // A convex volume can be rejected only if every corner is outside one
            // plane. This conservatively preserves visible but large/transformed
            // bounds instead of rejecting an object merely because no corner
            // falls inside the rectangular viewport.
            return insideLeft
                    && insideRight
                    && insideTop
                    && insideBottom
                    && insideNear
                    && insideFar;
        }
    }
}
