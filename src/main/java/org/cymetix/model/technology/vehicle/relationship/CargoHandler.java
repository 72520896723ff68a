/*
 * Updates and carries forward a vehicle's cargo aggregate. handleProposal parses a data proposal
 * named CARGO into a description and a quantity and stores them in the proposer's CargoData.
 * interpolateState copies the aggregate from the state the navigator picks for extrapolation, or
 * starts an empty one when that fails.
 */
package org.cymetix.model.technology.vehicle.relationship;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * Proposal handler and interpolator for cargo.
 *
 */
public class CargoHandler implements ProposalHandler, InterpolationHandler {

    /**
     * Matches an optional tilde, an optional sign and a number that may contain commas and dots,
     * and captures the rest as the description. Example: "~3,300 tons of coal" captures "tons of
     * coal".
     */
    private static final Pattern QUANTITY = Pattern.compile("^\\s*[~]?[+-]?[0-9][0-9,.]*\\s*(.*)$");


    /**
     * Handles adding or updating cargo in a vehicle.
     *
     */
    @Override
    public void handleProposal(Proposal proposal,
                ProposalListener cascadingAccumulator)
            throws ProposalException {
        if (!proposal.isDataProposal()) throw new IllegalArgumentException();

        CargoData data = (CargoData) proposal.getProposerRelationship();

        if ("CARGO".equals(proposal.dataName())) {
            Matcher matcher = QUANTITY.matcher(proposal.data());
            // Text with no leading digit, such as "coal", fails the match and falls back to
            // "items"; the quantity still comes from dataAsNumber.
            String description = matcher.matches() ?
                    matcher.group(1).trim() :
                    "items";
            // A bare number such as "46" matches with an empty group, so it is also stored as
            // "items".
            if (description.isEmpty()) description = "items";
            // Entries are keyed by the trimmed description, so a second proposal for "tons of
            // coal" replaces the earlier quantity. A negative quantity, or one of 10^14 or more,
            // throws.
            data.cargo(description, proposal.dataAsNumber().longValue());
        }

        // Factoids are attached for every data proposal, including ones not named CARGO.
        data.addFactoids(proposal.getFactoids());
    }


    @Override
    public void interpolateState(State stateToInterpolate,
            Class<? extends Relationship> relationshipTypeWithinState,
            StateTimelineNavigator navigator)
            throws DataException {

        CargoData data;
        try {
            data = (CargoData) navigator
                .getStateToUseForExtrapolation()
                    .getAggregateRelationship(relationshipTypeWithinState)
                        .clone_2();
        } catch (Exception ex) {
            // Any exception while fetching or copying the earlier aggregate yields an empty
            // CargoData linked to this state's object.
            data = new CargoData(stateToInterpolate.object());
        }

        stateToInterpolate.add(data);
    }
}
