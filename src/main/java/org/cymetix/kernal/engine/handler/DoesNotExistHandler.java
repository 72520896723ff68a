/*
 * Handles a does-not-exist proposal by recording its first factoid on the proposer's timeline as a
 * date on which the object did not exist.
 */
package org.cymetix.kernal.engine.handler;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;

@MetaDataAnnotations.HistoricalMeaning("There is evidence this object did not exist on this date.")
@MetaDataAnnotations.WhenToUse("Use when you want to make sure this object's inferred timeline does not include this date, though it does not affect its explicit timeline.")
public class DoesNotExistHandler implements ProposalHandler {
    @Override
    public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
        // The first factoid must be present and dated. Otherwise nothing is recorded and a
        // ProposalException is thrown.
        if (proposal.getFirstFactoid() != null && proposal.getFirstFactoid().date != null)
            proposal.getProposer().timeline().addDoesNotExistOnDate(proposal.getFirstFactoid());
        else
            throw new ProposalException("A does not exist factoid must have a date.");
    }

}
