/*
 * Builds an indexed skeleton from a list of glTF joints. Each bone records its list position, its
 * parent's position and a normalized rest pose copied from the joint's original values. When
 * inverse bind transforms are supplied, each bone also gets a bind matrix made by inverting them.
 * Bones keep their joint, so the current-pose getters read live joint transforms. snapshotRestPose
 * instead yields joint-free bones whose current pose falls back to the rest pose, and a name map
 * built after the list serves lookups by name.
 */
package org.cymetix.manager.display.render3d.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point3D;
import javafx.scene.transform.Affine;

import org.cymetix.kernal.io.file.GLTFJoint;
import org.cymetix.kernal.io.file.GLTFMesh;

/**
 * Extracted skeleton data: bone hierarchy, rest pose and bind matrices.
 */
public class SkeletonHelper {

    /**
     * One bone in a skeleton hierarchy.
     */
    public static class Bone {
        private final String name;
        private final int parentIndex;
        private final SkeletonUtils.Vec3 restTranslation;
        private final QuaternionData restRotation;
        private final SkeletonUtils.Vec3 restScale;
        private final SkeletonUtils.Mat4 bindMatrix;
        private final GLTFJoint joint;

        public Bone(String name, int parentIndex, SkeletonUtils.Vec3 restTranslation,
                    QuaternionData restRotation, SkeletonUtils.Vec3 restScale) {
            // Bones made through the public constructors carry no joint, so their current-pose
            // getters return the rest values.
            this(name, parentIndex, restTranslation, restRotation, restScale, null, null);
        }

        public Bone(String name, int parentIndex, SkeletonUtils.Vec3 restTranslation,
                    QuaternionData restRotation, SkeletonUtils.Vec3 restScale,
                    SkeletonUtils.Mat4 bindMatrix) {
            this(name, parentIndex, restTranslation, restRotation, restScale, bindMatrix, null);
        }

        private Bone(String name, int parentIndex, SkeletonUtils.Vec3 restTranslation,
                     QuaternionData restRotation, SkeletonUtils.Vec3 restScale,
                     SkeletonUtils.Mat4 bindMatrix, GLTFJoint joint) {
            this.name = name;
            this.parentIndex = parentIndex;
            this.restTranslation = restTranslation;
            // Rotation is stored normalized; an all-zero quaternion becomes the identity rotation.
            this.restRotation = restRotation.normalized();
            this.restScale = restScale;
            this.bindMatrix = bindMatrix;
            this.joint = joint;
        }

        public String getName() {
            return name;
        }

        public int getParentIndex() {
            return parentIndex;
        }

        public SkeletonUtils.Vec3 getRestTranslation() {
            return restTranslation;
        }

        public QuaternionData getRestRotation() {
            return restRotation;
        }

        public SkeletonUtils.Vec3 getRestScale() {
            return restScale;
        }

        public GLTFJoint getJoint() {
            return joint;
        }

        /**
         * Bind matrix for this bone (the inverse of its inverse bind
         * transform), when available.
         *
         * @return bind matrix, or {@code null} when unavailable.
         */
        public SkeletonUtils.Mat4 getBindMatrix() {
            return bindMatrix;
        }
        
        /**
         * Builds a new vector from the joint's t on every call, so it follows later changes to
         * that transform; without a joint it returns the rest translation object itself.
         */
        public SkeletonUtils.Vec3 getCurrentTranslation() {
            return joint == null
                    ? restTranslation
                    : new SkeletonUtils.Vec3(
                    joint.t.getX(), joint.t.getY(), joint.t.getZ());
        }

        /**
         * Uses only the joint's rx axis and angle, converting the angle from degrees with
         * Math.toRadians; e.g. axis (0, 1, 0) at 90 gives about (0, 0.7071, 0, 0.7071).
         */
        public QuaternionData getCurrentRotation() {
            if (joint == null) {
                return restRotation;
            }
            return QuaternionData.fromAxisAngle(
                    joint.rx.getAxis(),
                    Math.toRadians(joint.rx.getAngle()));
        }

        public SkeletonUtils.Vec3 getCurrentScale() {
            return joint == null
                    ? restScale
                    : new SkeletonUtils.Vec3(
                    joint.s.getX(), joint.s.getY(), joint.s.getZ());
        }
    }

    /**
     * Quaternion used by CPU animation sampling, with conversion from
     * JavaFX axis+angle rotations.
     */
    public static class QuaternionData {
        public final double x;
        public final double y;
        public final double z;
        public final double w;

        public QuaternionData(double x, double y, double z, double w) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.w = w;
        }

        public QuaternionData normalized() {
            // Divides each component by the 4D length, e.g. (0, 0, 0, 2) has length 2 and becomes
            // (0, 0, 0, 1).
            double length = Math.sqrt(x * x + y * y + z * z + w * w);
            // A zero-length input would divide by zero, so the identity is returned instead.
            if (length == 0.0) {
                return new QuaternionData(0.0, 0.0, 0.0, 1.0);
            }
            return new QuaternionData(x / length, y / length, z / length, w / length);
        }

        public static QuaternionData fromAxisAngle(Point3D axis, double angle) {
            if (axis == null) {
                return new QuaternionData(0.0, 0.0, 0.0, 1.0);
            }
            // The angle is in radians here; the result is the axis times the sine of half the
            // angle, with the cosine of half the angle as w, then normalized, so an axis that is
            // not unit length still yields a unit quaternion.
            double halfAngle = angle * 0.5;
            double s = Math.sin(halfAngle);
            return new QuaternionData(
                    axis.getX() * s,
                    axis.getY() * s,
                    axis.getZ() * s,
                    Math.cos(halfAngle)).normalized();
        }
    }

    private final List<Bone> bones;
    private final Map<String, Bone> bonesByName = new HashMap<>();

    public SkeletonHelper(List<GLTFJoint> joints) {
        this(joints, null);
    }

    private SkeletonHelper(List<GLTFJoint> joints, Affine[] inverseBindTransforms) {
        // Maps each joint to its list position, which becomes its bone index; it is filled before
        // the loop below so that parents appearing later in the list can still be resolved.
        Map<GLTFJoint, Integer> jointIndexes = new HashMap<>();
        List<Bone> helperBones = new ArrayList<>(joints.size());
        
        for (int i = 0; i < joints.size(); i++) {
            jointIndexes.put(joints.get(i), i);
        }
        
        for (GLTFJoint joint : joints) {
            int jointIndex = jointIndexes.get(joint);
            // A parent that is not a GLTFJoint or is absent from the list makes the bone a root
            // with index -1.
            int parentIndex = joint.getParent() instanceof GLTFJoint parentJoint
                    && jointIndexes.containsKey(parentJoint)
                    ? jointIndexes.get(parentJoint) : -1;
            // A bind matrix is produced only when transforms were supplied and one exists at this
            // joint's index; the constructor taking only a joint list always passes null here.
            SkeletonUtils.Mat4 bindMatrix = inverseBindTransforms != null
                    && jointIndex < inverseBindTransforms.length
                    ? toMatrix(inverseBindTransforms[jointIndex]).invert()
                    : null;
            // Rest translation and rotation come from the joint's original fields, but rest scale
            // is read from the joint's s at construction time.
            helperBones.add(new Bone(
                    joint.getId(),
                    parentIndex,
                    new SkeletonUtils.Vec3(
                            joint.originalTranslationX,
                            joint.originalTranslationY,
                            joint.originalTranslationZ),
                    new QuaternionData(
                            joint.originalRotationX,
                            joint.originalRotationY,
                            joint.originalRotationZ,
                            joint.originalRotationW),
                    new SkeletonUtils.Vec3(
                            joint.s.getX(), joint.s.getY(), joint.s.getZ()),
                    bindMatrix,
                    joint));
        }
        
        // List.copyOf gives an unmodifiable list and rejects null elements.
        this.bones = List.copyOf(helperBones);
        indexBones();
    }

    /**
     * Creates a helper directly from mesh metadata, including inverse bind
     * transforms.
     */
    public SkeletonHelper(GLTFMesh mesh) {
        this(mesh.getJoints(), mesh.getInverseBindTransforms());
    }

    /**
     * Creates a helper from an already-built list of bones.
     *
     * @param bones skeleton bone definitions.
     * @param copy  whether to defensively copy the bone list.
     */
    public SkeletonHelper(List<Bone> bones, boolean copy) {
        // Without a copy the caller's list is kept, and bones added to it later are missing from
        // the name map, which is filled only once below.
        this.bones = copy ? List.copyOf(bones) : bones;
        indexBones();
    }

    public List<Bone> getBones() {
        return bones;
    }

    public Bone getBoneByName(String name) {
        return bonesByName.get(name);
    }

    /**
     * Copies each bone's rest pose and bind matrix into a separate skeleton
     * that holds no joint references.
     *
     * @return detached snapshot of the rest pose.
     */
    public SkeletonHelper snapshotRestPose() {
        // Reuses each bone's rest translation, rotation and scale objects but copies the bind
        // matrix, and passes no joint, so the snapshot does not follow later joint changes.
        List<Bone> snapshot = new ArrayList<>(bones.size());
        for (Bone bone : bones) {
            snapshot.add(new Bone(
                    bone.name,
                    bone.parentIndex,
                    bone.restTranslation,
                    bone.restRotation,
                    bone.restScale,
                    bone.bindMatrix == null ? null : bone.bindMatrix.copy()));
        }
        return new SkeletonHelper(snapshot, true);
    }

    private void indexBones() {
        for (Bone bone : bones) {
            if (bone.getName() != null) {
                // putIfAbsent keeps the first bone with a given name; unnamed bones are skipped
                // and can only be reached through getBones.
                bonesByName.putIfAbsent(bone.getName(), bone);
            }
        }
    }

    private static SkeletonUtils.Mat4 toMatrix(Affine affine) {
        // Lays the affine out column by column, with the translation in the last column.
        return new SkeletonUtils.Mat4(new double[]{
                affine.getMxx(), affine.getMyx(), affine.getMzx(), 0,
                affine.getMxy(), affine.getMyy(), affine.getMzy(), 0,
                affine.getMxz(), affine.getMyz(), affine.getMzz(), 0,
                affine.getTx(), affine.getTy(), affine.getTz(), 1
        });
    }
}
