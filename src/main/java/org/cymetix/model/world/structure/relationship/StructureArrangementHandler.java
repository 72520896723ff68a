package org.cymetix.model.world.structure.relationship;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.Condition;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.element3d.Architecture;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.InterpolationHandler;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.model.world.location.relationship.ArrangementHandler;
import org.cymetix.model.world.location.relationship.ArrangementRenderResolver;

/**
 * Handles proposals and interpolation for {@link StructureArrangementData}.
 */
public class StructureArrangementHandler implements ProposalHandler, InterpolationHandler {

	@Override
	public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator)
			throws ProposalException {
		// Only data proposals are handled, and anything else is rejected with
		// IllegalArgumentException.
		if (!proposal.isDataProposal()) // Right now no support for proposing itself
			throw new IllegalArgumentException();

		// The proposer must be StructureArrangementData, or this cast throws ClassCastException.
		StructureArrangementData d = (StructureArrangementData)proposal.getProposerRelationship();

		switch (proposal.dataName()) {
			case "CONDITION":
				d.condition(Condition.of(proposal.data()));
				break;
			// TEMPLATE and TEMPLATES are aliases. Both pass the current data as well as the
			// proposal value to ArrangementHandler.templatesWith.
			case "TEMPLATE":
			case "TEMPLATES":
				d.templates(ArrangementHandler.templatesWith(d, proposal.data()));
				break;
			// ARRANGEMENT and LAYOUT are aliases for the same layout slot.
			case "ARRANGEMENT":
			case "LAYOUT":
				d.layout(Pattern3D.fromFactoidFormat(proposal.data()));
				break;
			case "ARCHITECTURE":
				d.architecture(Architecture.fromFactoidFormat(proposal.data()));
				break;
			default:
				// Unknown data names are rejected
				throw new IllegalArgumentException("Structure arrangement data type doesn't exist: " + proposal.dataName());
		}

		// Store the additional data
		d.addFactoids(proposal.getFactoids());
	}

	@Override
	public void interpolateState(State stateToInterpolate,
			Class<? extends Relationship> relationshipTypeWithinState,
			StateTimelineNavigator navigator) throws DataException {
		// The data is added to the state before it is filled. If a later step throws, the state
		// still holds this entry with its default NORMAL condition.
		StructureArrangementData d = new StructureArrangementData(stateToInterpolate.object());
		stateToInterpolate.add(d);

		try {
			StructureArrangementData prior = navigator.getPriorState() == null ? null : navigator.getPriorState().relationship(StructureArrangementData.class);
			StructureArrangementData subsequent = navigator.getSubsequentState() == null ? null : navigator.getSubsequentState().relationship(StructureArrangementData.class);

			// Prior already has all our data, so copy it.
			if (prior != null) {
				d.condition(prior.condition());
				d.architecture(prior.architecture());
				// The layout and templates are shared by reference with the prior state, not
				// cloned.
				d.layout(prior.layout());
				d.templates(prior.templates());
			}
			// Otherwise inherit the render data from the subsequent state, with a normal condition.
			else if (subsequent != null) {
				d.condition(Condition.NORMAL);
				d.architecture(subsequent.architecture());
				d.layout(subsequent.layout());
				d.templates(subsequent.templates());
			}
			// No information means a new object, so use default data
			else {
				// Normal condition unless there's a reason for something to not be normal
				d.condition(Condition.NORMAL);
			}

			// This runs in all three branches, including when neither neighbouring state holds
			// arrangement data.
			ArrangementRenderResolver.ensureLayout(stateToInterpolate, d);

		} catch (Exception e) {
			// Failures are printed and swallowed, leaving the partly filled data in the state.
			e.printStackTrace();
		}
	}

}
