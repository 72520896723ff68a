/*
 * Loads, caches and retargets skeletal animation clips for JavaFX scene nodes. Clip loads and
 * retargeting run on a virtual-thread executor, with one shared future per clip URL and one lazily
 * created future for the rest-pose skeleton read from JSON. A caller takes the skeleton of a
 * node's first GLTF skinned mesh as the target and the rest-pose skeleton as the source.
 * retargetClipAsync snapshots both skeletons and the clip before queueing retargetClip, which maps
 * bones by equal name and then shifts the Hips translation by the target's hip rest position.
 */
package org.cymetix.manager.display.render3d.event;

import jakarta.json.Json;
import jakarta.json.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.Node;

import org.cymetix.kernal.io.InstalledFile;
import org.cymetix.kernal.io.file.GLTFMesh;
import org.cymetix.manager.display.render3d.lib.AnimationClip;
import org.cymetix.manager.display.render3d.lib.AnimationMixer;
import org.cymetix.manager.display.render3d.lib.SkeletonHelper;
import org.cymetix.manager.display.render3d.lib.SkeletonUtils;

public class AnimationAssistant {
    private static final Logger log = Logger.getLogger("AnimationAssistant");

    private static final String REST_POSE_SKELETON_URL =
            "/lib/assets/models/animations/AnimationRestPose.json";
    /**
     * Each submitted task gets its own virtual thread; both clip loading and retargeting run here.
     */
    private static final ExecutorService animationExecutor =
            Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Keyed by the URL as given, before the /lib/ rewrite, so "/lib/a" and "/a" are separate
     * entries. Holds in-flight and finished loads alike; failed ones are evicted.
     */
    private static final Map<String, CompletableFuture<AnimationClip>> animation_clip_cache =
            new ConcurrentHashMap<>();
    private static volatile CompletableFuture<SkeletonHelper> rest_pose_skeleton = null;

    /**
     * Concurrent callers for the same URL share one future, and a successful clip is served from
     * the cache afterwards.
     */
    public static CompletableFuture<AnimationClip> getAnimation(String animation_url) {
        return animation_clip_cache.computeIfAbsent(animation_url, url -> {
            CompletableFuture<AnimationClip> future = CompletableFuture.supplyAsync(() -> {
                try {
                    return loadAnimationSynchronous(url);
                } catch (IOException ex) {
                    // Wrapping keeps the checked IOException as the cause; loadAnimation unwraps
                    // it again for reporting.
                    throw new java.util.concurrent.CompletionException(ex);
                }
            }, animationExecutor);
            // A failed load is evicted so the next call retries; the two-argument remove drops the
            // entry only if it still maps to this future.
            future.whenComplete((clip, failure) -> {
                if (failure != null) animation_clip_cache.remove(url, future);
            });
            return future;
        });
    }

    public static void loadAnimation(String animation_url, Consumer<AnimationClip> callback) {
        // The callback and all error reporting run on the JavaFX thread; on failure the callback
        // is never called, and the error is only printed.
        getAnimation(animation_url).whenComplete((clip, failure) -> Platform.runLater(() -> {
            if (failure != null) {
                Throwable report = failure instanceof java.util.concurrent.CompletionException
                        && failure.getCause() != null ? failure.getCause() : failure;
                System.out.println("Animation Error: " + animation_url);
                report.printStackTrace();
                return;
            }
            // Exceptions from the callback are caught so they are printed with the URL instead of
            // escaping the runLater task.
            try {
                callback.accept(clip);
            } catch(Exception ex) {
                System.out.println("Animation Error: " + animation_url);
                ex.printStackTrace();
            }
        }));
    }

    /**
     * Double-checked locking: the lock is taken only while no future exists, and only one load is
     * ever started. A failed load stays in the field, so later calls get the same failed future.
     */
    public static CompletableFuture<SkeletonHelper> getRestPoseSkeleton() {
        CompletableFuture<SkeletonHelper> future = rest_pose_skeleton;
        if (future == null) {
            synchronized (AnimationAssistant.class) {
                future = rest_pose_skeleton;
                if (future == null) {
                    future = CompletableFuture.supplyAsync(() -> {
                        try {
                            return loadRestPoseSkeletonJSON(REST_POSE_SKELETON_URL);
                        } catch (IOException ex) {
                            throw new java.util.concurrent.CompletionException(ex);
                        }
                    }, animationExecutor);
                    rest_pose_skeleton = future;
                }
            }
        }
        return future;
    }

    /**
     * Throws IllegalStateException for a null mixer; otherwise searches the mixer's root node.
     */
    public static SkeletonHelper getSkeleton(AnimationMixer mixer) {
        if (mixer == null) throw new IllegalStateException("Unable to retarget animation because the mixer is null.");
        return getSkeleton(mixer.getRoot());
    }

    /**
     * Uses the first GLTFMesh found by a depth-first walk of the node tree and throws when there
     * is none.
     */
    public static SkeletonHelper getSkeleton(Node o3d) {
        GLTFMesh mesh = findGltfMesh(o3d);
        if (mesh == null) throw new IllegalStateException("Unable to retarget animation because the mixer root has no skinned mesh.");
        return new SkeletonHelper(mesh);
    }

    /**
     * String.replace rewrites every "/lib/", so the default path becomes
     * /assets/models/animations/AnimationRestPose.json before InstalledFile resolves it. The
     * stream and the JSON reader are closed on return and on failure.
     */
    public static SkeletonHelper loadRestPoseSkeletonJSON(String animation_url) throws IOException {
        String url = animation_url.replace("/lib/", "/");
        try (InputStream is = new InstalledFile(url).toInputStream();
                JsonReader reader = Json.createReader(is)) {
            return loadRestPoseSkeletonJSON(reader.readObject());
        }
    }

    public static CompletableFuture<AnimationClip> retargetClipAsync(
            SkeletonHelper target,
            SkeletonHelper source,
            AnimationClip clip) {
        // Snapshots are taken on the calling thread before the task is queued; the times and
        // values arrays are cloned, so edits to either clip's arrays do not reach the other.
        SkeletonHelper targetSnapshot = target.snapshotRestPose();
        SkeletonHelper sourceSnapshot = source.snapshotRestPose();
        java.util.ArrayList<AnimationClip.KeyframeTrack> tracks =
                new java.util.ArrayList<>(clip.getTracks().size());
        for (AnimationClip.KeyframeTrack track : clip.getTracks()) {
            tracks.add(new AnimationClip.KeyframeTrack(
                    track.getTargetName(),
                    track.getPath(),
                    track.getTimes().clone(),
                    track.getValues().clone(),
                    track.getInterpolation()));
        }
        AnimationClip clipSnapshot =
                new AnimationClip(tracks, clip.getDuration(), clip.getName());
        return CompletableFuture.supplyAsync(
                () -> retargetClip(targetSnapshot, sourceSnapshot, clipSnapshot),
                animationExecutor);
    }

    /**
     * Every named target bone is mapped to the source bone with the same name, so both skeletons
     * need matching names; unnamed bones stay unmapped.
     */
    public static AnimationClip retargetClip(
            SkeletonHelper target,
            SkeletonHelper source,
            AnimationClip clip) {
        SkeletonUtils.RetargetOptions options = new SkeletonUtils.RetargetOptions();
        for (SkeletonHelper.Bone bone : target.getBones()) {
            if (bone.getName() != null)
                options.mapBone(bone.getName(), bone.getName());
        }
        // Hips is passed as the hip bone, along with first-frame positions and a 0.01 scale; the
        // left and right arm chains get rest-pose offsets before retargeting.
        options.hip = "Hips";
        options.useFirstFramePosition = true;
        options.scale = 0.01;
        SkeletonUtils.addRestPoseOffsets(target, source, options, List.of(
                List.of("LeftArm", "LeftForeArm", "LeftHand"),
                List.of("RightArm", "RightForeArm", "RightHand")));
        AnimationClip retargetedClip = SkeletonUtils.retargetClip(target, source, clip, options);
        addHipRestPosition(target, retargetedClip);
        return retargetedClip;
    }

    /**
     * Edits the retargeted clip's Hips translation tracks in place, adding the target's Hips rest
     * translation to each x,y,z triple. If there is no Hips bone, the clip is left unchanged.
     */
    private static void addHipRestPosition(SkeletonHelper target, AnimationClip retargetedClip) {
        SkeletonHelper.Bone hips = target.getBoneByName("Hips");
        if (hips == null) return;
        SkeletonUtils.Vec3 hipPosition = hips.getRestTranslation();
        for (AnimationClip.KeyframeTrack track : retargetedClip.getTracks()) {
            if (!"Hips".equals(track.getTargetName())
                    || !"translation".equals(track.getPath())) continue;
            float[] values = track.getValues();
            // Steps one xyz triple at a time and skips a trailing partial triple; for example, 7
            // values update indices 0 to 5 and leave index 6.
            for (int i = 0; i + 2 < values.length; i += 3) {
                values[i] += hipPosition.x;
                values[i + 1] += hipPosition.y;
                values[i + 2] += hipPosition.z;
            }
        }
    }

    private static AnimationClip loadAnimationSynchronous(String animation_url) throws IOException {
        String url = animation_url.replace("/lib/", "/");
        File modelfile = new InstalledFile(url).toFile();
        return org.cymetix.kernal.io.file.GLTFAnimation.load(modelfile);
    }

    /**
     * Needs a non-empty bones array, or it throws. Bone name defaults to "", parent to -1,
     * translation to 0,0,0, rotation to 0,0,0,1 and scale to 1,1,1; each bone takes the inverse
     * bind matrix at its own index.
     */
    private static org.cymetix.manager.display.render3d.lib.SkeletonHelper loadRestPoseSkeletonJSON(
            jakarta.json.JsonObject data) {
        jakarta.json.JsonArray bonesJson = data.getJsonArray("bones");
        if (bonesJson == null || bonesJson.isEmpty()) {
            throw new IllegalArgumentException("No rest-pose skeleton data was provided.");
        }
        java.util.ArrayList<org.cymetix.manager.display.render3d.lib.SkeletonHelper.Bone> bones =
                new java.util.ArrayList<>(bonesJson.size());
        jakarta.json.JsonArray inverseBindMatrices = data.getJsonArray("inverseBindMatrices");
        for (int i = 0; i < bonesJson.size(); i++) {
            jakarta.json.JsonObject boneJson = bonesJson.getJsonObject(i);
            bones.add(new org.cymetix.manager.display.render3d.lib.SkeletonHelper.Bone(
                    boneJson.getString("name", ""),
                    boneJson.getInt("parent", -1),
                    vector(boneJson.getJsonArray("translation"), 0, 0, 0),
                    quaternion(boneJson.getJsonArray("rotation")),
                    vector(boneJson.getJsonArray("scale"), 1, 1, 1),
                    bindMatrix(inverseBindMatrices, i)));
        }
        return new org.cymetix.manager.display.render3d.lib.SkeletonHelper(bones, true);
    }

    private static org.cymetix.manager.display.render3d.lib.SkeletonUtils.Mat4 bindMatrix(
            jakarta.json.JsonArray inverseBindMatrices, int index) {
        // Returns null when the matrix list is missing, the index is past its end, or the entry is
        // not exactly 16 numbers; otherwise the stored matrix goes through invert().
        if (inverseBindMatrices == null || index >= inverseBindMatrices.size()) return null;
        jakarta.json.JsonArray matrixJson = inverseBindMatrices.getJsonArray(index);
        if (matrixJson == null || matrixJson.size() != 16) return null;
        double[] values = new double[16];
        for (int i = 0; i < values.length; i++) values[i] = matrixJson.getJsonNumber(i).doubleValue();
        return new org.cymetix.manager.display.render3d.lib.SkeletonUtils.Mat4(values).invert();
    }

    private static org.cymetix.manager.display.render3d.lib.SkeletonUtils.Vec3 vector(
            jakarta.json.JsonArray values, double defaultX, double defaultY, double defaultZ) {
        // Fewer than three entries fall back to the given defaults; entries beyond the third are
        // ignored.
        if (values == null || values.size() < 3) {
            return new org.cymetix.manager.display.render3d.lib.SkeletonUtils.Vec3(
                    defaultX, defaultY, defaultZ);
        }
        return new org.cymetix.manager.display.render3d.lib.SkeletonUtils.Vec3(
                number(values, 0),
                number(values, 1),
                number(values, 2));
    }

    private static org.cymetix.manager.display.render3d.lib.SkeletonHelper.QuaternionData quaternion(
            jakarta.json.JsonArray values) {
        // Fewer than four components give the identity rotation (0, 0, 0, 1).
        if (values == null || values.size() < 4) {
            return new org.cymetix.manager.display.render3d.lib.SkeletonHelper.QuaternionData(
                    0, 0, 0, 1);
        }
        return new org.cymetix.manager.display.render3d.lib.SkeletonHelper.QuaternionData(
                number(values, 0),
                number(values, 1),
                number(values, 2),
                number(values, 3));
    }

    /**
     * JsonArray.getJsonNumber throws ClassCastException when the entry is not a JSON number.
     */
    private static double number(jakarta.json.JsonArray values, int index) {
        return values.getJsonNumber(index).doubleValue();
    }

    private static org.cymetix.kernal.io.file.GLTFMesh findGltfMesh(Node node) {
        // Pre-order search: a node's own mesh is checked before its children, and the first match
        // in child order wins; returns null when the subtree has none.
        if (node instanceof org.fxyz3d.shapes.polygon.PolygonMeshView meshView
                && meshView.getMesh() instanceof org.cymetix.kernal.io.file.GLTFMesh mesh) {
            return mesh;
        }
        if (node instanceof javafx.scene.Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                org.cymetix.kernal.io.file.GLTFMesh childMesh = findGltfMesh(child);
                if (childMesh != null) {
                    return childMesh;
                }
            }
        }
        return null;
    }
}
