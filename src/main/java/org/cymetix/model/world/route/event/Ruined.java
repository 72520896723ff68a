/*
 * Defines the event for a road that decays into a ruin. of() stores the road as object1, and by()
 * optionally stores who ruined it as object2. The nested Handler, bound through the Data
 * annotation, applies a proposal by running the base handler, then setting RUINED on the road's
 * SurfaceData and adding the proposal's factoids. Excavated.Handler writes the same RUINED value.
 */
package org.cymetix.model.world.route.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.Condition;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.engine.handler.SimpleEventHandler;
import org.cymetix.model.world.route.relationship.Surface;
import org.cymetix.model.world.route.relationship.SurfaceData;

@MetaDataAnnotations.HistoricalMeaning("A road becomes a ruin, is no longer passable, but is still " +
                   "visible and partially intact.")
@MetaDataAnnotations.WhenToUse("Use when the road is no longer passable and has deteriorated. " +
           "It is assumed the date is approximate. If the date is truly unknown, " +
           "use a data factoid instead.")
@RREvent.AssociatedWithModelData("condition = ruined")
@RREvent.Icon("/org/cymetix/model/world/route/relationship/Surface.png")
@RREvent.Data(handler = Ruined.Handler.class)
public class Ruined extends RREvent
{

	/**
	 * Public factory method.
	 */
	public static Ruined of(RRObject structure)
	{
		Ruined e = new Ruined();
		e.setObject1(structure);
		return e;
	}


	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person or group doing the ruining is known.")
	public Ruined by(RRObject nationGovernmentArmyOrPerson)
	{
		// A locked event throws IllegalArgumentException. Otherwise object2 is overwritten and the
		// event is returned so the call chains, as in Ruined.of(road).by(army).
		if (isLocked()) throw new IllegalArgumentException();
		setObject2(nationGovernmentArmyOrPerson);
		return this;
	}


	public static class Handler extends SimpleEventHandler implements ProposalHandler
	{
		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator)
				throws ProposalException
		{
			// The base handler runs before any surface change. The cast to SurfaceData fails with
			// ClassCastException if the Surface relationship holds another type.
			super.handleProposal(proposal, cascadingAccumulator);
			// apply to model data
			SurfaceData d = (SurfaceData)
					proposal.getProposerState().getAggregateRelationship(Surface.class);
			// RUINED is set first and the proposal's factoids are then added to the same
			// SurfaceData, so both land together.
			d.condition(Condition.RUINED);
			d.addFactoids(proposal.getFactoids());
		}
	}

}
