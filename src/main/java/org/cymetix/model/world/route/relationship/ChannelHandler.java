/*
 * Applies data proposals to a ChannelData and builds ChannelData for states that fall between
 * recorded ones. A proposal sets one field chosen by its data name and then attaches its factoids.
 * Interpolation holds the prior state's values, or else takes width and depth from the subsequent
 * state.
 */
package org.cymetix.model.world.route.relationship;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.Condition;
import org.cymetix.api.data.DataException;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.InterpolationHandler;
import org.cymetix.api.relationship.Relationship;

public class ChannelHandler implements ProposalHandler, InterpolationHandler {

	@Override
	public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
		// Only data proposals are accepted, and the proposer must be a ChannelData or the cast
		// below throws.
		if(!proposal.isDataProposal()) 
			throw new IllegalArgumentException();
		final ChannelData d = (ChannelData)proposal.getProposerRelationship();
		switch(proposal.dataName()) {
		case "WIDTH":
			d.width(proposal.dataAsNumber().doubleValue());
			break;
		case "DEPTH":
			d.depth(proposal.dataAsNumber().doubleValue());
			break;
		case "CONDITION":
			d.condition(Condition.of(proposal.data()));
			break;
		// An unrecognised data name changes no field, yet the factoids below are still added.
		default:
			break;
		}
		d.addFactoids(proposal.getFactoids());
	}
	
	// interpolation
	@Override
	public void interpolateState(State stateToInterpolate, 
			Class<? extends Relationship> relationshipTypeWithinState, 
			StateTimelineNavigator navigator) throws DataException {
		final ChannelData d = new ChannelData(stateToInterpolate.object());
		// The entry is added before the neighbours are read. If neither neighbour exists, or a
		// lookup throws, the state still holds an entry with NORMAL condition and NaN width and
		// depth.
		stateToInterpolate.add(d);
		try {
			ChannelData prior = navigator.getPriorState() == null ? null : 
				navigator.getPriorState().relationship(ChannelData.class);
			ChannelData subsequent = navigator.getSubsequentState() == null ? null : 
				navigator.getSubsequentState().relationship(ChannelData.class);
			// There is no blending: with a prior width of 150 and a subsequent width of 60, the
			// interpolated width is 150.
			if(prior != null) {
				d.condition(prior.condition());
				d.width(prior.width());
				d.depth(prior.depth());
			}
			else if(subsequent != null) {
				// no prior state, so default to normal condition
				d.condition(Condition.NORMAL);
				d.width(subsequent.width());
				d.depth(subsequent.depth());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
