package org.cymetix.api.agent;

import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.tools.BackgroundInjectionQueue;

/**
 * {@code SuperUser} is a privileged system agent, available through {@link Agent#getSuperUser()},
 * that can also propose interpolations.
 * <p>
 * The prompt label is "Change".
 * </p>
 */
public class SuperUser extends Agent {

    /**
     * Proposes a {@link ProposalForInterpolation} to the current world's engine.
     *
     * @param proposal the interpolation proposal to apply
     */
    public void propose(ProposalForInterpolation proposal) {
        // Unlike the Agent propose overloads, no add or save policy is set here; the engine keeps
        // whatever the last agent call applied.
        Directory.getCurrentWorld().engine().propose(proposal, this);
    }

    /**
     * Checks whether the {@link BackgroundInjectionQueue} is currently injecting.
     *
     * @return {@code true} if a background injection operation is currently in progress
     */
    public boolean isInterpolationProposalBeingInjected() {
        // Reads static queue state, so the result is the same regardless of which world or agent
        // asks.
        return BackgroundInjectionQueue.isInjecting();
    }

    /**
     * Returns the prompt label for this agent.
     *
     * @return the string "Change"
     */
    @Override
    public String getProposalLabel() {
        // Label shown for proposals made by the privileged agent.
        return "Change";
    }

}
