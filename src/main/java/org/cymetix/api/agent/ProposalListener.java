package org.cymetix.api.agent;

import java.util.List;

import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.World;

/**
 * {@code ProposalListener} serves as a coordination interface for proposal handling logic.
 * It provides hooks for alternate state streams, possibility proposals, missing reference retries,
 * and linked object reinterpolation.
 */
public interface ProposalListener {

    /**
     * Called when an alternate state stream should be proposed.
     *
     * @throws ProposalException if the proposal fails
     */
    void proposeAlternateStateStream() throws ProposalException;

    /**
     * Called with a set of possible proposals.
     *
     * @param possibilities the candidate proposals
     * @throws ProposalException if the proposal fails
     */
    void proposePossibilities(Iterable<Proposal> possibilities) throws ProposalException;

    /**
     * Called with a single possible proposal.
     *
     * @param possibility the proposal to consider
     * @throws ProposalException if the proposal fails
     */
    void proposePossibility(Proposal possibility) throws ProposalException;

    /**
     * Called if a proposal was missing a required reference and can be retried.
     *
     * @param proposalCouldntAdd the failed proposal to retry
     * @throws ProposalException if the retry fails
     */
    void proposeRetryingMissingReference(Proposal proposalCouldntAdd) throws ProposalException;

    /**
     * Marks an object to be re-interpolated at a later stage.
     *
     * @param object the object to mark for future processing
     */
    void markLinkedObjectForReinterpolation(RRObject object);

    /**
     * Returns all marked objects queued for reinterpolation.
     *
     * @return a list of objects to reprocess
     */
    List<RRObject> getAccumulatedLinkedObjectsForReinterpolation();

    /**
     * Returns all accumulated possibility proposals.
     *
     * @return a list of candidate proposals
     */
    List<Proposal> getAccumulatedPossibilityProposals();

    /**
     * Returns all accumulated retry proposals.
     *
     * @return a list of proposals to retry
     */
    List<Proposal> getAccumulatedRetryProposals();

    /**
     * Clears all stored possibility proposals.
     */
    void clearAccumulatedPossibilityProposals();

    /**
     * Clears all stored retry proposals.
     */
    void clearAccumulatedRetryProposals();

    /**
     * Clears the queue of linked objects marked for reinterpolation.
     */
    void clearAccumulatedLinkedObjectsForReinterpolation();

    /***
     * Returns the associated world.
     *
     * @return the associated {@link World}
     */
    World world();

}
