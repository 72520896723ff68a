/*
 * Contract for per-event actions: activate and stop on an animation mixer, per-step updates, an
 * update distance, and disposal.
 */
package org.cymetix.manager.display.render3d.event;

import org.cymetix.manager.display.render3d.Pattern3DController;
import org.cymetix.manager.display.render3d.lib.AnimationAction;
import org.cymetix.manager.display.render3d.lib.AnimationMixer;

public interface RREventAction {
    void makeCurrent(AnimationMixer mixer);
    void stop(AnimationMixer mixer);
    void update(Pattern3DController controller, double timestep);
    double updateWithinDistance();
    void dispose();

    /**
     * Implemented by actions that can be crossfaded from, exposing their current mixer action.
     */
    public interface CrossFadeAction {
        public AnimationAction getCurrent(AnimationMixer mixer);
        public void makeCurrent(AnimationMixer mixer, RREventAction crossfadeWithPrior);
    }
}
