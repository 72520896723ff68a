/*
 * Embeds a JavaFX 3D view in a Swing panel and rebuilds its model each time a new Pattern3D is
 * supplied. The first pattern3d call queues one-time scene construction on the JavaFX thread:
 * camera, lights, textured ground, colour legend, and mouse, scroll and key handlers. Every call
 * then queues a rebuild that clears root3D and refills it with one group per element. Both tasks
 * go through Platform.runLater, so construction runs before the first rebuild. Each element type
 * gets geometry from its own render overload, which reads values such as strength, distance and
 * height from the ExternalConditions map.
 */
package org.cymetix.manager.display.render3d;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileNotFoundException;

import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.AmbientLight;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

import org.openide.util.Exceptions;
import org.cymetix.api.data.element3d.Deployment;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Footprint;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.InstalledFile;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.file.GLTFImporter;

public class RRScene extends javax.swing.JPanel {

    /**
     * Swing-hosted JavaFX surface that receives a single Scene, which is why scene construction is
     * guarded to run once.
     */
    private final JFXPanel jfxPanel = new JFXPanel();
    Pattern3D p3d = null;
    /**
     * Numeric settings map read by every render overload; setting it does not trigger a rebuild,
     * so it has to be in place before pattern3d is called.
     */
    ExternalConditions externalconditions = null;
    /**
     * Read only when initScene's task builds the ground, to choose the water or grass texture;
     * changing it later does not swap the texture.
     */
    private boolean isWater = false;
    /**
     * Drag-tracking state written by the scene's mouse handlers on the JavaFX thread; the
     * horizontal delta turns the camera.
     */
    double mouseStartPosX;
    double mouseStartPosY;
    double mousePosX;
    double mousePosY;
    double mouseOldX;
    double mouseOldY;
    double mouseDeltaX;
    double mouseDeltaY;
    /**
     * Holds only the rendered pattern elements and is cleared and refilled on every rebuild;
     * ground, legend and lights sit beside it in a separate group, so they survive rebuilds.
     */
    private final Group root3D = new Group();
    /**
     * Shared by initScene, which sets its starting pose and input handlers, and updateScene, which
     * may pull it back along Z.
     */
    private final PerspectiveCamera camera = new PerspectiveCamera(false);
    /**
     * Never reset, so the scene is built at most once per panel.
     */
    private boolean hasInitSceneBeenCalled = false;

    /**
     * initComponents sets BorderLayout before the JFX panel is added to the centre, so the 3D view
     * fills the whole panel.
     */
    public RRScene() {
        initComponents();
        add(jfxPanel, BorderLayout.CENTER);
    }

    private void initComponents() {

        setBackground(new java.awt.Color(229, 229, 229));
        setMaximumSize(new java.awt.Dimension(295, 400));
        setLayout(new java.awt.BorderLayout());
    }

    public void pattern3d(Pattern3D p3d) {
        this.p3d = p3d;
        // We need to make sure the init scene is only ever done once
        // otherwise we will create multiple scenes for a single JFX panel.
        this.initScene();
        // The rebuild runs on every call, including the first, and is queued after any
        // construction task that initScene has just queued.
        updateScene();
    }

    public Pattern3D pattern3d() {
        return this.p3d;
    }

    public void externalConditions(ExternalConditions externalconditions) {
        this.externalconditions = externalconditions;
    }

    public ExternalConditions externalConditions() {
        return this.externalconditions;
    }
    
    public void setIsWater(boolean isWater) {
        this.isWater = isWater;
    }

    private void updateScene() {
        // Needs both the pattern and the conditions; with either missing the call does nothing,
        // and no setter retries it later.
        if (p3d == null || externalconditions == null) return;
        
        // All scene-graph changes happen on the JavaFX thread, and runLater keeps submission
        // order, so the camera and scene already exist when this runs.
        Platform.runLater(() -> {
            if (!Platform.isSupported(ConditionalFeature.SCENE3D)) {
                System.out.println("Sorry, 3D is not supported in JavaFX on this platform.");
                return;
            }

            // Needs to be cleared before rebuilding.
            root3D.getChildren().clear();

            // Now we can build the new 3D model.
            if (p3d != null) {
                // Elements are added in the pattern's order; renderElement3D never returns null,
                // because unknown types become empty groups.
                p3d.getElements().stream()
                        // Render all the elements.
                        .map(e3d -> renderElement3D(e3d, externalconditions))
                        // For each element add it to the in-scene root.
                        .forEach(e3d -> root3D.getChildren().addLast(e3d));
            }

            // In the case where the new model is so large the camera ends up
            // inside it, we need to push the camera out.
            if (root3D.getBoundsInLocal().getMinZ() < camera.getTranslateZ()+5) {
                // Example: camera at -40 and a model reaching minZ -60. The test -60 < -35 holds,
                // so the camera moves to -65.
                camera.setTranslateZ(root3D.getBoundsInLocal().getMinZ() - 5);
            }
        });
    }

    private void initScene() {
        // The flag is set on the calling thread before the task is queued, so repeated calls never
        // queue a second scene.
        if (hasInitSceneBeenCalled) return;
        hasInitSceneBeenCalled = true;

        // Stops the JavaFX runtime from exiting when its last window closes, so later rebuilds
        // still have a toolkit to run on.
        Platform.setImplicitExit(false);
        Platform.runLater(() -> {

            // Without 3D support the task stops before any scene is attached, and every later
            // rebuild stops at the same check.
            if (!Platform.isSupported(ConditionalFeature.SCENE3D)) {
                System.out.println("Sorry, 3D is not supported in JavaFX on this platform.");
                return;
            }

            try {
                // The starting position for the camera
                int cameraX = 0;
                int cameraY = 10;
                int cameraZ = -40;

                // Rotate it 180 degrees to look in the right direction.
                camera.getTransforms().add(new Rotate(180, Rotate.Z_AXIS));

                // A permanent rotation that you can change with mouse.
                Rotate userRotation = new Rotate();
                userRotation.setAxis(Rotate.Y_AXIS);
                // Transforms apply in list order: the flip, then the user's Y-axis turn, then the
                // fixed tilt. The drag handler changes only the angle of this middle rotation.
                camera.getTransforms().add(userRotation);

                // Finally, an up and down tilt.
                camera.getTransforms().add(new Rotate(-15, Rotate.X_AXIS));
                camera.setTranslateX(cameraX);
                camera.setTranslateY(cameraY);
                camera.setTranslateZ(cameraZ);
                camera.setScaleX(0.01);
                camera.setScaleY(0.01);
                camera.setScaleZ(0.01);

                // Two coloured point lights above and in front give the models shading, and the
                // white ambient light keeps faces they miss visible.
                PointLight light1 = new PointLight(javafx.scene.paint.Color.LIGHTGOLDENRODYELLOW);
                light1.getTransforms().add(new Translate(10, 100, -25));

                PointLight light2 = new PointLight(javafx.scene.paint.Color.LIGHTSALMON);
                light2.getTransforms().add(new Translate(-10, 50, -25));

                AmbientLight light3 = new AmbientLight(javafx.scene.paint.Color.WHITE);

                Group legendGroup = new Group();

                // Four 1-unit boxes stacked at Y 0 to 3 form a red-to-green colour bar, shifted to
                // X 10 beside the model.
                Box m1 = new Box(0.2, 1.0, 0.2);
                m1.setMaterial(new PhongMaterial(javafx.scene.paint.Color.RED));
                m1.setTranslateY(0);
                
                Box m2 = new Box(0.2, 1.0, 0.2);
                m2.setMaterial(new PhongMaterial(javafx.scene.paint.Color.ORANGE));
                m2.setTranslateY(1);
                
                Box m3 = new Box(0.2, 1.0, 0.2);
                m3.setMaterial(new PhongMaterial(javafx.scene.paint.Color.YELLOW));
                m3.setTranslateY(2);
                
                Box m4 = new Box(0.2, 1.0, 0.2);
                m4.setMaterial(new PhongMaterial(javafx.scene.paint.Color.GREEN));
                m4.setTranslateY(3);
                
                legendGroup.getChildren().addAll(m1, m2, m3, m4);
                legendGroup.setTranslateX(10);
                
                PhongMaterial groundmaterial = new PhongMaterial();
                     
                if (isWater) {
                    // A texture that fails to load throws inside this try and aborts the rest of
                    // construction, which leaves the panel without a scene.
                    groundmaterial.setDiffuseMap(new Image(new InstalledFile("/assets/textures/terrain/Water_hidpi.webp").toInputStream()));
                } else {
                    groundmaterial.setDiffuseMap(new Image(new InstalledFile("/assets/textures/terrain/Grass_hidpi.webp").toInputStream()));
                }

                // A 250 by 250 slab one unit thick, centred at Y -1, so it spans Y -1.5 to -0.5.
                Box ground = new Box(250, 1, 250);
                ground.setMaterial(groundmaterial);

                // Cull the inside of the ground so we don't see the underside.
                ground.setCullFace(CullFace.FRONT);
                ground.setTranslateY(-1);

                // Excluding the ground from both point lights leaves it lit only by the ambient
                // light, so its texture shows evenly.
                light1.getExclusionScope().add(ground);
                light2.getExclusionScope().add(ground);

                Group sceneGroup = new Group();
                // root3D is a child of this group, so rebuilds that swap its children change the
                // view without replacing the Scene.
                sceneGroup.getChildren().addAll(new Node[]{root3D, ground, legendGroup});
                sceneGroup.getChildren().addAll(new Node[]{light3, light1, light2});

                // Create the scene.
                Scene scene = new Scene(sceneGroup, 500, 300, true);
                // Set the background colour
                scene.setFill(javafx.scene.paint.Color.SKYBLUE);
                // Link to the camera.
                scene.setCamera(camera);

                // A press resets every tracked position to the press point, so the first drag step
                // measures from there and not from the end of an earlier drag.
                scene.setOnMousePressed((e) -> {
                    mouseStartPosX = e.getSceneX();
                    mouseStartPosY = e.getSceneY();
                    mousePosX = e.getSceneX();
                    mousePosY = e.getSceneY();
                    mouseOldX = e.getSceneX();
                    mouseOldY = e.getSceneY();
                });

                scene.setOnMouseDragged((e) -> {
                    mouseOldX = mousePosX;
                    mouseOldY = mousePosY;
                    mousePosX = e.getSceneX();
                    mousePosY = e.getSceneY();
                    mouseDeltaX = mousePosX - mouseOldX;
                    mouseDeltaY = mousePosY - mouseOldY;

                    // Half a degree per pixel: dragging 20 pixels to the right adds 10 degrees to
                    // the Y rotation.
                    userRotation.setAngle(userRotation.getAngle() + (mouseDeltaX / 2));
                });

                jfxPanel.setScene(scene);

                // Registered after setScene, on the window that now holds the scene. A wheel step
                // with deltaY 40 moves the camera 4 units along Z.
                jfxPanel.getScene().getWindow().addEventHandler(ScrollEvent.SCROLL, event -> {
                    camera.setTranslateZ(camera.getTranslateZ() + (event.getDeltaY() * 0.1));
                });

                // W and S move the camera half a unit along Z. Q and E turn it by 0.1 degrees
                // through its own rotate property, apart from the transform list.
                jfxPanel.getScene().getWindow().addEventHandler(KeyEvent.KEY_PRESSED, event -> {
                    switch (event.getCode()) {
                        case W:
                            camera.translateZProperty().set(camera.getTranslateZ() + 0.5);
                            break;
                        case S:
                            camera.translateZProperty().set(camera.getTranslateZ() - 0.5);
                            break;
                        case Q:
                            camera.setRotate(camera.getRotate() + 0.1);
                            break;
                        case E:
                            camera.setRotate(camera.getRotate() - 0.1);
                            break;
                        default:
                            break;
                    }
                });

            } catch (Exception ex) {
                // Any failure during construction is reported and leaves the panel without a
                // scene; hasInitSceneBeenCalled stays true, so construction is not retried.
                Exceptions.printStackTrace(ex);
            }

        });
    }
    
    /* Work out the model content */
    private Group renderElement3D(Element3D e, ExternalConditions externalconditions) {
        // Pattern matching picks the overload by runtime type; any other element yields an empty
        // group, so the caller can add the result without checks.
        return switch (e) {
            case Deployment d ->
                render(d, externalconditions);
            case Model m ->
                render(m, externalconditions);
            case Footprint f ->
                render(f, externalconditions);
            default ->
                new Group();
        };
    }

    private Group render(Deployment deployment, ExternalConditions externalconditions) {
        Group g = new Group();
        // Strength defaults to 1000 and path angle to 0 when the conditions map lacks them.
        float strength = externalconditions.properties_number.getOrDefault("strength", 1000F).floatValue();
        float pathAngle = externalconditions.properties_number.getOrDefault("pathAngle", 0F).floatValue();

        // Cap the strength at 250.
        strength = strength > 250F ? 250F : strength;
        // Default grid: with strength capped at 250, sqrt(62.5) truncates to 7, which gives 28
        // units across and 7 deep.
        long unitsAcross = (int) (Math.sqrt(strength / 4)) * 4;
        long unitsDeep = unitsAcross / 4L;

        if (deployment != null) {
            // A deployment supplies its own grid size for the capped strength, replacing the
            // defaults.
            unitsAcross = deployment.unitsAcross((long) strength);
            unitsDeep = deployment.unitsDeep((long) strength);
        }

        Element3D template = null;
        double metersPerUnit = 2;

        // px and pz centre the grid on the origin. With 28 across at 2 metres per unit, x 0 maps
        // to -28 and x 27 maps to 26.
        for (int x = 0; x < unitsAcross; x++) {
            // The x translation for the element.
            double px = (x - unitsAcross / 2L) * metersPerUnit;

            for (int z = 0; z < unitsDeep; z++) {
                // The z translation for the element.
                double pz = (z - unitsDeep / 2L) * metersPerUnit;

                if (template == null) {

                    // Each cell gets a thin silver post 2 units tall, raised by 1 so its base sits
                    // at Y 0.
                    Box e = new Box(0.2, 2.0, 0.2);
                    e.setMaterial(new PhongMaterial(javafx.scene.paint.Color.SILVER));
                    e.setCullFace(CullFace.FRONT);

                    e.setTranslateX(px);
                    e.setTranslateY(1);
                    e.setTranslateZ(pz);
                    // Add the element to the group.
                    g.getChildren().add(e);

                } else {
                    // Render the element to a group.
                    Group e = renderElement3D(template, externalconditions);

                    // Move the element to the correct location.
                    e.setTranslateX(px);
                    e.setTranslateY(0);
                    e.setTranslateZ(pz);
                    // Add the element to the group.
                    g.getChildren().add(e);
                }
            }
        }
        
        // Rotates the whole block by pathAngle degrees about the node's rotation axis, which
        // defaults to Z.
        g.setRotate(g.getRotate()+pathAngle);

        return g;
    }

    private Group render(Model m, ExternalConditions ec) {
        // Distance defaults to 0, so a model loads unless the conditions put it at 500 or more.
        float distance = ec.properties_number.getOrDefault("distance", 0f).floatValue();
        
        if (distance < 500f && m.gltfModelSource != null) {
            try {
                // Remove the leading slash if present
                String cacheRelativeModelSource = m.gltfModelSource.startsWith("/") ? m.gltfModelSource.substring(1) : m.gltfModelSource;

                // First try relative to readonly root
                File modelfile = new InstalledFile(m.gltfModelSource).toFile();
                
                // Bundled model paths are looked up in the installed tree first and then under
                // caches/ in the user path. If neither exists, the FileNotFoundException is caught
                // below and the placeholder is returned.
                if (m.gltfModelSource.startsWith("/assets/models/")
                        || m.gltfModelSource.startsWith("assets/models/")) {

                    // These lookups use the path without its leading slash, so both spellings of
                    // the prefix resolve to the same files.
                    File installedModelFile = new InstalledFile(cacheRelativeModelSource).toFile();
                    File cacheModelFile = new File(IOUtilities.getUserPath(), "caches/" + cacheRelativeModelSource);

                    if (installedModelFile.exists()) { // if exists in installed
                        modelfile = installedModelFile;
                    } else if (cacheModelFile.exists()) { // if exists in cache
                        modelfile = cacheModelFile;
                    } else {
                        throw new FileNotFoundException(m.gltfModelSource);
                    }
                } else if (m.gltfModelSource.startsWith(IOUtilities.getOSRoot())
                        || m.gltfModelSource.startsWith("file://")
                        || m.gltfModelSource.startsWith("~/")) {

                    modelfile = new Source(m.gltfModelSource).toFile();
                }

                // The importer's group is returned as is, with no placement or scaling applied
                // here.
                return new GLTFImporter().load(modelfile);
                
            } catch (Exception ex) {
                // Load failures of any kind fall through to the placeholder post and are not
                // rethrown.
                Exceptions.printStackTrace(ex);
            }
        }

        // Placeholder post when the model is too far away or could not be loaded.
        Box e = new Box(0.3, 2.0, 0.3);
        e.setMaterial(new PhongMaterial(javafx.scene.paint.Color.SILVER));
        e.setCullFace(CullFace.FRONT);

        return new Group(e);
    }

    private Group render(Footprint e3d, ExternalConditions externalconditions) {
        Group g = new Group();

        // With no points there is nothing to extrude, so an empty group comes back.
        if (e3d.points() == null || e3d.points().length == 0) {
            return g;
        }

        try {
            // Extrude the footprint polygon upwards by the given height.
            float height = externalconditions.properties_number.getOrDefault("height", 5F).floatValue();
            double[][] footprintPoints = e3d.points();
            int s = footprintPoints.length;
            // Height defaults to 5. The array holds two rings of s vertices, three floats each:
            // indices 0 to s-1 are the footprint at Y 0 and s to 2s-1 the same points at the given
            // height. Each footprint point is read as [x, z].
            float[] points = new float[s * 3 * 2];

            for (int i = 0; i < s; i++) {
                //calculate lower position
                points[(i * 3) + 0] = (float) footprintPoints[i][0];
                points[(i * 3) + 1] = 0;
                points[(i * 3) + 2] = (float) footprintPoints[i][1];

                //calculate upper position
                points[(i * 3) + 0 + (s * 3)] = (float) footprintPoints[i][0];
                points[(i * 3) + 1 + (s * 3)] = height;
                points[(i * 3) + 2 + (s * 3)] = (float) footprintPoints[i][1];
            }

            // A single texture coordinate is shared by every vertex, so each face uses tex index
            // 0.
            float[] texCoords = {0, 0};
            // Each edge gets two triangles, each stored as three point/texcoord index pairs, which
            // makes 12 ints per edge.
            int[] faces = new int[s * 2 * 6];

            for (int i = 0; i < s; i++) {
                // Edge i's quad is split into (i+1, i, i+s) and (i+1, i+s, i+1+s): lower next,
                // lower current, upper current, then lower next, upper current, upper next.
                faces[i * 6 * 2 + 0] = i + 1;
                faces[i * 6 * 2 + 1] = 0;
                faces[i * 6 * 2 + 2] = i + 0;
                faces[i * 6 * 2 + 3] = 0;
                faces[i * 6 * 2 + 4] = i + 0 + s;
                faces[i * 6 * 2 + 5] = 0;
                faces[i * 6 * 2 + 6] = i + 1;
                faces[i * 6 * 2 + 7] = 0;
                faces[i * 6 * 2 + 8] = i + 0 + s;
                faces[i * 6 * 2 + 9] = 0;
                faces[i * 6 * 2 + 10] = i + 1 + s;
                faces[i * 6 * 2 + 11] = 0;

                //deal with wrap around for last element
                if (i == s - 1) {
                    // For s = 4 the last edge would use index 4, which is in the upper ring, and
                    // 8, which is past the end. The rewrite gives (0, 3, 7) and (0, 7, 4), closing
                    // the ring back to the first vertex.
                    faces[i * 6 * 2 + 0] = 0;
                    faces[i * 6 * 2 + 6] = 0;
                    faces[i * 6 * 2 + 10] = s;
                }
            }

            TriangleMesh mesh = new TriangleMesh();
            mesh.getPoints().addAll(points, 0, points.length);
            mesh.getTexCoords().addAll(texCoords);
            mesh.getFaces().addAll(faces, 0, faces.length);

            MeshView meshView = new MeshView(mesh);
            meshView.setDrawMode(DrawMode.FILL);
            meshView.setMaterial(new PhongMaterial(javafx.scene.paint.Color.WHITE));
            // Only side walls are built, with no top or bottom cap, and culling is off so the
            // walls show from both inside and outside.
            meshView.setCullFace(CullFace.NONE);
            
            g.getChildren().add(meshView);

        } catch (Exception e) {
         
            e.printStackTrace();
            // On any failure a plain 20 by 10 by 20 box stands in for the footprint.
            Box box = new Box(20, 10, 20);
            box.setMaterial(new PhongMaterial(javafx.scene.paint.Color.WHITE));
            box.setCullFace(CullFace.NONE);
            g.getChildren().add(box);
        }

        return g;
    }

}
