/*
 * Builds JavaFX scene pieces from domain objects: billboard icons chosen by an icon strategy and
 * converted through a per-image cache, Phong materials from domain colors and materials,
 * placeholder boxes sized by a type suffix, and wireframe outlines paired with a near-invisible
 * filled copy. It also computes a latitude-based web Mercator scale factor. A second group walks a
 * node tree and sets the LeftArm and RightArm joints of GLTF meshes to a fixed X rotation,
 * counting findings in a per-call result object that decides the final log message. Private
 * quaternion helpers (normalize, invert, multiply, to matrix) turn two rest rotations into a
 * column-major offset matrix. The only shared state is the icon cache and the logger.
 */
package org.cymetix.manager.display.render3d;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Rotate;

import org.fxyz3d.shapes.polygon.PolygonMeshView;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Color;
import org.cymetix.api.data.Condition;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.io.file.GLTFJoint;
import org.cymetix.kernal.io.file.GLTFMesh;
import org.cymetix.manager.display.render3d.lib.SkeletonHelper;

/**
 * A collection of generic and uncategorized but useful 3D JavaFX renderer utilities.
 */
public class Renderer3DUtilities {

    private static final Logger log = Logger.getLogger("Renderer3DUtilities");
    private static final double DEFAULT_ICON_ALTITUDE = 20;
    private static final double DEFAULT_ICON_SIZE = 15;
    /**
     * Lower bound on |cos(latitude)| in webMercatorScale; below it the scale falls back to 1
     * instead of dividing by a value near zero at the poles.
     */
    private static final double MIN_WEB_MERCATOR_SCALE_COSINE = 0.000001d;
    /**
     * JavaFX Rotate angles are in degrees, so this is a 75 degree turn about X.
     */
    private static final double GLTF_ARM_REST_POSE_X_ROTATION = 75;
    private static final Set<String> GLTF_ARM_REST_POSE_JOINTS = Set.of("LeftArm","RightArm");

    /**
     * BufferedImage does not override equals, so lookups match by instance; being weak-keyed, an
     * entry can be dropped once its image is otherwise unreachable.
     */
    private static final Map<BufferedImage, Image> ICON_CACHE = new WeakHashMap<>();

    static {
        // Lets the info-level trace messages of the arm rest pose code pass this logger's own
        // level check.
        log.setLevel(Level.INFO);
    }

    /**
     * Chooses a BufferedImage by strategy and hands it to the image overload; a null object, null
     * type, NONE strategy or missing icon all give an empty Optional.
     */
    public static Optional<Group> createIcon3D(RRObject object, Renderer3D.IconStrategy iconStrategy) {
        if (object == null || object.type() == null || iconStrategy == Renderer3D.IconStrategy.NONE) return Optional.empty();

        // A switch expression over an enum must cover every constant, so NONE keeps a case even
        // though it has already returned above.
        BufferedImage icon = switch (iconStrategy) {
            case NORMAL -> object.type().icon();
            case SUBTYPE -> (object.subtype() == null || object.subtype().icon() == null 
                                    ? object.type().icon() //If there isn't a subtype or it lacks an icon, return the icon of the type.
                                    : object.subtype().icon());
            // Picks the icon from the object's state as of the current date.
            case DYNACOLOR -> (ObjectIcon3DAdapter.iconFor(object, CalendarDate.NOW));
            case NONE -> null;
        };


        if (icon == null) return Optional.empty();
        return createIcon3D(object, icon);

    }

    /**
     * With preserveRatio the image fits within a 15 by 15 box; the view is shifted left by 7.5 and
     * up by 15 so its bottom center sits at the group origin, then the group is raised 20 more,
     * putting the icon at y -35 to -20 (negative Y is up in JavaFX).
     */
    public static Optional<Group> createIcon3D(RRObject object, BufferedImage icon) {
        if (object == null || icon == null) return Optional.empty();

        ImageView iconView = new ImageView(toFxImage(icon));

        //Smooth and center the image.
        iconView.setSmooth(true);
        iconView.setPreserveRatio(true);
        iconView.setTranslateX(-DEFAULT_ICON_SIZE * 0.5d);
        iconView.setTranslateY(-DEFAULT_ICON_SIZE);
        iconView.setFitWidth(DEFAULT_ICON_SIZE);
        iconView.setFitHeight(DEFAULT_ICON_SIZE);

        Group iconGroup = new Group(iconView);
        iconGroup.setTranslateY(-DEFAULT_ICON_ALTITUDE);
        // Keeps the source object on the group so a picked icon can be traced back to it.
        iconGroup.setUserData(object);

        return Optional.of(iconGroup);

    }

    /**
     * Same as the opacity overload with full opacity.
     */
    public static PhongMaterial convertColor(Color color) {
        return new RRJFXMaterial(toFxColor(color, 1.0d));
    }

    public static PhongMaterial convertColor(Color color, float opacity) {
        return new RRJFXMaterial(toFxColor(color, opacity));
    }

    /**
     * A null material gets a magenta #BB00BB placeholder so missing data stands out.
     */
    public static PhongMaterial convertMaterial(Material rrMaterial, Condition condition) {
        
        PhongMaterial material = (rrMaterial != null ?
            new RRJFXMaterial(rrMaterial) :
            new RRJFXMaterial(javafx.scene.paint.Color.web("#BB00BB"))
        );

        //Show Buried objects as partially transparent.
        if (condition == Condition.BURIED && material.getDiffuseColor() != null) {
            // Only alpha changes: a red diffuse color stays red but is drawn at half opacity,
            // replacing any alpha it had.
            material.setDiffuseColor(withOpacity(material.getDiffuseColor(), 0.5d));
        }

        return material;

    }

    /**
     * The id is the model's gltfModelSource; it falls back to the placeholder text both when the
     * model is null and when its source is null, since Optional.map turns a null result into
     * empty.
     */
    public static Node createFallbackModelMesh(
        Model model,
        ExternalConditions externalConditions
    )
    {
        Node mesh = createLOD0Model(
            externalConditions
        );
    
        mesh.setId(
            Optional.ofNullable(
                model
            )
            .map(
                m -> m.gltfModelSource
            )
            .orElse(
                "missing-model-placeholder"
            )
        );
    
        return mesh;
    }

    /**
     * Sizes come from the suffix of the condition type; a null condition or null type becomes an
     * empty string and keeps the default grey 0.5 by 0.5 by 2 box.
     */
    public static Box createLOD0Model(
        ExternalConditions externalConditions
    )
    {
        double width = 0.5d;
        double height = 0.5d;
        double depth = 2.0d;

        String color = "#888888";

        String type = Optional.ofNullable(
            externalConditions
        )
        .map(
            c -> c.type
        )
        .orElse(
            ""
        );

        if (type.endsWith("Artillery")) {
            width = 1.8d;
            height = 1.0d;
            depth = 3.0d;

            color = "#000000";
        }
        else if (type.endsWith("Ship")) {
            width = 6.0d;
            height = 1.2d;
            depth = 18.0d;

            color = "#A52A2A";
        }
        else if (
            type.endsWith("Person") ||
            type.endsWith("Infantry") ||
            type.endsWith("Cavalry") ||
            type.endsWith("Archer")
        )
        {
            width = 0.8d;
            height = 1.8d;
            depth = 0.8d;
        }
        else if (
            type.endsWith("Tent") ||
            type.endsWith("TentGroup")
        )
        {
            width = 6.0d;
            height = 3.0d;
            depth = 6.0d;
            
            color = "#D2B48C";
        }

        Box mesh = new Box(
            width,
            height,
            depth
        );

        // Box is centered on its origin, so lifting it by half its height puts its base at y = 0;
        // a Ship of height 1.2 moves up by 0.6.
        mesh.setTranslateY(
            -height
            *0.5d
        );

        mesh.setMaterial(
            new RRJFXMaterial(
                javafx.scene.paint.Color.web(
                    color
                )
            )
        );

        return mesh;
    }

    public static void clipToWaterLine(Node scene) {

    }

    /**
     * Nudge human GLTF models into a first-pass rest pose.
     *
     * <p>The arm joints are selected by the joint names provided by the loaded GLTF
     * model. Every skinned mesh with an adjusted joint is updated afterwards.
     *
     * @param object3D loaded GLTF render node
     */
    public static void adjustGltfArmRestPose(Node object3D) {
        // Logged before the null check; describeNode prints null for a null node.
        log.info(() -> "GLTF arm rest pose adjustment requested for " + describeNode(object3D) + ".");

        if (object3D == null) {
            log.warning("GLTF arm rest pose adjustment skipped because object3D is null.");
            return;
        }

        // A fresh result per call, so counts never carry over between adjustments.
        GltfArmRestPoseAdjustmentResult result = new GltfArmRestPoseAdjustmentResult();
        adjustGltfArmRestPoseRecursive(object3D, result);
        logGltfArmRestPoseAdjustmentResult(result);

    }

    /**
     * Depth first: the node itself is checked for a GLTF mesh, then every child of any Parent, so
     * meshes nested at any depth are reached.
     */
    private static void adjustGltfArmRestPoseRecursive(
        Node object3D,
        GltfArmRestPoseAdjustmentResult result
    )
    {
        if (
            object3D instanceof PolygonMeshView meshView &&
            meshView.getMesh() instanceof GLTFMesh mesh
        )
        {
            adjustGltfArmRestPose(
                mesh,
                result
            );
        }

        if (object3D instanceof Parent parent) {
            parent.getChildrenUnmodifiable().forEach(
                child -> adjustGltfArmRestPoseRecursive(
                    child,
                    result
                )
            );
        }
    }

    /**
     * Every GLTFMesh visited counts as a skinned mesh, whether or not it holds a target joint.
     */
    private static void adjustGltfArmRestPose(
        GLTFMesh mesh,
        GltfArmRestPoseAdjustmentResult result
    )
    {
        result.skinnedMeshCount++;

        boolean changed = false;

        for (GLTFJoint joint : mesh.getJoints()) {
            // Matching is on the exact, case-sensitive joint id.
            if (!GLTF_ARM_REST_POSE_JOINTS.contains(joint.getId())) continue;

            // Old angles are captured only for the log line below.
            double previousX = joint.rx.getAngle();
            double previousY = joint.ry.getAngle();
            double previousZ = joint.rz.getAngle();

            // Axes are reset so rx, ry and rz turn about X, Y and Z; the angles are absolute, so
            // running this again gives the same pose.
            joint.rx.setAxis(Rotate.X_AXIS);
            joint.ry.setAxis(Rotate.Y_AXIS);
            joint.rz.setAxis(Rotate.Z_AXIS);
            joint.rx.setAngle(GLTF_ARM_REST_POSE_X_ROTATION);
            joint.ry.setAngle(0.0d);
            joint.rz.setAngle(0.0d);
            // The name set drops duplicates while the counter does not: two meshes each holding
            // LeftArm give a count of 2 but one name.
            result.foundJointNames.add(joint.getId());
            result.adjustedJointCount++;
            changed = true;

            log.info(
                () -> "GLTF arm rest pose found "
                    + joint.getId()
                    + " and set rotation from x="
                    + previousX
                    + ", y="
                    + previousY
                    + ", z="
                    + previousZ
                    + " to x="
                    + GLTF_ARM_REST_POSE_X_ROTATION
                    + ", y=0.0, z=0.0."
            );
        }

        // The mesh is updated once, after all its joints are set, and only if at least one
        // changed.
        if (changed) {
            try {
                mesh.update();
                result.updatedMeshCount++;
                log.info("GLTF arm rest pose mesh.update() completed after adjusting target arm joint(s).");
            }
            catch (RuntimeException ex) {
                log.log(
                    Level.WARNING,
                    "GLTF arm rest pose could not update the skinned mesh after adjusting target arm joint(s).",
                    ex
                );
                // Rethrowing stops the traversal, so later meshes are left untouched and no
                // summary is logged.
                throw ex;
            }
        }
        else {
            log.warning(
                () -> "GLTF arm rest pose found a GLTFMesh with "
                    + mesh.getJoints().size()
                    + " joint(s), but none of the target arm joints "
                    + GLTF_ARM_REST_POSE_JOINTS
                    + ". Available joints include "
                    + sampleGltfJointNames(mesh)
                    + "."
            );
        }
    }

    /**
     * Checks run from worst to best: no meshes, meshes but no target joints, only one of the two
     * arms found, then full success.
     */
    private static void logGltfArmRestPoseAdjustmentResult(GltfArmRestPoseAdjustmentResult result) {
        if (result.skinnedMeshCount == 0) {
            log.warning("GLTF arm rest pose adjustment did not find any GLTF skinned meshes, so no adjustment was made.");
            return;
        }

        if (result.adjustedJointCount == 0) {
            log.warning(
                () -> "GLTF arm rest pose adjustment found "
                    + result.skinnedMeshCount
                    + " GLTF skinned mesh(es), but did not find LeftArm or RightArm and made no adjustment."
            );
            return;
        }

        // For example, a model holding only LeftArm ends here with a warning listing that one
        // name.
        if (!result.foundJointNames.containsAll(GLTF_ARM_REST_POSE_JOINTS)) {
            log.warning(
                () -> "GLTF arm rest pose adjustment updated "
                    + result.updatedMeshCount
                    + " GLTF skinned mesh(es), but only found "
                    + result.foundJointNames
                    + " out of expected joints "
                    + GLTF_ARM_REST_POSE_JOINTS
                    + "."
            );
            return;
        }

        log.info(
            () -> "GLTF arm rest pose adjustment updated "
                + result.updatedMeshCount
                + " GLTF skinned mesh(es) and adjusted "
                + result.adjustedJointCount
                + " target arm joint instance(s)."
        );
    }

    /**
     * Lists at most the first 30 joint ids, showing null ids as unnamed, to keep the warning
     * short.
     */
    private static String sampleGltfJointNames(GLTFMesh mesh) {
        return mesh.getJoints()
            .stream()
            .map(
                joint -> joint.getId() == null
                    ? "<unnamed>"
                    : joint.getId()
            )
            .limit(30L)
            .toList()
            .toString();
    }

    /**
     * Class simple name, plus the id in brackets when it is not blank.
     */
    private static String describeNode(Node node) {
        if (node == null) return "null";

        String id = node.getId();

        return id == null || id.isBlank()
            ? node.getClass().getSimpleName()
            : node.getClass().getSimpleName() + "[" + id + "]";
    }

    /**
     * Tallies for one adjustment call, read only by the summary logger.
     */
    private static class GltfArmRestPoseAdjustmentResult {
        int skinnedMeshCount = 0;
        int adjustedJointCount = 0;
        int updatedMeshCount = 0;
        Set<String> foundJointNames = new HashSet<>();
    }

    /**
     * Computes a local rotation offset matrix from a source rest rotation to a target rest rotation.
     *
     * <p>The result is a rotation-only, translation-free 4x4 matrix.
     *
     * @param sourceRestRotation source rest rotation
     * @param targetRestRotation target rest rotation
     * @return column-major 4x4 rotation matrix
     */
    public static double[] localRotationOffsetMatrix(
        SkeletonHelper.QuaternionData sourceRestRotation,
        SkeletonHelper.QuaternionData targetRestRotation
    )
    {
        // The offset is inverse(source) times target on unit quaternions; a null input acts as
        // identity, so an identity source yields the target's own rotation.
        double[] offset = multiply(
            inverted(
                normalized(
                    sourceRestRotation
                )
            ),
            normalized(
                targetRestRotation
            )
        );

        // Normalized again to remove rounding drift before building the matrix.
        return rotationMatrix(
            normalized(
                offset
            )
        );
    }

    /**
     * Both views share the one geometry: a light line drawing plus a filled copy of the same
     * triangles.
     */
    public static Group convertToOutline(TriangleMesh geometry, Condition condition) {

        MeshView outline = new MeshView(geometry);
        outline.setDrawMode(DrawMode.LINE);
        outline.setCullFace(CullFace.NONE);
        outline.setMaterial(new RRJFXMaterial(
            javafx.scene.paint.Color.color(1.0d, 1.0d, 1.0d, 0.4d)
        ));

        // Node opacity 0.4 multiplies with the material's 0.4 alpha, so lines show at about 0.16.
        outline.setOpacity(0.4d); // Subtle light grey.
        outline.setViewOrder(-2);

        MeshView depthMesh = new MeshView(geometry); // A nearly invisible filled copy of the geometry.
        depthMesh.setDrawMode(DrawMode.FILL);
        depthMesh.setCullFace(CullFace.NONE);
        depthMesh.setMaterial(new RRJFXMaterial(
            javafx.scene.paint.Color.color(0, 0, 0, 0)
        ));

        // When buried the filled copy is fully transparent; otherwise its 0.001 opacity keeps it
        // drawn while almost unseen.
        depthMesh.setOpacity(condition == Condition.BURIED ? 0 : 0.001d);
        // The lower view order places the filled copy in front of the outline within the group.
        depthMesh.setViewOrder(-3);

        return new Group(depthMesh, outline);
    }

    private static Image toFxImage(BufferedImage icon) {
        // WeakHashMap is not thread-safe, so access is locked; the same image instance reuses its
        // converted FX image.
        synchronized (ICON_CACHE) {
            return ICON_CACHE.computeIfAbsent(icon, key -> SwingFXUtils.toFXImage(key, null));
        }
    }

    private static javafx.scene.paint.Color toFxColor(Color color, double opacity) {
        // The null fallback, 0.733 per channel, is the same magenta as the placeholder material.
        if (color == null) return javafx.scene.paint.Color.color(0.733d, 0.0d, 0.733d, opacity);

        return javafx.scene.paint.Color.web(color.toHex(), opacity);
    }

    /**
     * Keeps RGB and replaces alpha with the given value.
     */
    private static javafx.scene.paint.Color withOpacity(javafx.scene.paint.Color color, double opacity) {
        return new javafx.scene.paint.Color(
            color.getRed(),
            color.getGreen(),
            color.getBlue(),
            opacity
        );
    }


    /**
     * Returns 1 / |cos(latitude)| with latitude read in radians from the numeric properties; at 60
     * degrees (pi/3) cos is 0.5, giving 2. A missing key, NaN, infinity or near-pole latitude
     * gives 1.
     */
    public static float webMercatorScale(
        ExternalConditions externalconditions
    )
    {
        if (
            externalconditions == null ||
            !externalconditions.properties_number.containsKey(
                Renderer3D.PROPERTY_LATITUDE
            )
        )
        {
            return 1;
        }

        double latitudeRadians = externalconditions.properties_number.get(
            Renderer3D.PROPERTY_LATITUDE
        )
        .floatValue();

        if (
            Double.isNaN(
                latitudeRadians
            ) ||
            Double.isInfinite(
                latitudeRadians
            )
        )
        {
            return 1;
        }

        double cosine = Math.cos(
            latitudeRadians
        );

        if (
            Math.abs(
                cosine
            ) < MIN_WEB_MERCATOR_SCALE_COSINE
        )
        {
            return 1;
        }

        return (float) (
            1d / Math.abs(
                cosine
            )
        );
    }

    

    /**
     * Recursively checks if a JavaFX node or its descendants contain a GLTFMesh with rigging.
     */
    public static boolean hasRigging(Node n) {
        // Only Group children are searched; other Parent types are treated as leaves here.
        if (n instanceof PolygonMeshView pmv && pmv.getMesh() instanceof GLTFMesh gm && gm.hasRigging()) {
            return true;
        }
        if (n instanceof Group g) {
            for (Node c : g.getChildren()) {
                if (hasRigging(c)) return true;
            }
        }
        return false;
    }
    
    /**
     * Quaternions are arrays ordered x, y, z, w; null becomes the identity rotation.
     */
    private static double[] normalized(
        SkeletonHelper.QuaternionData quaternion
    )
    {
        if (quaternion == null) {
            return new double[] {0d, 0d, 0d, 1d};
        }

        return normalized(
            new double[] {
                quaternion.x,
                quaternion.y,
                quaternion.z,
                quaternion.w
            }
        );
    }

    /**
     * A zero-length quaternion gives identity instead of dividing by zero.
     */
    private static double[] normalized(
        double[] quaternion
    )
    {
        double length = Math.sqrt(
            quaternion[0]*quaternion[0] +
            quaternion[1]*quaternion[1] +
            quaternion[2]*quaternion[2] +
            quaternion[3]*quaternion[3]
        );

        if (length == 0d) {
            return new double[] {0d, 0d, 0d, 1d};
        }

        return new double[] {
            quaternion[0] / length,
            quaternion[1] / length,
            quaternion[2] / length,
            quaternion[3] / length
        };
    }

    /**
     * Conjugate divided by squared length; for a unit quaternion this is just the conjugate.
     */
    private static double[] inverted(
        double[] quaternion
    )
    {
        double lengthSquared =
            quaternion[0]*quaternion[0] +
            quaternion[1]*quaternion[1] +
            quaternion[2]*quaternion[2] +
            quaternion[3]*quaternion[3];

        if (lengthSquared == 0d) {
            return new double[] {0d, 0d, 0d, 1d};
        }

        return new double[] {
            -quaternion[0] / lengthSquared,
            -quaternion[1] / lengthSquared,
            -quaternion[2] / lengthSquared,
             quaternion[3] / lengthSquared
        };
    }

    /**
     * Hamilton product a times b with w stored last.
     */
    private static double[] multiply(
        double[] a,
        double[] b
    )
    {
        return new double[] {
            a[0]*b[3] + a[3]*b[0] + a[1]*b[2] - a[2]*b[1],
            a[1]*b[3] + a[3]*b[1] + a[2]*b[0] - a[0]*b[2],
            a[2]*b[3] + a[3]*b[2] + a[0]*b[1] - a[1]*b[0],
            a[3]*b[3] - a[0]*b[0] - a[1]*b[1] - a[2]*b[2]
        };
    }

    /**
     * Standard quaternion to rotation matrix in column-major order: each group of four values is
     * one column, and identity (0, 0, 0, 1) gives the identity matrix.
     */
    private static double[] rotationMatrix(
        double[] quaternion
    )
    {
        double x = quaternion[0];
        double y = quaternion[1];
        double z = quaternion[2];
        double w = quaternion[3];

        double x2 = x + x;
        double y2 = y + y;
        double z2 = z + z;

        double xx = x * x2;
        double xy = x * y2;
        double xz = x * z2;
        double yy = y * y2;
        double yz = y * z2;
        double zz = z * z2;
        double wx = w * x2;
        double wy = w * y2;
        double wz = w * z2;

        return new double[] {
            1d - (yy + zz),
            xy + wz,
            xz - wy,
            0d,

            xy - wz,
            1d - (xx + zz),
            yz + wx,
            0d,

            xz + wy,
            yz - wx,
            1d - (xx + yy),
            0d,

            0d,
            0d,
            0d,
            1d
        };
    }

}
