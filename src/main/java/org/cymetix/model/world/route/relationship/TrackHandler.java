/*
 * Updates track data from proposals and fills in track data for states being interpolated.
 * handleProposal treats the proposer relationship as a TrackData, sets the one field the proposal
 * names, then attaches the proposal's factoids. interpolateState adds a new TrackData to the
 * state, then copies values from the prior state or, if there is none, from the subsequent one.
 */
package org.cymetix.model.world.route.relationship;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.Condition;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Elevation;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.InterpolationHandler;
import org.cymetix.api.relationship.Relationship;

/**
 * {@link ProposalHandler} and {@link InterpolationHandler} for
 * {@link Track} {@link Relationship}.
 */
public class TrackHandler implements ProposalHandler, InterpolationHandler {

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleProposal(final Proposal proposal,
            final ProposalListener cascadingAccumulator) throws ProposalException {

        // Only data proposals are handled; anything else is rejected before the cast or any
        // change.
        if (!proposal.isDataProposal()) {
            throw new IllegalArgumentException();
        }

        final TrackData d = (TrackData) proposal.getProposerRelationship();

        // Data names must match exactly; any other name changes no field, but its factoids are
        // still added below.
        switch (proposal.dataName()) {
        case "ELEVATION":
            d.elevation(Elevation.valueOf(proposal.data().toUpperCase()));
            break;
        case "CONDITION":
            // The text is upper-cased before lookup, so "normal" selects Condition.NORMAL just as
            // "NORMAL" does.
            d.condition(Condition.valueOf(proposal.data().toUpperCase()));
            break;
        case "WIDTH":
            d.width(proposal.dataAsNumber().doubleValue());
            break;

        default:
            break;
        }

        d.addFactoids(proposal.getFactoids());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void interpolateState(final State stateToInterpolate, // NOSONAR
            final Class<? extends Relationship> relationshipTypeWithinState,
            final StateTimelineNavigator navigator) throws DataException {

        final TrackData d = new TrackData(stateToInterpolate.object());

        // The TrackData joins the state before any lookup. If a lookup fails, the state still
        // holds it with the defaults: NORMAL condition and elevation, NaN width.
        stateToInterpolate.add(d);

        try {
            final TrackData prior = navigator.getPriorState() == null ? null
                    : navigator.getPriorState().relationship(TrackData.class);

            final TrackData subsequent = navigator.getSubsequentState() == null ? null
                    : navigator.getSubsequentState().relationship(TrackData.class);

            // The prior state is used whenever it exists, even if a subsequent one does too.
            if (prior != null) {

                d.condition(prior.condition());
                d.width(prior.width());
                d.elevation(prior.elevation());

            } else if (subsequent != null) {
                // Only width and elevation carry back from a later state; condition starts at
                // NORMAL.
                d.condition(Condition.NORMAL);
                d.width(subsequent.width());
                d.elevation(subsequent.elevation());
            }

        } catch (final Exception e) {
            // A failure here is printed and not rethrown, and d keeps whatever was already set.
            e.printStackTrace();
        }
    }
}
