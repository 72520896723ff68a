/*
 * Applies data proposals to a wall's WallStructureData and fills in wall data for states being
 * interpolated. handleProposal sets one field chosen by the proposal's data name and then attaches
 * the proposal's factoids. interpolateState copies the aggregate from the state the navigator
 * picks for extrapolation, or starts a new one.
 */
package org.cymetix.model.world.structure.relationship;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.Condition;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.InterpolationHandler;
import org.cymetix.api.relationship.Relationship;

public class WallStructureHandler implements ProposalHandler, InterpolationHandler {

	@Override
	public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
		if(!proposal.isDataProposal()) throw new IllegalArgumentException();

		WallStructureData data=(WallStructureData)proposal.getProposerRelationship();

		// Names must match exactly and in upper case; any other name changes no field but still
		// adds the factoids.
		switch(proposal.dataName()) {
			case "HEIGHT" -> data.height(proposal.dataAsNumber().doubleValue());
			case "WIDTH" -> data.width(proposal.dataAsNumber().doubleValue());
			case "MATERIAL" -> {
				// Only the first letter is upper-cased, so "stone" becomes "Stone"; an empty data
				// string makes substring throw.
				data.material(Material.valueOf(
						proposal.data().substring(0, 1).toUpperCase() + proposal.data().substring(1)));
			}
			// The whole string is upper-cased, so "normal" becomes NORMAL.
			case "CONDITION" -> data.condition(Condition.valueOf(proposal.data().toUpperCase()));
		}

		data.addFactoids(proposal.getFactoids());
	}

	@Override
	public void interpolateState(State stateToInterpolate, Class<? extends Relationship> relationshipTypeWithinState,
			StateTimelineNavigator navigator) throws DataException {
		WallStructureData data;

		try {
			data=(WallStructureData)navigator.getStateToUseForExtrapolation().getAggregateRelationship(
					relationshipTypeWithinState).clone_2();
		} catch (Exception e) {
			data=new WallStructureData(stateToInterpolate.object());
		}

		stateToInterpolate.add(data);
	}

}
