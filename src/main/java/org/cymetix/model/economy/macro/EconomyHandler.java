/*
 * Serves as the proposal handler and interpolation handler named in Economy's Aggregate
 * annotation. Both callbacks have empty bodies, so a call leaves the state and the proposal
 * untouched and throws neither declared exception.
 */
package org.cymetix.model.economy.macro;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.DataException;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.InterpolationHandler;
import org.cymetix.api.relationship.Relationship;

public class EconomyHandler implements ProposalHandler, InterpolationHandler
{

	@Override
	public void interpolateState(
			State stateToInterpolate, 
			Class<? extends Relationship> relationshipTypeWithinState, 
			StateTimelineNavigator navigator) throws DataException { }

	@Override
	public void handleProposal(
			Proposal proposal, 
			ProposalListener cascadingAccumulator) throws ProposalException { }
}
