/*
 * Defines the event that marks a road as damaged by some other cause. of() puts the road in the
 * first object slot, and by() can put the actor in the second. The nested Handler writes DAMAGED
 * into the road's SurfaceData and adds the proposal's factoids. The Data annotation declares count
 * ONE_EVER, and MaxUsage declares that by() is used at most once.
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

@MetaDataAnnotations.HistoricalMeaning("A road becomes damaged due to some other event.")
@MetaDataAnnotations.WhenToUse("Use in conjunction with another causal event (fire, earthquake) " +
           "to indicate the road should be rendered as damaged.")
@RREvent.AssociatedWithModelData("condition = damaged")
@RREvent.Icon("/org/cymetix/model/world/route/relationship/Surface.png")
@RREvent.Data(handler = Damaged.Handler.class, count = RREvent.Count.ONE_EVER)
public class Damaged extends RREvent
{

	/**
	 * Public factory method.
	 */
	public static Damaged of(RRObject structure)
	{
		Damaged e = new Damaged();
		e.setObject1(structure);
		return e;
	}


	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person or group doing the damage is known.")
	@MetaDataAnnotations.MaxUsage(count = 1)
	public Damaged by(RRObject nationGovernmentArmyOrPerson)
	{
		// A locked event throws IllegalArgumentException here. Otherwise object2 is replaced and
		// the same event is returned for chaining.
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
			// The base handler processing runs before the surface data is touched. The cast to
			// SurfaceData then fails with ClassCastException if the Surface relationship holds
			// another type.
			super.handleProposal(proposal, cascadingAccumulator);
			// apply to model data
			SurfaceData d = (SurfaceData)
					proposal.getProposerState().getAggregateRelationship(Surface.class);
			// The condition is set first and the proposal's factoids are added after it, both on
			// the same SurfaceData.
			d.condition(Condition.DAMAGED);
			d.addFactoids(proposal.getFactoids());
		}
	}

}
