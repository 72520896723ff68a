/*
 * Applies data proposals to a territory and fills interpolated states with one. handleProposal
 * parses the proposal text by data name into regions on the proposer's TerritoryData, offers the
 * proposal to the accumulator when the border has at least three coordinates, adds the proposal's
 * factoids, and sets the proposer state's coordinate to the territory's label location.
 * interpolateState copies the territory from the extrapolation state and sets the coordinate the
 * same way.
 */
package org.cymetix.model.world.location.relationship;

import java.util.Arrays;
import java.util.List;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Region;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.InterpolationHandler;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.model.organization.government.Nation;

public class TerritoryHandler implements ProposalHandler, InterpolationHandler {

	public TerritoryHandler() {
		// Nothing to do here.
	}
	
	@Override
	public void handleProposal(Proposal proposal, ProposalListener primaryAccumulator) throws ProposalException {
		if (! proposal.isDataProposal()) {
			throw new IllegalArgumentException();
		}

		// The proposer's relationship must be a TerritoryData; any other type fails this cast.
		TerritoryData d = (TerritoryData) proposal.getProposerRelationship();

		switch (proposal.dataName()) {
		case "REGION":
		case "REGIONS":
			List<Region.Editable> regions = Region.fromFactoidFormat(proposal.data());
			d.setRegions(regions);
			
			// At least three border coordinates, summed over all regions, are needed before the
			// proposal is offered as a possibility; a two-point border is still applied but not
			// proposed.
			if (d.getNumberOfBorderCoordinates() >= 3) {
				primaryAccumulator.proposePossibility(proposal);
			}
			break;
		case "LOCATION":
			// Single points are refused for Nation proposers; other proposers get a one-point
			// region, which is applied without being proposed as a possibility.
			if (proposal.getProposer().type() == Nation.TYPE) {
				throw new IllegalArgumentException("Nation territories must be polygons, not single points.");
			}
			Coordinate c = Coordinate.fromFactoidFormat(proposal.data());
			Region.Editable r = new Region.Editable(c);
			d.setRegions(Arrays.asList(r));
			break;
		case "BORDER":
			// BORDER carries the older factoid format, parsed by fromFactoidOldFormat, and follows
			// the same three-coordinate rule.
			List<Region.Editable> borderRegions = Region.fromFactoidOldFormat(proposal.data());
			d.setRegions(borderRegions);
			
			if (d.getNumberOfBorderCoordinates() >= 3) {
				primaryAccumulator.proposePossibility(proposal);
			}
			break;
		case "AREA":
			throw new IllegalArgumentException("Territory areas are not currently handled.");
		default:
			throw new IllegalArgumentException("Territory data type doesn't exist: " + proposal.dataName());
		}

		// Add any additional factoids to the location.
		d.addFactoids(proposal.getFactoids());

		// Finally, record this data's optimal label location as the state's coordinate.
		proposal.getProposerState().coordinate(d.getOptimalLabelLocation());
	}

	@Override
	public void interpolateState(State stateToInterpolate, Class<? extends Relationship> relationshipTypeWithinState,
			StateTimelineNavigator navigator) throws DataException {
		TerritoryData d;
		try {
			// A shallow copy carries the regions as fixed regions along with the cached label
			// location. If any exception occurs while getting it, an empty TerritoryData is used
			// instead, and its label location is Coordinate.NOWHERE.
			d = navigator.getStateToUseForExtrapolation().relationship(TerritoryData.class).cloneShallow();
		} catch (Exception e) {
			d = new TerritoryData(stateToInterpolate.object());
		}
		stateToInterpolate.add(d);
		// Default state must always be present with the best available location data.
		stateToInterpolate.coordinate(d.getOptimalLabelLocation());
	}

}
