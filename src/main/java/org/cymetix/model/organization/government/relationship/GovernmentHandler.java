package org.cymetix.model.organization.government.relationship;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;

/** Handler for government proposals; currently does nothing. */
public class GovernmentHandler implements ProposalHandler
{
	/**
	 * Accepts every proposal without effect or exception, so nothing is passed on to the cascading
	 * accumulator.
	 */
	@Override
	public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException
	{
		// Proposals are currently ignored
	}
}
