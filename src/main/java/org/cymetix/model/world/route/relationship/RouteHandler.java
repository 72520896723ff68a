/*
 * Applies proposed path data to a RouteData and rebuilds route data when states are interpolated.
 * Both paths move the state's coordinate to the centre of the route.
 */
package org.cymetix.model.world.route.relationship;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.agent.SuperUser;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Path;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.InterpolationHandler;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.engine.tools.GeographicRelationshipMarker;
import org.cymetix.model.world.route.Road;

public class RouteHandler implements ProposalHandler, InterpolationHandler
{

	@Override
	public void handleProposal(final Proposal proposal, final ProposalListener cascadingAccumulator) throws ProposalException
	{
		// Only data proposals are handled; any other kind throws.
		if (!proposal.isDataProposal())
			throw new IllegalArgumentException();
		
		final RouteData DeedData = (RouteData) proposal.getProposerRelationship();
		// Factoids are recorded for every data proposal, but only the "PATH" data name changes the
		// route.
		DeedData.addFactoids(proposal.getFactoids());
		
		if (proposal.dataName().equals("PATH"))
		{
			// Only the first path parsed from the data is used.
			final Path path = Path.fromFactoidFormat(proposal.data()).get(0);
			DeedData.route(path);
			
			proposal.getProposerState().coordinate(path.getCenter());
			
			// For a Road proposed by an agent other than a SuperUser, fidelity is checked again
			// and the linked city is queued for reinterpolation.
			if (proposal.getProposer().type() == Road.TYPE &&
				!(proposal.getAgent() instanceof SuperUser))
			{
				proposal.getProposerState().revalidateFidelity();
				final RRObject city = GeographicRelationshipMarker.markRoadAsStreetInALinkedCity(proposal.getProposer());
				cascadingAccumulator.markLinkedObjectForReinterpolation(city);
			}
		}
	}
	
	@Override
	public void interpolateState(State deedState, Class<? extends Relationship> deedRelationshipType, StateTimelineNavigator navigator) throws DataException
	{
		RouteData deedAggregateData = null;
		try
		{
			// Any failure, such as no state to extrapolate from or a missing or mismatched
			// relationship, falls back to a fresh RouteData.
			deedAggregateData = (RouteData) navigator.getStateToUseForExtrapolation().getAggregateRelationship(deedRelationshipType).cloneShallow();
		}
		catch (Exception ex)
		{
			deedAggregateData = new RouteData(deedState.object());
		}
		deedState.add(deedAggregateData);
		
		deedState.coordinate(deedAggregateData.route().getCenter());
	}
}
