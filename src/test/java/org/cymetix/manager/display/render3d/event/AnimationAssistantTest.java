/*
 * Tests retargetClip, which moves a clip made for one skeleton onto another, and
 * Pattern3DController.play. Two skeletons are built with the same four bones but different rest
 * positions and units. A hips translation track and a left-arm rotation track are retargeted. The
 * test checks that the hips move in target units and, by rotating a vector with the quaternion
 * formula below, that the target forearm now points where the source's does.
 */
package org.cymetix.manager.display.render3d.event;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.cymetix.manager.display.render3d.Pattern3DController;
import org.cymetix.manager.display.render3d.lib.AnimationClip;
import org.cymetix.manager.display.render3d.lib.AnimationMixer;
import org.cymetix.manager.display.render3d.lib.SkeletonHelper;
import org.cymetix.manager.display.render3d.lib.SkeletonHelper.Bone;
import org.cymetix.manager.display.render3d.lib.SkeletonHelper.QuaternionData;
import org.cymetix.manager.display.render3d.lib.SkeletonUtils.Vec3;
import org.junit.jupiter.api.Test;

/**
 * A clip made for a skeleton with its arm held out (in centimetres) is retargeted onto one with
 * its arm hanging down (in metres).
 */
class AnimationAssistantTest {

    /**
     * The identity rotation, with w last.
     */
    private static final QuaternionData NONE = new QuaternionData(0, 0, 0, 1);
    /**
     * Unit scale on every axis.
     */
    private static final Vec3 ONE = new Vec3(1, 1, 1);

    /**
     * A chain of Hips, LeftArm, LeftForeArm and LeftHand, each bone's parent being the one before
     * it (-1 for the root); only the hips, forearm and hand offsets vary, and LeftArm sits at 0.1
     * along x in both skeletons.
     */
    private static SkeletonHelper skeleton(Vec3 hips, Vec3 foreArm, Vec3 hand) {
        return new SkeletonHelper(List.of(
                new Bone("Hips", -1, hips, NONE, ONE),
                new Bone("LeftArm", 0, new Vec3(0.1, 0, 0), NONE, ONE),
                new Bone("LeftForeArm", 1, foreArm, NONE, ONE),
                new Bone("LeftHand", 2, hand, NONE, ONE)), true);
    }

    private static AnimationClip.KeyframeTrack track(AnimationClip clip, String bone, String path) {
        // Finds a track by bone and property, or returns null when the result has none.
        return clip.getTracks().stream()
                .filter(t -> bone.equals(t.getTargetName()) && path.equals(t.getPath()))
                .findFirst().orElse(null);
    }

    @Test
    void retargetMovesTheHipsInTargetUnitsAndLinesTheArmsUp() {
        SkeletonHelper source = skeleton(new Vec3(0, 100, 0), new Vec3(30, 0, 0), new Vec3(25, 0, 0));
        // The source forearm and hand lie along +x in centimetres; the target's hang along -y in
        // metres.
        SkeletonHelper target = skeleton(new Vec3(0, 0.9, 0), new Vec3(0, -0.3, 0), new Vec3(0, -0.25, 0));
        List<AnimationClip.KeyframeTrack> tracks = new ArrayList<>();
        // Two keyframes at times 0 and 1, with three values per frame for x, y and z, so the hips
        // rise from 100 to 200.
        tracks.add(new AnimationClip.KeyframeTrack("Hips", "translation", new float[] {0, 1}, new float[] {0, 100, 0, 0, 200, 0}));
        // Four values per frame, x, y, z and w; both frames hold the identity, so any rotation in
        // the result comes from the difference between the two rest poses.
        tracks.add(new AnimationClip.KeyframeTrack("LeftArm", "rotation", new float[] {0, 1}, new float[] {0, 0, 0, 1, 0, 0, 0, 1}));

        AnimationClip result = AnimationAssistant.retargetClip(target, source, new AnimationClip(tracks, 1, "walk"));

        // moved 100 cm from the first frame: 1 m, on top of the target's own hip height
        AnimationClip.KeyframeTrack hips = track(result, "Hips", "translation");
        assertNotNull(hips);
        assertArrayEquals(new float[] {0, 0.9f, 0, 0, 1.9f, 0}, hips.getValues(), 1e-5f);

        // the source holds its arm out along +x, so the target's forearm now points that way too
        float[] q = track(result, "LeftArm", "rotation").getValues();
        // The target forearm's rest direction, straight down -y, turned by the first frame's
        // rotation.
        double[] direction = rotate(q[0], q[1], q[2], q[3], 0, -1, 0);
        // It comes out as (1, 0, 0): along +x, like the source's forearm.
        assertEquals(1, direction[0], 1e-5);
        assertEquals(0, direction[1], 1e-5);
        assertEquals(0, direction[2], 1e-5);
    }

    /** Before any 3D view has started JavaFX, play runs on the calling thread. */
    @Test
    void playSwitchesTheActionBeforeJavaFxHasStarted() {
        RREventAction talk = new RREventAction() {
            public void makeCurrent(AnimationMixer mixer) {}
            public void stop(AnimationMixer mixer) {}
            public void update(Pattern3DController controller, double timestep) {}
            public double updateWithinDistance() { return 100; }
            public void dispose() {}
        };
        Pattern3DController controller = new Pattern3DController();
        controller.play(talk);
        // This holds straight after the call only because play ran on this thread.
        assertSame(talk, controller.currentEventAction());
    }

    /** v + 2w(u×v) + 2u×(u×v) for a unit quaternion (u, w). */
    private static double[] rotate(double x, double y, double z, double w, double vx, double vy, double vz) {
        // c = u × v.
        double cx = y * vz - z * vy, cy = z * vx - x * vz, cz = x * vy - y * vx;
        // cc = u × c = u × (u × v).
        double ccx = y * cz - z * cy, ccy = z * cx - x * cz, ccz = x * cy - y * cx;
        // For the identity (0, 0, 0, 1) both cross products are zero, so v comes back unchanged.
        return new double[] {vx + 2 * (w * cx + ccx), vy + 2 * (w * cy + ccy), vz + 2 * (w * cz + ccz)};
    }
}
