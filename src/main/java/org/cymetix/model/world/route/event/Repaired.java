/*
 * Defines the event for a road repaired back to usable condition. of() places the road in object1,
 * and by() optionally places the repairer in object2. The nested Handler, bound through the Data
 * annotation, applies a proposal by running the base handler and then setting the road's
 * SurfaceData condition to NORMAL. That is the same value Improved and Paved write.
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

@MetaDataAnnotations.HistoricalMeaning("A road has been repaired to be passable or usable again.")
@MetaDataAnnotations.WhenToUse("Use when a road has had repairs done to return it to a working or livable " +
           "condition. If the date is unknown, use a data factoid instead.")
@RREvent.AssociatedWithModelData("condition = normal")
@RREvent.Icon("/org/cymetix/model/world/route/relationship/Surface.png")
@RREvent.Data(handler = Repaired.Handler.class)
public class Repaired extends RREvent
{

	/**
	 * Public factory method.
	 */
	public static Repaired of(RRObject structure)
	{
		Repaired e = new Repaired();
		e.setObject1(structure);
		return e;
	}


	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person or group doing the repair is known.")
	public Repaired by(RRObject nationGovernmentArmyOrPerson)
	{
		// A locked event throws IllegalArgumentException. An unlocked one takes the repairer as
		// object2 and returns itself, so it chains after of().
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
			// The base handler runs before the surface data is read. The cast throws
			// ClassCastException if the Surface relationship holds another type.
			super.handleProposal(proposal, cascadingAccumulator);
			// apply to model data
			SurfaceData d = (SurfaceData)
					proposal.getProposerState().getAggregateRelationship(Surface.class);
			// Only the condition changes; proposal factoids are not added by this handler.
			d.condition(Condition.NORMAL);
		}
	}

}
