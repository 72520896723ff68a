/*
 * Defines the event for a road that is dug out and visible again. of() sets the road as object1,
 * and by() optionally sets the excavator as object2, at most once per MaxUsage. The nested
 * Handler, bound through the Data annotation, applies a proposal by writing RUINED into the road's
 * SurfaceData and adding the proposal's factoids. Unlike its sibling events, it carries no
 * AssociatedWithModelData annotation.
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

@MetaDataAnnotations.HistoricalMeaning("A road is excavated and becomes visible again on the surface, " +
                   "possibly as a ruin.")
@MetaDataAnnotations.WhenToUse("Use when a buried road is first excavated and becomes visible again. " +
           "Subsequent events can be used at the start of each excavation season.")
@RREvent.Icon("/org/cymetix/model/world/route/relationship/Surface.png")
@RREvent.Data(handler = Excavated.Handler.class)
public class Excavated extends RREvent
{

	/**
	 * Public factory method.
	 */
	public static Excavated of(RRObject structure)
	{
		Excavated e = new Excavated();
		e.setObject1(structure);
		return e;
	}


	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person or group doing the excavation is known.")
	@MetaDataAnnotations.MaxUsage(count = 1)
	public Excavated by(RRObject nationGovernmentArmyOrPerson)
	{
		// A locked event throws IllegalArgumentException. Otherwise the actor is stored and this
		// is returned, as in Excavated.of(road).by(team).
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
			super.handleProposal(proposal, cascadingAccumulator);
			// apply to model data
			SurfaceData d = (SurfaceData)
					proposal.getProposerState().getAggregateRelationship(Surface.class);
			// Excavation writes RUINED, the same value Ruined.Handler writes, not a separate
			// excavated state. The factoids then go onto that SurfaceData.
			d.condition(Condition.RUINED);
			d.addFactoids(proposal.getFactoids());
		}
	}

}
