package org.cymetix.api.agent;

import java.io.Serializable;

/**
 * {@code ProposalHandler} defines a handler responsible for processing a {@link Proposal}.
 * The handler may notify a {@link ProposalListener} for further interaction.
 */
public interface ProposalHandler extends Serializable {

    /**
     * Handles a proposal.
     *
     * @param p the proposal to handle
     * @param listener the listener that may receive follow-up proposals
     * @throws ProposalException if the proposal fails
     */
    void handleProposal(Proposal p, ProposalListener listener) throws ProposalException;

}
