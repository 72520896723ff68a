/*
 * Decides from the agent's type alone whether a proposal may proceed; the world and the proposal
 * are not consulted.
 */
package org.cymetix.kernal.engine.tools;

import org.cymetix.api.agent.Agent;
import org.cymetix.api.agent.Contributor;
import org.cymetix.api.agent.LocalHuman;
import org.cymetix.api.agent.Observer;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.SuperUser;
import org.cymetix.api.world.World;

public class PermissionAssistant {

    /**
     * Returns true for SuperUser, Contributor and LocalHuman, tested in that order. It throws
     * PermissionException for an Observer, for any other agent and for null, because instanceof is
     * false for null; it never returns false.
     */
    public static boolean check(World world, Agent agent, Proposal proposal)
            throws ProposalException.PermissionException
    {
        if (agent instanceof SuperUser) {
            return true;
        } else if (agent instanceof Contributor) {
            return true;
        } else if (agent instanceof LocalHuman) {
            return true;
        } else if (agent instanceof Observer) {
            throw new ProposalException.PermissionException("Insufficient permissions for this proposal.");
        }

        throw new ProposalException.PermissionException("Insufficient permissions for this proposal.");
    }

}
