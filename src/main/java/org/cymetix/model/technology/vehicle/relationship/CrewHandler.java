/*
 * Updates and carries forward a vehicle's crew count. handleProposal accepts only data proposals.
 * It writes the numeric value of a CREW proposal into the proposer's CrewData and attaches the
 * factoids. interpolateState copies the aggregate from the navigator's extrapolation state, or
 * starts a new one at zero.
 */
package org.cymetix.model.technology.vehicle.relationship;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.DataException;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.InterpolationHandler;
import org.cymetix.api.relationship.Relationship;

/**
 * Proposal handler and interpolator for crews.
 *
 */
public class CrewHandler implements ProposalHandler, InterpolationHandler {

    /**
     * Handles adding or updating crew in a vehicle.
     *
     */
    @Override
    public void handleProposal(Proposal proposal,
                ProposalListener cascadingAccumulator)
            throws ProposalException {
        // Event proposals are rejected outright.
        if (!proposal.isDataProposal()) throw new IllegalArgumentException();

        CrewData data = (CrewData) proposal.getProposerRelationship();

        if ("CREW".equals(proposal.dataName())) {
            // The number is reduced to a long, so a value of 12.7 becomes 12. CrewData.crew then
            // rejects counts below 0 or of 100,000,000 and above.
            data.crew(proposal.dataAsNumber().longValue());
        }

        // Factoids are added even when the data name is not CREW.
        data.addFactoids(proposal.getFactoids());
    }


    @Override
    public void interpolateState(State stateToInterpolate,
            Class<? extends Relationship> relationshipTypeWithinState,
            StateTimelineNavigator navigator)
            throws DataException {

        CrewData data;
        try {
            data = (CrewData) navigator
                .getStateToUseForExtrapolation()
                    .getAggregateRelationship(relationshipTypeWithinState)
                        .clone_2();
        } catch (Exception ex) {
            // Any exception in the lookup or the copy gives a fresh aggregate for this state's
            // object, with a crew of 0.
            data = new CrewData(stateToInterpolate.object());
        }

        stateToInterpolate.add(data);
    }
}
