/*
 * Applies vessel factoids to a VesselsData relationship and fills gaps in a state timeline.
 * handleProposal reads a count and a unit type from a data proposal, then sets, subtracts from or
 * adds to the surface vessel or submarine count depending on the proposal's data name, and records
 * the proposal's factoids. interpolateState gives a state its own VesselsData, carrying both
 * counts over from the state the navigator offers for extrapolation.
 */
package org.cymetix.model.organization.military.relationship;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Fidelity;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.InterpolationHandler;
import org.cymetix.api.relationship.Relationship;

public class VesselsHandler implements ProposalHandler, InterpolationHandler {

    @Override
    public void handleProposal(Proposal proposal, ProposalListener primaryAccumulator) throws ProposalException {
        // This check sits outside the try, so the exception for a non-data proposal is neither
        // logged nor wrapped.
        if (!proposal.isDataProposal()) {
            throw new IllegalArgumentException();
        }
        // The cast is also outside the try, so a proposer relationship of another type throws
        // ClassCastException directly.
        VesselsData d = (VesselsData) proposal.getProposerRelationship();
        try {
            long units = proposal.dataAsNumber().longValue();
            // 0 = surface vessels, 1 = submarines
            int unitsType = VesselsData.getTypeForString(proposal.data());
            if (d.fidelity() == Fidelity.FULLY_INTERPOLATED) {
                // Interpolated values get replaced by real data: reset the surface vessel count.
                d.surfacevessels(0L);
            }
            // Data names are matched in upper case. Any other name, or a unit type other than the
            // two constants, changes no count, but the factoids are still added below.
            switch (proposal.dataName()) {
                case "STRENGTH":
                    switch (unitsType) {
                        case VesselsData.SHIP -> d.surfacevessels(units);
                        case VesselsData.SUBMARINE -> d.submarines(units);
                    }
                    break;
                case "CASUALTIES":
                    switch (unitsType) {
                        // Casualties are clamped at zero, for example 5 ships minus 8 casualties
                        // gives 0 rather than -3.
                        case VesselsData.SHIP -> d.surfacevessels(Math.max(0L, d.surfacevessels() - units));
                        case VesselsData.SUBMARINE -> d.submarines(Math.max(0L, d.submarines() - units));
                    }
                    break;
                case "REINFORCEMENT":
                    switch (unitsType) {
                        case VesselsData.SHIP -> d.surfacevessels(d.surfacevessels() + units);
                        case VesselsData.SUBMARINE -> d.submarines(d.submarines() + units);
                    }
                    break;
            }
            d.addFactoids(proposal.getFactoids());
        } catch (Exception e) {
            System.out.println("Could not process Units factoid for " + proposal.getProposer() + ": " + proposal.data());
            e.printStackTrace();
            throw new IllegalArgumentException("Could not process Units factoid for " + proposal.getProposer() + ": " + proposal.data(), e);
        }
    }

    @Override
    public void interpolateState(State stateToInterpolate, Class<? extends Relationship> rclass, StateTimelineNavigator navigator) throws DataException {
        // The new relationship is added before copying, so if copying fails the state still holds
        // it with its starting counts.
        VesselsData d = new VesselsData(stateToInterpolate.object());
        stateToInterpolate.add(d);

        try {
            // With no state to extrapolate from, the counts stay at whatever a new VesselsData
            // starts with.
            if (navigator.getStateToUseForExtrapolation() != null) {
                VesselsData d1 = (VesselsData) navigator.getStateToUseForExtrapolation().getAggregateRelationship(rclass);
                d.surfacevessels(d1.surfacevessels()); // copy previous values
                d.submarines(d1.submarines());
            }
        } catch (Exception e) {
            // The original exception is not attached as a cause, so only this message reaches the
            // caller.
            throw new DataException("Could not interpolate a vessel value for State::" + stateToInterpolate.toString());
        }
    }
}
