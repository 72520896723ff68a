/*
 * Defines the event for structural improvement of a road, such as widening or straightening. of()
 * stores the road as object1, and by() optionally stores the builder as object2. The nested
 * Handler, bound through the Data annotation, applies a proposal by running the base handler and
 * then setting the road's SurfaceData condition to NORMAL. It gives the same condition result as
 * Paved and Repaired.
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

@MetaDataAnnotations.HistoricalMeaning("A road has been structurally improved by widening, " +
                   "upgrading to a highway, adding overpasses, straightening, etc.")
@MetaDataAnnotations.WhenToUse("Use when the road is structurally improved such as widening, " +
           "upgrading to a highway, adding overpasses, straightening, etc. " +
           "For paving or re-paving, use the paving event.")
@RREvent.AssociatedWithModelData("condition = normal")
@RREvent.Icon("/org/cymetix/model/world/route/relationship/Surface.png")
@RREvent.Data(handler = Improved.Handler.class)
public class Improved extends RREvent
{

	/**
	 * Public factory method.
	 */
	public static Improved of(RRObject structure)
	{
		Improved e = new Improved();
		e.setObject1(structure);
		return e;
	}


	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person or group doing the improvement is known.")
	public Improved by(RRObject nationGovernmentArmyOrPerson)
	{
		// A locked event throws IllegalArgumentException. Otherwise object2 is overwritten and the
		// event is returned so the call can chain after of().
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
			// The base handler runs before the surface data is fetched. The cast to SurfaceData
			// throws ClassCastException if the Surface relationship holds another type.
			super.handleProposal(proposal, cascadingAccumulator);
			// apply to model data
			SurfaceData d = (SurfaceData)
					proposal.getProposerState().getAggregateRelationship(Surface.class);
			// Only the condition is written here; this handler does not call addFactoids, unlike
			// the Buried and Ruined handlers.
			d.condition(Condition.NORMAL);
		}
	}

}
