/*
 * Plays one animation clip against the skeleton joints of glTF meshes found under a JavaFX node
 * tree. The constructor keeps only translation, scale and rotation tracks as TrackBindings, then
 * walks the tree and creates one MeshBinding per distinct GLTFMesh, resolving each track's target
 * name to a joint id. Each update advances the clip time by delta times timeScale, wraps or clamps
 * it by the loop settings, samples every bound track once, writes weight-blended values into every
 * mesh's joints and calls mesh.update. The control methods (play, stop, setLoop and the rest) only
 * change fields that update reads, and nothing moves until play has been called.
 */
package org.cymetix.manager.display.render3d.lib;

import de.javagl.jgltf.model.AnimationModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import javafx.collections.ObservableFloatArray;
import javafx.geometry.Bounds;
import javafx.geometry.Point3D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.transform.Rotate;

import org.fxyz3d.shapes.polygon.PolygonMeshView;
import org.fxyz3d.utils.geom.Joint;
import org.cymetix.kernal.io.file.GLTFJoint;
import org.cymetix.kernal.io.file.GLTFMesh;

/**
 * An AnimationAction represents a single action/clip of animation.
 * An individual action is defined by a AnimationClip and can control the
 * overall playback using a setEffectiveTimeScale, setEffectiveWeight, and several similar methods
 */
public class AnimationAction {
    private static final Logger log = Logger.getLogger(AnimationAction.class.getName());
    private static final long BOUNDS_DIAGNOSTIC_LOG_INTERVAL_NANOS = 1_000_000_000L;

    private final AnimationClip clip;
    /**
     * One entry per accepted clip track, in clip order; the list index is also the slot in every
     * MeshBinding.trackJoints, so the two must stay in the same order.
     */
    private final List<TrackBinding> trackBindings = new ArrayList<>();
    /**
     * One entry per distinct GLTFMesh; while empty, update retries discovery and then returns
     * without advancing time.
     */
    private final List<MeshBinding> meshBindings = new ArrayList<>();
    /**
     * Kept so update can search again for meshes added after construction; dispose clears it.
     */
    private Parent parent = null;
    private long lastBoundsDiagnosticLogNanos = 0L;

    private boolean playing = false;
    private boolean loop = true;
    // Loop modes: THREE.LoopOnce plays once, THREE.LoopRepeat repeats
    private int loopMode = THREE.LoopRepeat;
    /**
     * Integer.MAX_VALUE means unlimited; update compares completedLoops against it.
     */
    private int repetitions = Integer.MAX_VALUE;
    /**
     * Count of full passes through the clip; play, stop, reset and both setLoop methods set it
     * back to zero.
     */
    private int completedLoops = 0;
    /**
     * Blend factor for mix: 1 replaces a joint value with the sample, 0 leaves the joint
     * untouched.
     */
    private double weight = 1.0;
    private double timeScale = 1.0;
    private float currentTime = 0;
    private float duration = 0;
    /**
     * Both public flags are read by update and isRunning, so writing them directly has the same
     * effect as calling the setters.
     */
    public boolean enabled = true;
    public boolean paused = false;

    public AnimationAction(final AnimationClip clip, final Parent p) {
        this.clip = clip;
        this.duration = clip.getDuration();
        this.parent = p;
        for (AnimationClip.KeyframeTrack track : clip.getTracks()) {
            // Filtering must come first: getComponentCount throws IllegalArgumentException for any
            // other path.
            if (shouldApplyTrack(track)) {
                trackBindings.add(new TrackBinding(track, getComponentCount(track.getPath()), hasRootMotionDelta(track)));
            }
        }
        // Runs after the loop because setMesh sizes trackJoints from trackBindings.size() and
        // resolves joints only for tracks already added.
        identifyMesh(p);
    }

    /** Attempts to find the joints of this animation action. */
    private void identifyMesh(final Parent p) {
        if (p == null) return;

        // The root is checked on its own because the loop below only looks at children.
        if ((Object) p instanceof final PolygonMeshView mv && mv.getMesh() instanceof final GLTFMesh m) {
            setMesh(m, mv);
        }

        // Depth-first walk: a child that is a GLTF mesh view is bound and not descended into, any
        // other Parent is searched recursively, and other leaves are skipped.
        for (final Node n : p.getChildrenUnmodifiable()) {
            if (n instanceof final PolygonMeshView childView && childView.getMesh() instanceof final GLTFMesh childMesh) {
                setMesh(childMesh, childView);
            } else if (n instanceof final Parent childParent) {
                identifyMesh(childParent);
            }
        }
    }

    /**
     * Registers a mesh and stores, at each track's index, the joint whose id equals that track's
     * target name, or null. A track that matches a joint in any mesh is marked bound so update
     * samples it; bound is never reset here.
     */
    private void setMesh(final GLTFMesh m, final PolygonMeshView view) {
        // Identity check: a mesh reached twice, as root and child or through two views, gets one
        // binding and is posed once per update.
        if (meshBindings.stream().anyMatch(existing -> existing.mesh == m)) {
            return;
        }
        final MeshBinding binding = new MeshBinding(m, view, trackBindings.size());
        for (int i = 0; i < trackBindings.size(); i++) {
            final TrackBinding trackBinding = trackBindings.get(i);
            // findJointByName calls name.equals, so a track with a null target name throws here.
            binding.trackJoints[i] = findJointByName(binding, trackBinding.track.getTargetName());
            if (binding.trackJoints[i] != null) {
                trackBinding.bound = true;
            }
        }
        meshBindings.add(binding);
    }

    /**
     * Starts running the action from the beginning.
     */
    public AnimationAction play() {
        this.playing = true;
        // Restarting also resets the loop count, so a finite repetition budget starts over.
        this.currentTime = 0;
        this.completedLoops = 0;
        return this;
    }

    /**
     * Stops the action and rewinds it.
     */
    public AnimationAction stop() {
        this.playing = false;
        this.currentTime = 0;
        this.completedLoops = 0;
        return this;
    }

    /**
     * After dispose, update finds no bindings and a null parent, so it cannot rebind even if play
     * is called again.
     */
    public void dispose() {
        stop();
        parent = null;
        meshBindings.clear();
        trackBindings.clear();
    }

    /**
     * Activates the action at full weight.
     * @param duration Fade duration in seconds, currently ignored
     */
    public AnimationAction fadeIn(double duration) {
        // Only restores full weight; it neither starts playback nor changes the time.
        weight = 1.0;
        return this;
    }

    /**
     * Deactivates the action by stopping it.
     * @param duration Fade duration in seconds, currently ignored
     */
    public AnimationAction fadeOut(double duration) {
        // Stops and rewinds; the weight is left as it was.
        return stop();
    }

    /**
     * Sets the playback time of the action to zero.
     */
    public AnimationAction reset() {
        this.currentTime = 0;
        this.completedLoops = 0;
        return this;
    }

    /**
     * Sets the effective weight.
     * @param w Weight
     */
    public void setWeight(double w) {
        this.weight = w;
    }

    /**
     * Switches between endless repetition and playing once.
     */
    public AnimationAction setLoop(boolean loop) {
        this.loop = loop;
        // true gives endless repetition, false plays one pass with repetitions 1.
        this.loopMode = loop ? THREE.LoopRepeat : THREE.LoopOnce;
        this.repetitions = loop ? Integer.MAX_VALUE : 1;
        this.completedLoops = 0;
        return this;
    }

    /**
     * Sets the loop mode and the number of repetitions; a non-positive count repeats forever.
     */
    public AnimationAction setLoop(int loopMode, int repetitions) {
        this.loopMode = loopMode;
        // The flag is derived from the mode so update's check of loop and loopMode agrees;
        // setLoop(THREE.LoopRepeat, 0) gives repetitions Integer.MAX_VALUE.
        this.loop = loopMode != THREE.LoopOnce;
        this.repetitions = repetitions <= 0 ? Integer.MAX_VALUE : repetitions;
        this.completedLoops = 0;
        return this;
    }

    public AnimationAction setEffectiveTimeScale(double timescale) {
        // Multiplies delta in update: a scale of 0.5 with delta 0.02 advances the clip by 0.01
        // seconds.
        this.timeScale = timescale;
        return this;
    }

    /**
     * Sets the effective weight.
     */
    public AnimationAction setEffectiveWeight(double weight) {
        setWeight(weight);
        return this;
    }

    /**
     * Stops the given action and fades this action in.
     */
    public AnimationAction crossFadeFrom(AnimationAction fadeOutAction, double duration, boolean warp) {
        // The other action is stopped outright and this one set to full weight; this action is not
        // started, so play must be called if it is not already playing.
        if (fadeOutAction != null) {
            fadeOutAction.fadeOut(duration);
        }
        return fadeIn(duration);
    }

    public boolean isRunning() {
        return this.playing && this.enabled && !this.paused;
    }

    public boolean isPlaying() {
        return this.playing;
    }

    public AnimationClip getClip() {
        return this.clip;
    }

    public double getEffectiveTimeScale() {
        return this.timeScale;
    }

    public double getEffectiveWeight() {
        return this.weight;
    }

    public int getLoopMode() {
        return loopMode;
    }

    public int getRepetitions() {
        return repetitions;
    }

    public float getCurrentTime() {
        return this.currentTime;
    }

    public void setCurrentTime(float t) {
        // No clamping here and completedLoops is untouched; the next update adds its step and then
        // wraps or clamps, and a negative time samples each track's first keyframe.
        this.currentTime = t;
    }

    public void setTime(float t) {
        this.setCurrentTime(t);
    }

    public float getTime() {
        return this.currentTime;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public double getWeight() {
        return this.weight;
    }

    public double getTimeScale() {
        return this.timeScale;
    }

    public void setTimeScale(double t) {
        this.timeScale = t;
    }

    public double getDuration() {
        return this.duration;
    }

    public AnimationAction setDuration(double t) {
        // Narrowed to float; a value of zero or less makes update return before advancing time.
        this.duration = (float) t;
        return this;
    }

    /**
     * Steps forward in time by delta.
     * @param delta In seconds
     */
    public void update(double delta) {
        if (!playing || !enabled || paused) {
            return;
        }
        // If the mesh wasn't available when the animation was created, retry finding it.
        if (meshBindings.isEmpty() && parent != null) {
            identifyMesh(parent);
        }
        // Without a mesh or a positive duration the time stays where it is.
        if (meshBindings.isEmpty() || duration <= 0) { return; }

        currentTime += delta * timeScale;
        if (loop && loopMode != THREE.LoopOnce) {
            if (currentTime >= duration) {
                // Whole passes crossed in this step: with duration 2 and currentTime 5.5 this is 2
                // loops, and the time wraps to 1.5.
                final int loopsAdvanced = Math.max(1, (int) (currentTime / duration));
                completedLoops += loopsAdvanced;
                // When the budget is used up the action holds the last frame instead of wrapping;
                // repetitions 3 plays three full passes, then stops at duration.
                if (completedLoops >= repetitions) {
                    currentTime = duration;
                    playing = false;
                } else {
                    currentTime = currentTime % duration;
                }
            }
        } else {
            // Play-once clamps to the end and stops, but still falls through to pose the joints at
            // the final frame.
            if (currentTime > duration) {
                currentTime = duration;
                playing = false;
            }
        }

        // Each bound track is sampled once per step and the result shared by all meshes; a null
        // sample means no value was found and is skipped below.
        for (final TrackBinding trackBinding : trackBindings) {
            if (trackBinding.bound) {
                trackBinding.sampledValue = sampleTrack(trackBinding.track, currentTime, trackBinding.componentCount);
            }
        }

        for (final MeshBinding binding : meshBindings) {
            // A mesh with no joints is neither posed nor updated.
            if (binding.joints.isEmpty()) {
                continue;
            }
            for (int i = 0; i < trackBindings.size(); i++) {
                final Joint joint = binding.trackJoints[i];
                if (joint == null) {
                    continue;
                }
                final TrackBinding trackBinding = trackBindings.get(i);
                final AnimationClip.KeyframeTrack track = trackBinding.track;
                final float[] value = trackBinding.sampledValue;
                if (value == null) {
                    continue;
                }
                switch (track.getPath()) {
                    case "translation" -> {
                        // Root-motion example: sample 5, original 1, scale 0.5 gives 1 + 4 × 0.5 =
                        // 3, which is then blended with the current value by weight.
                        final double scale = trackBinding.hasRootMotionDelta ? binding.rootMotionTranslationScale : 1.0;
                        final double x = scaledTranslationValue(value[0], originalTranslationX(joint), scale);
                        final double y = scaledTranslationValue(value[1], originalTranslationY(joint), scale);
                        final double z = scaledTranslationValue(value[2], originalTranslationZ(joint), scale);
                        joint.t.setX(mix(joint.t.getX(), x, weight));
                        joint.t.setY(mix(joint.t.getY(), y, weight));
                        joint.t.setZ(mix(joint.t.getZ(), z, weight));
                    }
                    case "scale" -> {
                        // Scale samples are blended directly, with no root-motion scaling.
                        joint.s.setX(mix(joint.s.getX(), value[0], weight));
                        joint.s.setY(mix(joint.s.getY(), value[1], weight));
                        joint.s.setZ(mix(joint.s.getZ(), value[2], weight));
                    }
                    // Only the rotation angle is weight-blended there; the axis is replaced
                    // outright.
                    case "rotation" -> applyQuaternionRotation(joint, value);
                }
            }
            // Called once per mesh after all its joints are written, so it sees the whole pose of
            // this step.
            binding.mesh.update();
        }
    }

    private void logAnimationBoundsDiagnostic() {}

    /**
     * Axis-aligned min and max over the flat x, y, z point array; fewer than three floats gives
     * NaN bounds, and a trailing partial triple is ignored by the i + 2 check.
     */
    private MeshBounds meshPointBounds(final GLTFMesh mesh) {
        final ObservableFloatArray points = mesh.getPoints();
        if (points == null || points.size() < 3) {
            return MeshBounds.empty();
        }

        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (int i = 0; i + 2 < points.size(); i += 3) {
            final double x = points.get(i);
            final double y = points.get(i + 1);
            final double z = points.get(i + 2);
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }
        return new MeshBounds(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * componentCount is fixed by the path, 3 or 4; hasRootMotionDelta is computed once at
     * construction; sampledValue is overwritten by every update while the track is bound.
     */
    private static class TrackBinding {
        private final AnimationClip.KeyframeTrack track;
        private final int componentCount;
        private final boolean hasRootMotionDelta;
        private boolean bound;
        private float[] sampledValue;

        TrackBinding(final AnimationClip.KeyframeTrack track, final int componentCount, final boolean hasRootMotionDelta) {
            this.track = track;
            this.componentCount = componentCount;
            this.hasRootMotionDelta = hasRootMotionDelta;
        }
    }

    /**
     * trackJoints runs parallel to trackBindings: slot i holds the joint driven by track i, or
     * null. The root-motion scale is read from the mesh once, when it is bound.
     */
    private static class MeshBinding {
        private final GLTFMesh mesh;
        private final PolygonMeshView meshView;
        private final List<? extends Joint> joints;
        private final Joint[] trackJoints;
        private final double rootMotionTranslationScale;

        MeshBinding(final GLTFMesh mesh, final PolygonMeshView meshView, final int trackCount) {
            this.mesh = mesh;
            this.meshView = meshView;
            this.joints = mesh.getJoints();
            this.trackJoints = new Joint[trackCount];
            this.rootMotionTranslationScale = mesh.getRootMotionTranslationScale();
        }
    }

    private Point3D center(final Bounds bounds) {
        // Null or empty bounds have no meaningful midpoint, so null is returned.
        if (bounds == null || bounds.isEmpty()) {
            return null;
        }
        return new Point3D(
            (bounds.getMinX() + bounds.getMaxX()) * 0.5,
            (bounds.getMinY() + bounds.getMaxY()) * 0.5,
            (bounds.getMinZ() + bounds.getMaxZ()) * 0.5
        );
    }

    private String formatBounds(final Bounds bounds) {
        if (bounds == null) {
            return "null";
        }
        return "[min=(" + format(bounds.getMinX()) + "," + format(bounds.getMinY()) + "," + format(bounds.getMinZ())
            + ") max=(" + format(bounds.getMaxX()) + "," + format(bounds.getMaxY()) + "," + format(bounds.getMaxZ())
            + ") size=(" + format(bounds.getWidth()) + "," + format(bounds.getHeight()) + "," + format(bounds.getDepth()) + ")]";
    }

    private String formatPoint(final Point3D point) {
        if (point == null) {
            return "null";
        }
        return "(" + format(point.getX()) + "," + format(point.getY()) + "," + format(point.getZ()) + ")";
    }

    /**
     * Three decimals under Locale.ROOT so the separator is always a dot; NaN and infinities are
     * printed by String.valueOf.
     */
    private String format(final double value) {
        if (!Double.isFinite(value)) {
            return String.valueOf(value);
        }
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private static class MeshBounds {
        private final double minX;
        private final double minY;
        private final double minZ;
        private final double maxX;
        private final double maxY;
        private final double maxZ;

        MeshBounds(final double minX, final double minY, final double minZ, final double maxX, final double maxY, final double maxZ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }

        /**
         * NaN in every field makes toString print NaN for the corners and the sizes alike.
         */
        static MeshBounds empty() {
            return new MeshBounds(
                Double.NaN,
                Double.NaN,
                Double.NaN,
                Double.NaN,
                Double.NaN,
                Double.NaN
            );
        }

        @Override
        public String toString() {
            // Sizes are max minus min per axis, NaN for empty bounds.
            return "[min=(" + formatStatic(minX) + "," + formatStatic(minY) + "," + formatStatic(minZ)
                + ") max=(" + formatStatic(maxX) + "," + formatStatic(maxY) + "," + formatStatic(maxZ)
                + ") size=(" + formatStatic(maxX - minX) + "," + formatStatic(maxY - minY) + "," + formatStatic(maxZ - minZ) + ")]";
        }

        private static String formatStatic(final double value) {
            if (!Double.isFinite(value)) {
                return String.valueOf(value);
            }
            return String.format(Locale.ROOT, "%.3f", value);
        }
    }

    private boolean shouldApplyTrack(final AnimationClip.KeyframeTrack track) {
        // Checked before the switch because switching on a null String throws
        // NullPointerException.
        if (track.getPath() == null) {
            return false;
        }
        return switch (track.getPath()) {
            case "translation", "scale", "rotation" -> true;
            default -> false;
        };
    }

    /**
     * Converts an x, y, z, w quaternion into an axis and angle on joint.rx: angle = 2·acos(w),
     * axis = xyz / sin(angle/2). Example: (0, 0.7071, 0, 0.7071) gives s 0.7071, axis (0, 1, 0)
     * and 90 degrees.
     */
    private void applyQuaternionRotation(final Joint joint, final float[] value) {
        // Clamped because float noise can push w just past ±1, where acos returns NaN.
        final double w = Math.max(-1.0, Math.min(1.0, value[3]));
        final double sSquared = Math.max(0.0, 1.0 - w * w);
        // Near identity the axis is undefined (division by about zero), so the X axis is used and
        // the angle is about 0 or 360 degrees.
        if (sSquared < 1e-12) {
            joint.rx.setAxis(Rotate.X_AXIS);
        } else {
            final double s = Math.sqrt(sSquared);
            joint.rx.setAxis(new Point3D(value[0] / s, value[1] / s, value[2] / s));
        }
        final double angle = Math.toDegrees(2.0 * Math.acos(w));
        joint.rx.setAngle(mix(joint.rx.getAngle(), angle, weight));
    }

    /**
     * A translation track counts as a root-motion delta when its keyframes span more than 0.01 on
     * any axis: x moving from 0 to 2 gives range 2 and true. Fewer than two keyframes never count,
     * and if every keyframe is missing the ranges stay negative infinity and the result is false.
     */
    private boolean hasRootMotionDelta(final AnimationClip.KeyframeTrack track) {
        if (!"translation".equals(track.getPath())) {
            return false;
        }

        final float[] times = track.getTimes();
        if (times.length < 2) {
            return false;
        }

        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;

        for (int i = 0; i < times.length; i++) {
            final float[] value = getKeyframeValue(track, i, 3);
            if (value == null) {
                continue;
            }
            minX = Math.min(minX, value[0]);
            maxX = Math.max(maxX, value[0]);
            minY = Math.min(minY, value[1]);
            maxY = Math.max(maxY, value[1]);
            minZ = Math.min(minZ, value[2]);
            maxZ = Math.max(maxZ, value[2]);
        }

        final float xRange = maxX - minX;
        final float yRange = maxY - minY;
        final float zRange = maxZ - minZ;
        return Math.max(Math.max(xRange, yRange), zRange) > 0.01f;
    }

    private Joint findJointByName(final MeshBinding binding, final String name) {
        for (final Joint j : binding.joints) {
            // Linear search; the first joint with a matching id wins.
            if (name.equals(j.getId())) return j;
        }
        return null;
    }

    /**
     * Finds the index of the starting keyframe using binary search
     */
    private int findFrameIndex(float[] times, float t) {
        int low = 0;
        int high = times.length - 1;

        while (low < high) {
            int mid = low + (high - low) / 2;
            if (t < times[mid]) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }

        // Return the index of the keyframe before t
        return low - 1;
    }


    private float[] sampleTrack(AnimationClip.KeyframeTrack track, float t, int comps) {
        float[] times = track.getTimes();
        if (times.length == 0) return null;
        // Times before the first keyframe, or a single keyframe, hold the first value; times past
        // the last hold the last value.
        if (t <= times[0] || times.length == 1) return getKeyframeValue(track, 0, comps);
        if (t >= times[times.length - 1]) {
            return getKeyframeValue(track, times.length - 1, comps);
        }

        // Find the frame just before current time
        int frame = findFrameIndex(times, t);
        // Guards the frame + 1 read below against an index outside the interior range.
        if (frame < 0 || frame >= times.length - 1) return null;

        float t0 = times[frame];
        float t1 = times[frame + 1];
        // Fraction through the interval: t0 1, t1 2 and t 1.5 give 0.5; equal times give 0 instead
        // of dividing by zero.
        float alpha = (t1 == t0) ? 0 : (t - t0) / (t1 - t0);

        if (track.getInterpolation() == AnimationModel.Interpolation.STEP) {
            // STEP interpolation - use the value of the current frame
            return getKeyframeValue(track, frame, comps);
        }

        // Cubic spline is used only when the values hold in-tangent, value and out-tangent
        // triples; otherwise the linear path reads the flat layout.
        if (track.getInterpolation() == AnimationModel.Interpolation.CUBICSPLINE
            && hasCubicSplineValues(track, comps)) {
            return sampleCubicSpline(track, frame, alpha, t1 - t0, comps);
        }

        float[] val0 = getKeyframeValue(track, frame, comps);
        float[] val1 = getKeyframeValue(track, frame + 1, comps);

        if (val0 == null || val1 == null) return null;

        if ("rotation".equals(track.getPath())) {
            // Rotations are slerped along the shorter arc and renormalized; other paths are lerped
            // per component.
            return normalizeQuat(slerpQuat2(val0, val1, alpha));
        } else {
            float[] result = new float[comps];
            for (int i = 0; i < comps; i++) {
                result[i] = (float) lerp(val0[i], val1[i], alpha);
            }
            return result;
        }
    }

    /**
     * Keyframe k is stored as in-tangent, value, out-tangent, each comps long, so its value starts
     * at k·3·comps + comps; with comps 3 and frame 1 the reads start at 12, 15, 18 and 21. The
     * Hermite basis gives p0 at alpha 0 and p1 at alpha 1, and tangents are scaled by the interval
     * length delta.
     */
    private float[] sampleCubicSpline(AnimationClip.KeyframeTrack track, int frame, float alpha, float delta, int comps) {
        float[] values = track.getValues();
        int pointIndex = frame * comps * 3 + comps;
        int outTangentIndex = frame * comps * 3 + 2 * comps;
        int nextInTangentIndex = (frame + 1) * comps * 3;
        int nextPointIndex = (frame + 1) * comps * 3 + comps;
        int nextOutTangentIndex = (frame + 1) * comps * 3 + 2 * comps;

        // The end of the next keyframe's triple bounds every index read below.
        if (nextOutTangentIndex + comps > values.length) return null;

        float t2 = alpha * alpha;
        float t3 = t2 * alpha;

        float h00 = 2.0f * t3 - 3.0f * t2 + 1.0f;
        float h10 = t3 - 2.0f * t2 + alpha;
        float h01 = -2.0f * t3 + 3.0f * t2;
        float h11 = t3 - t2;

        float[] result = new float[comps];
        for (int i = 0; i < comps; i++) {
            float p0 = values[pointIndex + i];
            float m0 = values[outTangentIndex + i];
            float p1 = values[nextPointIndex + i];
            float m1 = values[nextInTangentIndex + i];

            result[i] = h00 * p0 + h10 * delta * m0 + h01 * p1 + h11 * delta * m1;
        }

        if ("rotation".equals(track.getPath())) {
            return normalizeQuat(result);
        }
        return result;
    }

    /**
     * Flat layout puts keyframe k at k·comps, spline layout skips the in-tangent: comps 4 and
     * keyframe 2 give 8 or 28. Out of range returns null, and copyOfRange gives a new array each
     * call.
     */
    private float[] getKeyframeValue(AnimationClip.KeyframeTrack track, int keyframe, int comps) {
        float[] values = track.getValues();
        int index = keyframe * comps;
        if (hasCubicSplineValues(track, comps)) {
            index = keyframe * comps * 3 + comps;
        }
        if (index < 0 || index + comps > values.length) {
            return null;
        }
        float[] result = Arrays.copyOfRange(values, index, index + comps);
        return "rotation".equals(track.getPath()) ? normalizeQuat(result) : result;
    }

    private boolean hasCubicSplineValues(final AnimationClip.KeyframeTrack track, final int comps) {
        // The layout is inferred from length: at least 3·comps floats per keyframe.
        return track.getInterpolation() == AnimationModel.Interpolation.CUBICSPLINE
            && track.getValues().length >= track.getTimes().length * comps * 3;
    }

    private int getComponentCount(String path) {
        // Throws for any other path; the constructor filters with shouldApplyTrack before calling
        // this.
        return switch (path) {
            case "translation", "scale" -> 3;
            case "rotation" -> 4;
            default -> throw new IllegalArgumentException("Unsupported path: " + path);
        };
    }

    private double lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Linear blend: a 4, b 8 and w 0.25 give 5.
     */
    private double mix(final double a, final double b, final double w) {
        return a * (1.0 - w) + b * w;
    }

    /**
     * Scale 1 returns the sample, scale 0 keeps the original, values between move part of the way.
     */
    private double scaledTranslationValue(final float value, final double originalValue, final double scale) {
        return originalValue + (value - originalValue) * scale;
    }

    private double originalTranslationX(final Joint joint) {
        // A GLTFJoint supplies its stored original translation; any other joint uses its current
        // translation instead.
        return joint instanceof final GLTFJoint j ? j.originalTranslationX : joint.t.getX();
    }

    private double originalTranslationY(final Joint joint) {
        return joint instanceof final GLTFJoint j ? j.originalTranslationY : joint.t.getY();
    }

    private double originalTranslationZ(final Joint joint) {
        return joint instanceof final GLTFJoint j ? j.originalTranslationZ : joint.t.getZ();
    }

    /**
     * Flips q1 in place when the dot product is negative, so the caller's array changes; above
     * 0.9995 it blends linearly and normalizes.
     */
    private float[] slerpQuat(float[] q0, float[] q1, float t) {
        double dot = q0[0] * q1[0] + q0[1] * q1[1] + q0[2] * q1[2] + q0[3] * q1[3];
        if (dot < 0) {
            for (int i = 0; i < 4; i++) q1[i] = -q1[i];
            dot = -dot;
        }

        if (dot > 0.9995f) {
            // Linear interpolation for very close quaternions
            float[] result = new float[4];
            for (int i = 0; i < 4; i++) {
                result[i] = q0[i] + t * (q1[i] - q0[i]);
            }
            return normalizeQuat(result);
        } else {
            // Spherical linear interpolation
            double theta0 = Math.acos(dot);
            double theta = theta0 * t;
            double sinTheta = Math.sin(theta);
            double sinTheta0 = Math.sin(theta0);
            double s0 = Math.cos(theta) - dot * sinTheta / sinTheta0;
            double s1 = sinTheta / sinTheta0;

            float[] result = new float[4];
            for (int i = 0; i < 4; i++) {
                result[i] = (float) (s0 * q0[i] + s1 * q1[i]);
            }
            return result;
        }
    }

    /**
     * Divides by the four-component length into a new array; a zero-length quaternion gives NaN
     * components.
     */
    private float[] normalizeQuat(float[] q) {
        double mag = Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
        return new float[]{
            (float)(q[0] / mag), (float)(q[1] / mag),
            (float)(q[2] / mag), (float)(q[3] / mag)
        };
    }

    /**
     * Leaves both inputs untouched and returns an unnormalized result. Identity and 90 degrees
     * about y, (0, 0.7071, 0, 0.7071), at t 0.5: dot 0.7071, omega π/4, s0 = s1 = 0.5412, giving
     * (0, 0.3827, 0, 0.9239), which is 45 degrees.
     */
    private float[] slerpQuat2(float[] a, float[] b, float t) {
        // Quaternion components
        float ax = a[0], ay = a[1], az = a[2], aw = a[3];
        float bx = b[0], by = b[1], bz = b[2], bw = b[3];

        // Calculate dot product
        float dot = ax * bx + ay * by + az * bz + aw * bw;

        // If dot product is negative, negate one of the quaternions
        // to take the shorter path around the rotation sphere
        if (dot < 0.0f) {
            bx = -bx; by = -by; bz = -bz; bw = -bw;
            dot = -dot;
        }

        float s0, s1;

        // If quaternions are very close, use linear interpolation
        // to avoid division by zero in sin(omega)
        final float epsilon = 1e-6f;
        // Past the threshold sin(omega) is about zero, so the weights fall back to plain linear
        // ones.
        if (1.0 - dot > epsilon) {
            // Standard SLERP when quaternions aren't too close
            float omega = (float) Math.acos(dot);
            float invSinOmega = 1.0f / (float) Math.sin(omega);

            s0 = (float) Math.sin((1.0 - t) * omega) * invSinOmega;
            s1 = (float) Math.sin(t * omega) * invSinOmega;
        } else {
            // Linear interpolation when quaternions are close
            s0 = 1.0f - t;
            s1 = t;
        }

        // Interpolate components
        float rx = s0 * ax + s1 * bx;
        float ry = s0 * ay + s1 * by;
        float rz = s0 * az + s1 * bz;
        float rw = s0 * aw + s1 * bw;

        return new float[]{rx, ry, rz, rw};
    }
}
