/*
 * Event action that forwards each update and its timestep to the given handler; mixer activation,
 * stop and dispose do nothing.
 */
package org.cymetix.manager.display.render3d.event;

import java.util.function.BiConsumer;

import org.cymetix.manager.display.render3d.Pattern3DController;
import org.cymetix.manager.display.render3d.lib.AnimationMixer;

public class RREventSimpleAction implements RREventAction {

    /**
     * Receives the controller and the timestep from every update call.
     */
    BiConsumer<Pattern3DController, Double> handler;

    public RREventSimpleAction(BiConsumer<Pattern3DController, Double> handler) {
        this.handler = handler;
    }

    @Override
    public void makeCurrent(AnimationMixer mixer) {
        return;
    }

    @Override
    public void stop(AnimationMixer mixer) {
        return;
    }

    @Override
    public void update(Pattern3DController controller, double timestep) {
        handler.accept(controller, timestep);
    }

    @Override
    public double updateWithinDistance() {
        // Returns 10000, compared with 500 for RREventSimpleAnimationAction.
        return 10000;
    }

    @Override
    public void dispose() {
    }
}
