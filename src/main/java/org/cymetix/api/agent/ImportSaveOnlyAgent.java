package org.cymetix.api.agent;

import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.Directory;

/**
 * {@code ImportSaveOnlyAgent} is a specialized {@link Agent} used for data import operations.
 * Its proposals are made with the engine's add policy turned off and the save policy turned on.
 * <p>
 * Unlike the base agent, it does not check that a proposal's agent matches itself.
 * </p>
 */
public class ImportSaveOnlyAgent extends Agent {

    /**
     * Creates a new object within the world using the default behavior.
     *
     * @param n     the name of the object to create
     * @param type  the type of object to create
     * @throws ProposalException if creation fails
     */
    @Override
    public void create(Name n, RRObjectType type) throws ProposalException {
        // Like the base class, this leaves the engine's add and save policies unchanged.
        Directory.getCurrentWorld().engine().create(n, type);
    }

    /**
     * Applies a proposal with adding disabled and saving enabled.
     *
     * @param p the proposal to apply
     * @throws ProposalException if the proposal fails or violates constraints
     */
    @Override
    public void propose(Proposal p) throws ProposalException {
        // Adding is turned off before proposing. The engine keeps this policy until the next agent
        // call resets it, and SuperUser.propose(ProposalForInterpolation) does not reset it. No
        // agent-identity check is made on the proposal here.
        Directory.getCurrentWorld().engine().setPolicyToAdd(false);
        Directory.getCurrentWorld().engine().setPolicyToSave(true);
        Directory.getCurrentWorld().engine().propose(p);
    }

    /**
     * Proposes a single factoid with adding disabled and saving enabled.
     *
     * @param o the object being proposed for change
     * @param f the new or updated factoid
     * @throws ProposalException if the update violates import rules
     */
    @Override
    public void propose(RRObject o, Factoid f) throws ProposalException {
        // Same policy as propose(Proposal): adding off, saving on, both set before the engine
        // call.
        Directory.getCurrentWorld().engine().setPolicyToAdd(false);
        Directory.getCurrentWorld().engine().setPolicyToSave(true);
        Directory.getCurrentWorld().engine().propose(o, f, this);
    }

    /**
     * Proposes a collection of factoids with adding disabled and saving enabled.
     *
     * @param o         the object to update
     * @param factoids  the collection of factoids to apply
     * @throws ProposalException if the update violates import rules
     */
    @Override
    public void propose(RRObject o, Iterable<Factoid> factoids) throws ProposalException {
        // The policies are set once for the whole batch of factoids.
        Directory.getCurrentWorld().engine().setPolicyToAdd(false);
        Directory.getCurrentWorld().engine().setPolicyToSave(true);
        Directory.getCurrentWorld().engine().propose(o, factoids, this);
    }

    /**
     * Proposes an operation without a factoid payload, with adding disabled and saving enabled.
     *
     * @param o the object to update
     * @param v the empty payload
     * @throws ProposalException if the update violates import rules
     */
    @Override
    public void propose(RRObject o, org.cymetix.api.data.Void v) throws ProposalException {
        // The same policy order as the other overloads, applied to a proposal with no factoid
        // payload.
        Directory.getCurrentWorld().engine().setPolicyToAdd(false);
        Directory.getCurrentWorld().engine().setPolicyToSave(true);
        Directory.getCurrentWorld().engine().propose(o, v, this);
    }

    /**
     * Returns the prompt label for this agent.
     *
     * @return the string "Done"
     */
    @Override
    public String getProposalLabel() {
        // The same label that Contributor uses.
        return "Done";
    }
}
