package org.cymetix.api.agent;

import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.Directory;

/**
 * {@code Agent} represents an actor that interacts with the mutable world, whether that actor is a human,
 * automation system, or elevated-privilege process. This base class defines the interface through which
 * proposals are issued to the system.
 * <p>
 * Subclasses supply the user-facing proposal label and may change the add/save policies used for proposals.
 * </p>
 * <p>
 * Privileged system services may make changes using {@link #getSuperUser()}.
 * </p>
 */
public abstract class Agent {


    /**
     * Creates a new object of the specified type using the provided name.
     *
     * @param n    the name of the object to create.
     * @param type the type of object to create.
     * @throws ProposalException if the object cannot be created or validation fails.
     */
    public void create(Name n, RRObjectType type) throws ProposalException {
        // Unlike the propose overloads, this sets no add or save policy, so the engine uses
        // whatever policy was last applied.
        Directory.getCurrentWorld().engine().create(n, type);
    }


    /**
     * Applies the provided {@link Proposal} to the current world, allowing both additions and saving.
     *
     * @param p the proposal to apply.
     * @throws ProposalException if the proposal fails validation or execution.
     * @throws IllegalArgumentException if the proposal's agent is not this agent.
     */
    public void propose(Proposal p) throws ProposalException {

        // This is an identity check: a proposal built for a different Agent instance is rejected,
        // even if that agent is of the same class.
        if (p.getAgent() != this) {
            throw new IllegalArgumentException("Proposal's agent does not match the agent that is trying to actually make the proposal.");
        }

        // The policies live on the shared engine and remain set after the call. They are reapplied
        // before every proposal because another agent, such as ImportSaveOnlyAgent, may have
        // turned adding off.
        Directory.getCurrentWorld().engine().setPolicyToAdd(true);
        Directory.getCurrentWorld().engine().setPolicyToSave(true);
        Directory.getCurrentWorld().engine().propose(p);

    }

    /**
     * Issues a proposal for a single {@link Factoid} on a given object.
     *
     * @param o the subject of the proposal.
     * @param f the factoid being proposed.
     * @throws ProposalException if the factoid is invalid or cannot be applied.
     */
    public void propose(RRObject o, Factoid f) throws ProposalException {

        // The policies are reset before proposing, for the same reason as in propose(Proposal).
        Directory.getCurrentWorld().engine().setPolicyToAdd(true);
        Directory.getCurrentWorld().engine().setPolicyToSave(true);
        Directory.getCurrentWorld().engine().propose(o, f, this);

    }

    /**
     * Proposes a batch of {@link Factoid} objects for an object.
     *
     * @param o         the subject of the proposal.
     * @param factoids  the set of factoids to apply.
     * @throws ProposalException if any factoid is invalid or causes failure.
     */
    public void propose(RRObject o, Iterable<Factoid> factoids) throws ProposalException {

        // The policies apply to the whole batch, since they are set once before the engine call.
        Directory.getCurrentWorld().engine().setPolicyToAdd(true);
        Directory.getCurrentWorld().engine().setPolicyToSave(true);
        Directory.getCurrentWorld().engine().propose(o, factoids, this);

    }

    /**
     * Proposes an operation on an object that carries no factoid payload.
     *
     * @param o the subject of the proposal.
     * @param v the empty payload.
     * @throws ProposalException if the operation fails or is invalid.
     */
    public void propose(RRObject o, org.cymetix.api.data.Void v) throws ProposalException {
        Directory.getCurrentWorld().engine().setPolicyToAdd(true);
        Directory.getCurrentWorld().engine().setPolicyToSave(true);
        Directory.getCurrentWorld().engine().propose(o, v, this);
    }

    /**
     * Returns the user-facing prompt label associated with this agent for proposal interaction.
     *
     * @return the prompt label for display.
     */
    public abstract String getProposalLabel();

    /**
     * A single shared instance is created when the class loads; getSuperUser always returns this
     * same object.
     */
    private static SuperUser superUser = new SuperUser();

    /**
     * Returns the global {@link SuperUser} instance.
     *
     * @return the privileged agent instance.
     */
    public static SuperUser getSuperUser() {
        return superUser;
    }

}
