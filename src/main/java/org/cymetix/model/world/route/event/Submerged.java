/*
 * Defines the event for a road permanently under water. of() sets the road as object1, and by()
 * optionally sets the named storm or earthquake as object2, once per MaxUsage. The nested Handler,
 * bound through the Data annotation, applies a proposal by setting BURIED on the road's
 * SurfaceData and adding the proposal's factoids. In the surface condition it is therefore
 * recorded exactly like Buried; only its Lake icon differs.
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

@MetaDataAnnotations.HistoricalMeaning("A road becomes permanently submerged under water and " +
                   "is no longer visible.")
@MetaDataAnnotations.WhenToUse("Use when a road is permanently under water, such as when a city subsides " +
           "after an earthquake. For temporary flooding, use a Flooded event.")
@RREvent.AssociatedWithModelData("condition = buried")
@RREvent.Icon("/org/cymetix/model/world/planet/event/Lake.png")
@RREvent.Data(handler = Submerged.Handler.class)
public class Submerged extends RREvent
{

	/**
	 * Public factory method.
	 */
	public static Submerged of(RRObject structure)
	{
		Submerged e = new Submerged();
		e.setObject1(structure);
		return e;
	}


	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the flooding is due to a known, named storm or earthquake.")
	@MetaDataAnnotations.MaxUsage(count = 1)
	public Submerged by(RRObject storm)
	{
		// A locked event throws IllegalArgumentException. Otherwise the storm is stored in object2
		// and the event is returned for chaining.
		if (isLocked()) throw new IllegalArgumentException();
		setObject2(storm);
		return this;
	}


	public static class Handler extends SimpleEventHandler implements ProposalHandler
	{
		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator)
				throws ProposalException
		{
			// The base handler runs first. The cast to SurfaceData then throws ClassCastException
			// if the Surface relationship holds another type.
			super.handleProposal(proposal, cascadingAccumulator);
			// apply to model data
			SurfaceData d = (SurfaceData)
					proposal.getProposerState().getAggregateRelationship(Surface.class);
			// No separate submerged condition is used; BURIED is written, and the factoids are
			// added after it.
			d.condition(Condition.BURIED);
			d.addFactoids(proposal.getFactoids());
		}
	}

}
