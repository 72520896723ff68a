/*
 * Plays one randomly chosen clip from a set of animation clips on an AnimationMixer, retargeted to
 * the mixer's skinned mesh. The constructor starts loading every URL. makeCurrent waits for the
 * clips, then the shared rest-pose skeleton, then a background retarget, and only then activates
 * the clip, crossfading from a prior action that supports it. Each asynchronous step resumes
 * through Platform.runLater and stops if the action was disposed or a newer makeCurrent or stop
 * changed activationRequestId.
 */
package org.cymetix.manager.display.render3d.event;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.Node;

import org.cymetix.manager.display.render3d.Pattern3DController;
import org.cymetix.manager.display.render3d.lib.AnimationAction;
import org.cymetix.manager.display.render3d.lib.AnimationClip;
import org.cymetix.manager.display.render3d.lib.AnimationMixer;
import org.cymetix.manager.display.render3d.lib.SkeletonHelper;
import org.cymetix.manager.display.render3d.lib.THREE;

public class RREventSimpleAnimationAction implements RREventAction, RREventAction.CrossFadeAction {
    private static final Logger log = Logger.getLogger("RREventSimpleAnimationAction");

    private static final float fade_duration = 0.2f;
    public final ArrayList<AnimationClip> clips = new ArrayList<>(1);
    /**
     * These run once, on the JavaFX thread, when every URL has finished loading and at least one
     * clip succeeded.
     */
    private final ArrayList<Runnable> onLoad = new ArrayList<>();

    private AnimationClip currentclip = null;
	private boolean shouldLoop = true;
	private Node o3d;
    /**
     * Token for the latest activation request, checked at every async step; for example, after
     * makeCurrent sets it to 1 and stop raises it to 2, the pending steps of request 1 return
     * without playing.
     */
    private long activationRequestId = 0;
    private boolean disposed = false;

    protected RREventSimpleAnimationAction(Node o3d, String animation_url) {
		this.o3d = o3d;
        loadAnimations(List.of(animation_url));
    }

    protected RREventSimpleAnimationAction(Node o3d, List<String> animation_urls) {
        this.o3d = o3d;
        loadAnimations(animation_urls);
    }

    @Override
    public AnimationAction getCurrent(AnimationMixer mixer) {
        return currentclip==null ? null : mixer.clipAction(currentclip);
    }

    @Override
    public void makeCurrent(AnimationMixer mixer) {
        makeCurrent(mixer, null);
    }

    @Override
    public void makeCurrent(AnimationMixer mixer, RREventAction crossfadeWithPrior) {
        long requestId = ++activationRequestId;
        makeCurrent(mixer, crossfadeWithPrior, requestId);
    }

    private void makeCurrent(AnimationMixer mixer, RREventAction crossfadeWithPrior, long requestId) {
        if (disposed || mixer == null || mixer.getRoot() == null) return;
        if (requestId != activationRequestId) return;
        if (clips.isEmpty()) {
            // Replays this request after loading; the captured requestId still lets a later
            // makeCurrent or stop cancel it.
            onLoad.add(() -> makeCurrent(mixer, crossfadeWithPrior, requestId));
            return;
        }
        // The rest-pose skeleton is loaded once and shared by every action.
        AnimationAssistant.getRestPoseSkeleton().whenComplete((restPoseSkeleton, failure) ->
                Platform.runLater(() -> {
                    if (disposed || requestId != activationRequestId || mixer.getRoot() == null) return;
                    if (failure != null) {
                        log.severe(() -> "Unable to load rest-pose skeleton: " + failure.getMessage());
                        return;
                    }
                    makeCurrent(mixer, crossfadeWithPrior, restPoseSkeleton, requestId);
                }));
    }

    private void makeCurrent(
            AnimationMixer mixer,
            RREventAction crossfadeWithPrior,
            SkeletonHelper restPoseSkeleton,
            long requestId) {
        if (disposed || requestId != activationRequestId || mixer.getRoot() == null) return;
        // Uniform random pick: with 3 clips, a draw of 0.7 gives (int) 2.1, which is index 2.
        AnimationClip clip = clips.get((int) (Math.random() * clips.size()));
        // getSkeleton throws synchronously when the mixer root has no skinned mesh; that exception
        // is caught and logged below.
        try {
            AnimationAssistant.retargetClipAsync(
                    AnimationAssistant.getSkeleton(mixer),
                    restPoseSkeleton,
                    clip
            ).whenComplete((retargetedClip, failure) ->
                    Platform.runLater(() -> {
                        if (disposed || requestId != activationRequestId
                                || mixer.getRoot() == null) return;
                        if (failure != null) {
                            log.severe(() -> "Unable to retarget animation: "
                                    + failure.getMessage());
                            return;
                        }
                        activateClip(mixer, crossfadeWithPrior, retargetedClip);
                    }));
        } catch (Exception ex) {
            log.severe(() -> "Unable to retarget animation: " + ex.getMessage());
        }
    }

    private void activateClip(
            AnimationMixer mixer,
            RREventAction crossfadeWithPrior,
            AnimationClip retargetedClip) {
        // A "fadein" mixer property overrides the 0.2 s default for this activation only, because
        // the property is reset to 0.2 at the end.
        float duration = (mixer.hasProperty("fadein")) ? (float) mixer.getProperty("fadein")
                : fade_duration;
        currentclip = retargetedClip;
        AnimationAction currentaction = mixer.clipAction(currentclip);
        // Looping actions repeat up to 10,000,000 times; otherwise they play once.
        currentaction.reset()
                .setLoop(shouldLoop
                                ? THREE.LoopRepeat
                                : THREE.LoopOnce,
                        shouldLoop ? 10_000_000 : 1);
        currentaction.enabled = true;
        currentaction.paused = false;
        currentaction.reset().setEffectiveTimeScale(1.0).setEffectiveWeight(1.0);
        // Crossfades only when the prior action exposes its current mixer action; otherwise this
        // clip simply fades in.
        if (crossfadeWithPrior instanceof CrossFadeAction crossfade) {
            AnimationAction crossfadeaction = crossfade.getCurrent(mixer);
            currentaction.crossFadeFrom(crossfadeaction, duration, true).play();
        } else {
            currentaction.fadeIn(duration).play();
        }
        mixer.setProperty("fadein", fade_duration);
    }

    @Override
    public void stop(AnimationMixer mixer) {
        // Raised even when nothing is playing, so queued or in-flight activations are cancelled
        // too. The fade-out always takes 0.2 s and ignores the mixer's fadein property.
        activationRequestId++;
        if (mixer == null
                || mixer.getRoot() == null
                || currentclip == null) return;
        float duration = fade_duration;
        AnimationAction currentaction = mixer.clipAction(currentclip);
        currentaction.fadeOut(duration);
        currentclip = null;
    }

    @Override
    public void update(Pattern3DController controller, double timestep) {
        return;
    }

    @Override
    public double updateWithinDistance() {
        return 500;
    }

    @Override
    public void dispose() {
        // Pending load and activation callbacks check this flag and stop; clips that finish
        // loading afterwards are discarded.
        disposed = true;
        activationRequestId++;
    }

    /**
     * Returns this for chaining; runnables must be added before loading finishes, because the list
     * runs only when the last URL completes.
     */
    public RREventSimpleAnimationAction onLoad(Runnable r) {
        onLoad.add(r);
        return this;
    }

    private void loadAnimations(List<String> animation_urls) {
        int clip_count_to_load = animation_urls.size();
        // A one-element array lets the runLater lambdas update the count, which changes only on
        // the JavaFX thread.
        int[] clip_count_loaded = {0};
        animation_urls.forEach((animation_url) -> {
            AnimationAssistant.getAnimation(animation_url).whenComplete((loadedclip, failure) ->
                    Platform.runLater(() -> {
                        if (disposed) return;
                        if (failure == null) {
                            clips.add(loadedclip);
                        } else {
                            log.severe(() -> "Unable to load animation: " + failure.getMessage());
                        }
                        clip_count_loaded[0]++;
                        // With 3 URLs and one failure, the third completion brings the count to 3
                        // with 2 clips, so onLoad runs; if every load fails, onLoad never runs.
                        if (clip_count_loaded[0] == clip_count_to_load && !clips.isEmpty()) {
                            onLoad.forEach(Runnable::run);
                        }
                    }));
        });
    }
}
