/*
 * Provides the skeleton math used to move one skeleton with another skeleton's animation.
 * addRestPoseOffsets may be called first to fill options.offsets, and retargetClip then reads
 * those offsets. Both build a RestPose for each skeleton, which gives per-bone model-space
 * orientations, positions and the frames that local rotations are given in. retargetClip merges
 * the key times of the source tracks and samples every source rotation track at each time. It
 * chains the source pose to model space and writes one local rotation key per mapped target bone,
 * then adds the hip track from hipTrack. The quaternion helpers at the end do all rotations in (x,
 * y, z, w) form.
 */
package org.cymetix.manager.display.render3d.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import de.javagl.jgltf.model.AnimationModel;

import org.cymetix.manager.display.render3d.lib.SkeletonHelper.Bone;
import org.cymetix.manager.display.render3d.lib.SkeletonHelper.QuaternionData;

/**
 * Vector and matrix types for skeletons, and retargeting of animation clips from one skeleton to
 * another.
 * <p>
 * A clip is retargeted through the rest poses of both skeletons: for every key time, each source
 * bone's change from its rest orientation, taken in model space, is applied to the mapped target
 * bone's rest orientation, and the result is turned back into a rotation local to the target
 * bone's parent. The hip bone also gets a translation track: its movement from the first frame (or
 * from its rest position) in the source, scaled by {@link RetargetOptions#scale}.
 */
public final class SkeletonUtils {

    /**
     * Returned when a track's value array is too short to hold the requested rotation key.
     */
    private static final QuaternionData IDENTITY = new QuaternionData(0, 0, 0, 1);

    private SkeletonUtils() {
    }

    /**
     * An immutable vector of three doubles.
     */
    public static class Vec3 {
        public final double x;
        public final double y;
        public final double z;

        public Vec3(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        Vec3 add(Vec3 o) { return new Vec3(x + o.x, y + o.y, z + o.z); }
        Vec3 sub(Vec3 o) { return new Vec3(x - o.x, y - o.y, z - o.z); }
        /**
         * Component-wise product, not a cross or dot product; RestPose uses it to combine scales
         * along a chain.
         */
        Vec3 mul(Vec3 o) { return new Vec3(x * o.x, y * o.y, z * o.z); }
        Vec3 scale(double s) { return new Vec3(x * s, y * s, z * s); }
        double length() { return Math.sqrt(x * x + y * y + z * z); }

        @Override
        public String toString() {
            return "(" + x + ", " + y + ", " + z + ")";
        }
    }

    /**
     * A 4x4 matrix stored column by column, as glTF stores it: values 12 to 14 hold the
     * translation.
     */
    public static class Mat4 {
        private final double[] m;

        public Mat4(double[] values) {
            if (values.length != 16) throw new IllegalArgumentException("A 4x4 matrix needs 16 values.");
            // Cloned so that later changes to the caller's array don't alter the matrix; copy()
            // relies on this too.
            this.m = values.clone();
        }

        private double get(int row, int column) {
            // Column-major lookup: row 1, column 3 is m[13], the y translation.
            return m[column * 4 + row];
        }

        public Mat4 copy() {
            return new Mat4(m);
        }

        /**
         * @throws IllegalStateException when the matrix can not be inverted
         */
        public Mat4 invert() {
            // Gauss-Jordan elimination with partial pivoting on a row-major working copy.
            double[][] a = new double[4][8];
            for (int r = 0; r < 4; r++) {
                for (int c = 0; c < 4; c++) a[r][c] = get(r, c);
                // The right half starts as the identity; once the left half has been reduced to
                // the identity, the right half holds the inverse.
                a[r][4 + r] = 1;
            }
            for (int c = 0; c < 4; c++) {
                int pivot = c;
                for (int r = c + 1; r < 4; r++) {
                    if (Math.abs(a[r][c]) > Math.abs(a[pivot][c])) pivot = r;
                }
                // A pivot below 1e-12, even after picking the largest candidate in the column, is
                // treated as a singular matrix.
                if (Math.abs(a[pivot][c]) < 1e-12) throw new IllegalStateException("The matrix can not be inverted.");
                double[] swap = a[c];
                a[c] = a[pivot];
                a[pivot] = swap;
                double p = a[c][c];
                // Scales the pivot row so the pivot becomes 1; the loop below then clears this
                // column from every other row.
                for (int k = 0; k < 8; k++) a[c][k] /= p;
                for (int r = 0; r < 4; r++) {
                    if (r == c || a[r][c] == 0) continue;
                    double f = a[r][c];
                    for (int k = 0; k < 8; k++) a[r][k] -= f * a[c][k];
                }
            }
            double[] result = new double[16];
            for (int r = 0; r < 4; r++) {
                // Reads the right half back out in column-major order, to match the constructor's
                // layout.
                for (int c = 0; c < 4; c++) result[c * 4 + r] = a[r][4 + c];
            }
            return new Mat4(result);
        }

        Vec3 translation() {
            return new Vec3(m[12], m[13], m[14]);
        }

        /** The rotation part, with any scale divided out of the columns. */
        QuaternionData rotation() {
            double[] c = new double[9];
            for (int col = 0; col < 3; col++) {
                double len = Math.sqrt(get(0, col) * get(0, col) + get(1, col) * get(1, col) + get(2, col) * get(2, col));
                // A zero-length column is left as it is instead of being divided by zero.
                if (len == 0) len = 1;
                // The scale-free 3x3 block is written row-major, which is the layout
                // fromRotationMatrix reads.
                for (int row = 0; row < 3; row++) c[row * 3 + col] = get(row, col) / len;
            }
            return fromRotationMatrix(c);
        }

        @Override
        public String toString() {
            return Arrays.toString(m);
        }
    }

    /**
     * Which target bone takes its motion from which source bone, and how the hip moves.
     */
    public static class RetargetOptions {
        /** Target bone name to source bone name. */
        public final Map<String, String> names = new LinkedHashMap<>();
        /** Extra rotation, in model space, applied to a target bone on top of its rest pose. */
        public final Map<String, QuaternionData> offsets = new HashMap<>();
        /** Name of the target bone that gets a translation track, or null for none. */
        public String hip = null;
        /** Whether hip movement is measured from the first frame rather than from the rest pose. */
        public boolean useFirstFramePosition = false;
        /** Factor from source to target units for the hip movement. */
        public double scale = 1.0;

        /**
         * Returns this so that several mappings can be chained in one expression.
         */
        public RetargetOptions mapBone(String targetBone, String sourceBone) {
            names.put(targetBone, sourceBone);
            return this;
        }
    }

    /**
     * Adds offsets to the options so that each bone of the given chains points, in its rest pose,
     * the way its source bone points; used where the two rest poses differ, such as arms held
     * out or down. A bone's direction runs to the next bone of its chain; the last bone of a chain
     * takes the offset of the one before it.
     *
     * @param chains lists of target bone names, each from the body outwards
     */
    public static void addRestPoseOffsets(SkeletonHelper target, SkeletonHelper source,
                                          RetargetOptions options, List<List<String>> chains) {
        RestPose targetPose = new RestPose(target);
        RestPose sourcePose = new RestPose(source);
        for (List<String> chain : chains) {
            QuaternionData previous = null;
            for (int i = 0; i < chain.size(); i++) {
                String name = chain.get(i);
                // Starts as the previous bone's offset; only the last bone of a chain keeps it,
                // because every other bone recomputes it below.
                QuaternionData offset = previous;
                if (i + 1 < chain.size()) {
                    offset = null;
                    String next = chain.get(i + 1);
                    Vec3 targetDirection = targetPose.direction(name, next);
                    // The source directions use the mapped names. An unmapped bone gives a null
                    // name and so a null direction, which leaves that bone without an offset.
                    Vec3 sourceDirection = sourcePose.direction(options.names.get(name), options.names.get(next));
                    if (targetDirection != null && sourceDirection != null) {
                        // Rotation that turns the target bone's rest direction onto the source's.
                        // For example, an arm resting straight down in the target and straight out
                        // in the source gets a quarter turn.
                        offset = fromTo(targetDirection, sourceDirection);
                    }
                }
                // Offsets are recorded only for bones the target actually has. A name missing from
                // the skeleton still passes its offset on to the next bone.
                if (offset != null && target.getBoneByName(name) != null) {
                    options.offsets.put(name, offset);
                }
                // Updated even when null, so a chain [upper, lower, hand] gives hand the offset of
                // lower, or none if lower had none.
                previous = offset;
            }
        }
    }

    /**
     * @return a new clip whose tracks move the target skeleton as the clip moves the source
     */
    public static AnimationClip retargetClip(SkeletonHelper target, SkeletonHelper source,
                                             AnimationClip clip, RetargetOptions options) {
        RestPose targetPose = new RestPose(target);
        RestPose sourcePose = new RestPose(source);
        List<Bone> sourceBones = source.getBones();
        List<Bone> targetBones = target.getBones();

        Map<String, AnimationClip.KeyframeTrack> rotationTracks = new HashMap<>();
        Map<String, AnimationClip.KeyframeTrack> translationTracks = new HashMap<>();
        TreeSet<Float> timeSet = new TreeSet<>();
        for (AnimationClip.KeyframeTrack track : clip.getTracks()) {
            // Tracks for bones the source skeleton lacks add neither tracks nor key times.
            if (source.getBoneByName(track.getTargetName()) == null) continue;
            if ("rotation".equals(track.getPath())) {
                rotationTracks.put(track.getTargetName(), track);
            } else if ("translation".equals(track.getPath())) {
                translationTracks.put(track.getTargetName(), track);
            } else {
                // Paths other than rotation and translation are ignored, and their key times are
                // not merged in.
                continue;
            }
            // The TreeSet sorts the times and drops duplicates. For example, key times {0, 1} and
            // {0, 0.5} merge to {0, 0.5, 1}, and every output rotation track uses this merged
            // list.
            for (float t : track.getTimes()) timeSet.add(t);
        }
        float[] times = new float[timeSet.size()];
        int n = 0;
        for (float t : timeSet) times[n++] = t;

        // Target bones that take part: mapped to a bone the source has.
        List<Integer> mapped = new ArrayList<>();
        // Indexes of target bones whose mapped source bone exists; only these get rotation tracks.
        for (int i = 0; i < targetBones.size(); i++) {
            String sourceName = options.names.get(targetBones.get(i).getName());
            if (sourceName != null && source.getBoneByName(sourceName) != null) mapped.add(i);
        }
        Map<Bone, Integer> sourceIndexes = new HashMap<>();
        for (int i = 0; i < sourceBones.size(); i++) sourceIndexes.put(sourceBones.get(i), i);

        float[][] rotationValues = new float[targetBones.size()][];
        // A row exists only for mapped bones; a null row marks a bone that keeps its rest
        // rotation.
        for (int i : mapped) rotationValues[i] = new float[times.length * 4];

        QuaternionData[] sourceWorld = new QuaternionData[sourceBones.size()];
        // Both arrays are refilled at each time in bone order. Because parents come first, a
        // parent's current orientation is ready when its children read it through parentFrame.
        QuaternionData[] targetWorld = new QuaternionData[targetBones.size()];
        for (int k = 0; k < times.length; k++) {
            float t = times[k];
            // The source pose at this time, in model space.
            for (int i = 0; i < sourceBones.size(); i++) {
                Bone bone = sourceBones.get(i);
                AnimationClip.KeyframeTrack track = rotationTracks.get(bone.getName());
                // A source bone without a rotation track holds its rest rotation at every time.
                QuaternionData local = track == null ? bone.getRestRotation() : sampleRotation(track, t);
                sourceWorld[i] = multiply(sourcePose.parentFrame(i, sourceWorld), local);
            }
            // The target pose: each mapped bone turns in model space as its source bone turned
            // from its rest orientation.
            for (int i = 0; i < targetBones.size(); i++) {
                Bone bone = targetBones.get(i);
                QuaternionData parentWorld = targetPose.parentFrame(i, targetWorld);
                String sourceName = options.names.get(bone.getName());
                Bone sourceBone = sourceName == null ? null : source.getBoneByName(sourceName);
                if (sourceBone == null || rotationValues[i] == null) {
                    // Unmapped target bones still get a current orientation, so mapped children
                    // below them are placed under a correctly posed parent.
                    targetWorld[i] = multiply(parentWorld, bone.getRestRotation());
                    continue;
                }
                int s = sourceIndexes.get(sourceBone);
                // The source bone's model-space change since rest, found as current orientation
                // times the conjugate of its rest orientation.
                QuaternionData delta = multiply(sourceWorld[s], conjugate(sourcePose.world[s]));
                QuaternionData rest = targetPose.world[i];
                QuaternionData offset = options.offsets.get(bone.getName());
                // The offset is multiplied on the left, so it acts in model space on the rest
                // orientation before the source's change is applied.
                if (offset != null) rest = multiply(offset, rest);
                targetWorld[i] = multiply(delta, rest).normalized();
                // Turns the model-space result back into a rotation local to the target parent's
                // current orientation, which is what a glTF rotation key holds.
                QuaternionData local = multiply(conjugate(parentWorld), targetWorld[i]).normalized();
                float[] values = rotationValues[i];
                values[k * 4] = (float) local.x;
                values[k * 4 + 1] = (float) local.y;
                values[k * 4 + 2] = (float) local.z;
                values[k * 4 + 3] = (float) local.w;
            }
        }

        List<AnimationClip.KeyframeTrack> tracks = new ArrayList<>();
        for (int i : mapped) {
            // Each track gets its own copy of the times array. Mapped bones whose source had no
            // rotation track still get a track, holding the rest-based result.
            tracks.add(new AnimationClip.KeyframeTrack(targetBones.get(i).getName(), "rotation",
                    times.clone(), rotationValues[i], AnimationModel.Interpolation.LINEAR));
        }
        AnimationClip.KeyframeTrack hipTrack = hipTrack(target, source, options, translationTracks, targetPose, sourcePose);
        if (hipTrack != null) tracks.add(hipTrack);
        // The result keeps the source clip's duration and name.
        return new AnimationClip(tracks, clip.getDuration(), clip.getName());
    }

    /**
     * The hip's movement, in the target hip's parent frame. Values are offsets from the start
     * position; the caller adds the target's own rest position.
     */
    private static AnimationClip.KeyframeTrack hipTrack(SkeletonHelper target, SkeletonHelper source,
            RetargetOptions options, Map<String, AnimationClip.KeyframeTrack> translationTracks,
            RestPose targetPose, RestPose sourcePose) {
        if (options.hip == null) return null;
        Bone targetHip = target.getBoneByName(options.hip);
        // When the hip has no mapping, a source bone of the same name is used.
        String sourceName = options.names.getOrDefault(options.hip, options.hip);
        Bone sourceHip = source.getBoneByName(sourceName);
        if (targetHip == null || sourceHip == null) return null;
        AnimationClip.KeyframeTrack track = translationTracks.get(sourceName);
        // No track comes out without a source translation track for the hip that has at least one
        // key.
        if (track == null || track.getTimes().length == 0) return null;

        float[] times = track.getTimes();
        // The start is either the first key's position or the source hip's rest translation; every
        // output key is measured from it.
        Vec3 start = options.useFirstFramePosition ? sampleVector(track, times[0]) : sourceHip.getRestTranslation();
        // From the source hip's parent frame to the target hip's.
        QuaternionData change = multiply(conjugate(targetPose.parentFrame(indexOf(target, targetHip.getName()), null)),
                sourcePose.parentFrame(indexOf(source, sourceHip.getName()), null));
        float[] values = new float[times.length * 3];
        for (int k = 0; k < times.length; k++) {
            // For example, with scale 0.01, a source hip 100 units above its start becomes 1 unit
            // before the frame change is applied. Keys use the source translation track's own
            // times, not the merged list.
            Vec3 moved = rotate(change, sampleVector(track, times[k]).sub(start).scale(options.scale));
            values[k * 3] = (float) moved.x;
            values[k * 3 + 1] = (float) moved.y;
            values[k * 3 + 2] = (float) moved.z;
        }
        return new AnimationClip.KeyframeTrack(targetHip.getName(), "translation", times.clone(), values,
                AnimationModel.Interpolation.LINEAR);
    }

    /**
     * Model-space orientations and positions of a skeleton's bones at rest. Bind matrices are
     * used where every bone has one, since they include the transforms above the skeleton;
     * otherwise the rest translations, rotations and scales are chained from the roots.
     */
    private static final class RestPose {
        final SkeletonHelper skeleton;
        final QuaternionData[] world;
        final Vec3[] position;
        /** Orientation of the frame a root bone's rotation is given in. */
        final QuaternionData[] rootFrame;

        RestPose(SkeletonHelper skeleton) {
            this.skeleton = skeleton;
            List<Bone> bones = skeleton.getBones();
            world = new QuaternionData[bones.size()];
            position = new Vec3[bones.size()];
            rootFrame = new QuaternionData[bones.size()];
            // Bind matrices are used only if the list is not empty and every bone has one; a
            // single missing matrix switches the whole skeleton to chaining.
            boolean fromBind = !bones.isEmpty() && bones.stream().allMatch(b -> b.getBindMatrix() != null);
            Vec3[] worldScale = new Vec3[bones.size()];
            for (int i = 0; i < bones.size(); i++) {
                Bone bone = bones.get(i);
                if (fromBind) {
                    // rotation() divides out scale, so a scaled bind matrix still gives a unit
                    // orientation.
                    world[i] = bone.getBindMatrix().rotation();
                    position[i] = bone.getBindMatrix().translation();
                    continue;
                }
                int p = bone.getParentIndex();
                // Parents come before children in glTF joint lists; any other parent is taken as
                // a root.
                if (p < 0 || p >= i) {
                    world[i] = bone.getRestRotation();
                    position[i] = bone.getRestTranslation();
                    worldScale[i] = bone.getRestScale();
                } else {
                    // Normalized at each level so that rounding doesn't build up down long chains.
                    world[i] = multiply(world[p], bone.getRestRotation()).normalized();
                    // A child sits at its parent's position plus its local translation, first
                    // scaled by the parent's accumulated scale and then turned by the parent's
                    // orientation.
                    position[i] = position[p].add(rotate(world[p], worldScale[p].mul(bone.getRestTranslation())));
                    worldScale[i] = worldScale[p].mul(bone.getRestScale());
                }
            }
            for (int i = 0; i < bones.size(); i++) {
                // Orientation divided by the bone's own rest rotation. For a chained root this is
                // the identity; with bind matrices it is whatever frame lies above the skeleton.
                rootFrame[i] = multiply(world[i], conjugate(bones.get(i).getRestRotation())).normalized();
            }
        }

        /**
         * The orientation of the frame bone i's local rotation is given in: its parent's current
         * orientation, or for a root its fixed rest frame.
         */
        QuaternionData parentFrame(int i, QuaternionData[] current) {
            int p = skeleton.getBones().get(i).getParentIndex();
            // The current pose is used only for a parent earlier in the list, the only case where
            // it has already been filled for this time.
            if (current != null && p >= 0 && p < i) return current[p];
            // Without a current pose, or for a parent listed later, the parent's rest orientation
            // is used.
            if (p >= 0 && p < world.length) return world[p];
            return rootFrame[i];
        }

        Vec3 direction(String from, String to) {
            if (from == null || to == null) return null;
            int a = indexOf(skeleton, from);
            int b = indexOf(skeleton, to);
            if (a < 0 || b < 0) return null;
            Vec3 d = position[b].sub(position[a]);
            // Unit vector from one bone to the other, or null when the two positions nearly
            // coincide and there is no direction.
            return d.length() < 1e-9 ? null : d.scale(1 / d.length());
        }
    }

    /** Index of the bone found by this name, or -1. */
    private static int indexOf(SkeletonHelper skeleton, String name) {
        Bone bone = name == null ? null : skeleton.getBoneByName(name);
        List<Bone> bones = skeleton.getBones();
        // Bones are compared by reference, so only the very object returned by getBoneByName
        // matches. With no bone found the loop doesn't run.
        for (int i = 0; bone != null && i < bones.size(); i++) {
            if (bones.get(i) == bone) return i;
        }
        return -1;
    }

    ////////////////////////////////////////////////////////////////////////////
    // sampling

    private static QuaternionData sampleRotation(AnimationClip.KeyframeTrack track, float t) {
        float[] times = track.getTimes();
        int frame = frameBefore(times, t);
        QuaternionData q0 = rotationKey(track, frame);
        // Returns the key itself after the last key, for STEP tracks, and when t is exactly on a
        // key or before the first key.
        if (frame + 1 >= times.length || track.getInterpolation() == AnimationModel.Interpolation.STEP || t <= times[frame]) {
            return q0;
        }
        float span = times[frame + 1] - times[frame];
        // For example, keys at 1.0 and 1.5 and t = 1.2 give alpha 0.4. A zero or negative span
        // gives 0 rather than dividing by it.
        double alpha = span <= 0 ? 0 : (t - times[frame]) / span;
        return slerp(q0, rotationKey(track, frame + 1), alpha);
    }

    private static QuaternionData rotationKey(AnimationClip.KeyframeTrack track, int frame) {
        float[] v = track.getValues();
        int i = valueIndex(track, frame, 4);
        if (i + 4 > v.length) return IDENTITY;
        // Keys are normalized on reading, so slightly off-unit values in a file don't skew slerp
        // or multiply.
        return new QuaternionData(v[i], v[i + 1], v[i + 2], v[i + 3]).normalized();
    }

    private static Vec3 sampleVector(AnimationClip.KeyframeTrack track, float t) {
        float[] times = track.getTimes();
        float[] v = track.getValues();
        int frame = frameBefore(times, t);
        int i = valueIndex(track, frame, 3);
        // A value array too short for this key yields the zero vector.
        if (i + 3 > v.length) return new Vec3(0, 0, 0);
        Vec3 a = new Vec3(v[i], v[i + 1], v[i + 2]);
        if (frame + 1 >= times.length || track.getInterpolation() == AnimationModel.Interpolation.STEP || t <= times[frame]) {
            return a;
        }
        int j = valueIndex(track, frame + 1, 3);
        // If the next key's values are missing, the last complete key is held.
        if (j + 3 > v.length) return a;
        Vec3 b = new Vec3(v[j], v[j + 1], v[j + 2]);
        float span = times[frame + 1] - times[frame];
        double alpha = span <= 0 ? 0 : (t - times[frame]) / span;
        // Straight linear blend, a plus alpha times (b minus a).
        return a.add(b.sub(a).scale(alpha));
    }

    /** Index of the last key at or before t, or 0 before the first key. */
    private static int frameBefore(float[] times, float t) {
        int i = Arrays.binarySearch(times, t);
        if (i >= 0) return i;
        // A miss returns minus the insertion point minus 1, so -i-2 is the index before it. For
        // times {0, 1, 2} and t = 1.5 the search gives -3 and this gives 1; for t = -1 it gives
        // -1, clamped to 0.
        return Math.max(0, -i - 2);
    }

    /** Cubic-spline tracks hold in-tangent, value and out-tangent per key; only the value is read. */
    private static int valueIndex(AnimationClip.KeyframeTrack track, int frame, int components) {
        boolean cubic = track.getInterpolation() == AnimationModel.Interpolation.CUBICSPLINE
                && track.getValues().length >= track.getTimes().length * components * 3;
        // The cubic layout is used only when the array is long enough for it. For rotations (4
        // components), key 2 then starts at 2*12+4 = 28.
        return cubic ? frame * components * 3 + components : frame * components;
    }

    ////////////////////////////////////////////////////////////////////////////
    // quaternion arithmetic, (x, y, z, w) with w the scalar part

    static QuaternionData multiply(QuaternionData a, QuaternionData b) {
        // Hamilton product: the result applies b first and then a, which is why the delta is
        // multiplied on the left of the rest orientation in retargetClip.
        return new QuaternionData(
                a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y,
                a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x,
                a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w,
                a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z);
    }

    static QuaternionData conjugate(QuaternionData q) {
        return new QuaternionData(-q.x, -q.y, -q.z, q.w);
    }

    static Vec3 rotate(QuaternionData q, Vec3 v) {
        // Rotates v as q v q*, which is a pure rotation only for a unit q.
        QuaternionData r = multiply(multiply(q, new QuaternionData(v.x, v.y, v.z, 0)), conjugate(q));
        return new Vec3(r.x, r.y, r.z);
    }

    static QuaternionData slerp(QuaternionData a, QuaternionData b, double alpha) {
        double dot = a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w;
        if (dot < 0) {
            // the shorter way round
            b = new QuaternionData(-b.x, -b.y, -b.z, -b.w);
            dot = -dot;
        }
        double wa;
        double wb;
        // Near-parallel keys use a plain linear blend, because sin(theta) there is close to zero
        // and dividing by it would be unstable.
        if (dot > 0.9995) {
            wa = 1 - alpha;
            wb = alpha;
        } else {
            double theta = Math.acos(dot);
            double sin = Math.sin(theta);
            wa = Math.sin((1 - alpha) * theta) / sin;
            wb = Math.sin(alpha * theta) / sin;
        }
        // The blend is normalized, since the linear branch doesn't keep unit length.
        return new QuaternionData(wa * a.x + wb * b.x, wa * a.y + wb * b.y, wa * a.z + wb * b.z, wa * a.w + wb * b.w).normalized();
    }

    /** The shortest rotation that turns unit vector from onto unit vector to. */
    static QuaternionData fromTo(Vec3 from, Vec3 to) {
        double dot = from.x * to.x + from.y * to.y + from.z * to.z;
        if (dot < -0.999999) {
            // opposite: half a turn about any axis at right angles to from
            Vec3 axis = Math.abs(from.x) < 0.9 ? cross(new Vec3(1, 0, 0), from) : cross(new Vec3(0, 1, 0), from);
            axis = axis.scale(1 / axis.length());
            // A w of 0 with a unit axis is a half turn.
            return new QuaternionData(axis.x, axis.y, axis.z, 0);
        }
        Vec3 c = cross(from, to);
        // (cross, 1 + dot) normalized is the half-angle form. For example, (1,0,0) to (0,1,0)
        // gives (0,0,1,1) and then (0,0,0.707,0.707), a quarter turn about z.
        return new QuaternionData(c.x, c.y, c.z, 1 + dot).normalized();
    }

    private static Vec3 cross(Vec3 a, Vec3 b) {
        return new Vec3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    /** From a row-major 3x3 rotation matrix. */
    private static QuaternionData fromRotationMatrix(double[] r) {
        double m00 = r[0], m01 = r[1], m02 = r[2];
        double m10 = r[3], m11 = r[4], m12 = r[5];
        double m20 = r[6], m21 = r[7], m22 = r[8];
        double trace = m00 + m11 + m22;
        // The branch is chosen by the trace or the largest diagonal entry, so that s is built from
        // the largest component and never comes near zero.
        if (trace > 0) {
            double s = 0.5 / Math.sqrt(trace + 1.0);
            return new QuaternionData((m21 - m12) * s, (m02 - m20) * s, (m10 - m01) * s, 0.25 / s).normalized();
        } else if (m00 > m11 && m00 > m22) {
            double s = 2.0 * Math.sqrt(1.0 + m00 - m11 - m22);
            return new QuaternionData(0.25 * s, (m01 + m10) / s, (m02 + m20) / s, (m21 - m12) / s).normalized();
        } else if (m11 > m22) {
            double s = 2.0 * Math.sqrt(1.0 + m11 - m00 - m22);
            return new QuaternionData((m01 + m10) / s, 0.25 * s, (m12 + m21) / s, (m02 - m20) / s).normalized();
        } else {
            double s = 2.0 * Math.sqrt(1.0 + m22 - m00 - m11);
            return new QuaternionData((m02 + m20) / s, (m12 + m21) / s, 0.25 * s, (m10 - m01) / s).normalized();
        }
    }
}
