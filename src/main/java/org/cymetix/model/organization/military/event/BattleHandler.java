/*
 * Links a war to a named battle when a data proposal's text starts with "battle known as", taking
 * the name between the first '[' and ']'. The battle is looked up in the current world, then added
 * to the proposer's state and given the war as a party along with the proposal's factoids.
 * Interpolation does nothing.
 */
package org.cymetix.model.organization.military.event;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.DataException;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.InterpolationHandler;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.Directory;

public class BattleHandler implements ProposalHandler, InterpolationHandler {

	@Override
	public void handleProposal(Proposal proposal, 
			ProposalListener cascadingAccumulator)
			throws ProposalException {
		
		// Only data proposals are accepted; data proposals without the prefix fall through and do
		// nothing.
		if (!proposal.isDataProposal()) {
			throw new IllegalArgumentException();
		}
		
		// For example, "battle known as [Hastings]" yields the name "Hastings".
		if (proposal.data().startsWith("battle known as")) {
			
			//get the originating object in the relationship
			RRObject war = proposal.getProposer();
			State warState = proposal.getProposerState();
			
			//get event name from center brackets
			String battleName = proposal.data().substring(proposal.data().indexOf('[') + 1, 
					proposal.data().indexOf(']'));
			
			//find the event in the current world
			Battle battle = (Battle) Directory.getCurrentWorld().event(battleName);
			
			// The battle must already exist in the world; otherwise a cascadable exception
			// carrying this proposal is thrown and nothing is linked.
			if (battle == null) {
				throw new ProposalException.CascadableProposalException(proposal, 
						"An event has not yet been created with this name to which to link.");
			}
			
			//add party
			warState.add(battle);
			battle.addParty(war, proposal.getFactoids());
			
		}
		
	}

	@Override
	public void interpolateState(State stateToInterpolate,
			Class<? extends Relationship> relationshipTypeWithinState,
			StateTimelineNavigator timelineNavigator) throws DataException {
		// nothing to do here
	}

}
