package org.cymetix.model.world.location.relationship;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.agent.SuperUser;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.DataException;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.InterpolationHandler;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.engine.tools.GeographicRelationshipMarker;
import org.cymetix.model.world.structure.Building;

/**
 * Handles proposals for Location data.
 */
public class LocationHandler implements ProposalHandler, InterpolationHandler {

    /**
     * Handles proposals for Location data.
     *
     * @param proposal data and meta-data to process
     * @param cascadingAccumulator reference to notify of all cascading model updates
     */
    @Override
    public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator)
            throws ProposalException {
        // Only data proposals are accepted. Any other kind is rejected.
        if (!proposal.isDataProposal()) {
            throw new IllegalArgumentException();
        }
        // The proposer's relationship must be LocationData, otherwise the cast fails.
        LocationData d = (LocationData) proposal.getProposerRelationship();
        // Factoids are attached for every data proposal, even when the data name is not
        // "LOCATION".
        d.addFactoids(proposal.getFactoids());
        // Only "LOCATION" changes the coordinate. Both the relationship and the state's map
        // coordinate are set, so they stay in agreement.
        if (proposal.dataName().equals("LOCATION")) {
            Coordinate c = proposal.dataAsCoordinate();
            d.location(c);

            // also update the map coordinate
            proposal.getProposerState().coordinate(c);

            //special treatment with buildings, since "location" determines their city:
            if (proposal.getProposer().type() == Building.TYPE && !(proposal.getAgent() instanceof SuperUser)) {
                //first revalidate the fidelity of the building's state:
                proposal.getProposerState().revalidateFidelity();

                //then mark the building as part of its linked city, and have that city reinterpolated
                RRObject city = GeographicRelationshipMarker.markBuildingAsPartOfALinkedCity(proposal.getProposer());
                // The city a building is linked to is reinterpolated as a cascading update.
                // Proposals from a SuperUser skip both the fidelity check and this relinking.
                cascadingAccumulator.markLinkedObjectForReinterpolation(city);
            }
        }
    }

    /**
     * Interpolates Location data between states.
     *
     * @param stateToInterpolate state to interpolate, with existing relationship data
     * @param relationshipTypeWithinState actual type of state to interpolate
     * @param navigator state navigator with previous state data for interpolation
     * @throws DataException if an exception occurs during relationship interpolation
     */
    @Override
    public void interpolateState(State stateToInterpolate,
                                 Class<? extends Relationship> relationshipTypeWithinState,
                                 StateTimelineNavigator navigator) throws DataException {
        // copy the previous state's relationship by utilizing its clone_2() method:
        LocationData d;
        try {
            d = (LocationData) navigator.getStateToUseForExtrapolation()
                    .getAggregateRelationship(relationshipTypeWithinState).clone_2();
        } catch (Exception e) {
            // if this state's relationship hasn't been previously set, cloning fails
            // so, instantiate a new default LocationData relationship instead:
            d = new LocationData(stateToInterpolate.object());
        }
        // The state's map coordinate follows the added relationship's location, so a state without
        // earlier data gets the default LocationData location.
        stateToInterpolate.add(d);

        // also extrapolate map coordinate
        stateToInterpolate.coordinate(d.location());
    }

}
