/*
 * Defines the event that marks a road as buried. of() builds the event with the road as its first
 * object, and by() can add the actor as its second object. The nested Handler, which the Data
 * annotation binds to this event, applies an accepted proposal by setting the road's surface
 * condition to BURIED and adding the proposal's factoids.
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

@MetaDataAnnotations.HistoricalMeaning("A road is buried under rubble, silt, dirt, or construction debris.")
@MetaDataAnnotations.WhenToUse("Use when a road becomes buried. " +
           "For most usages, the date will inevitably be an approximation; " +
           "if the date is very uncertain, you can also use a data factoid.")
@RREvent.AssociatedWithModelData("condition = buried")
@RREvent.Icon("/org/cymetix/model/world/route/relationship/Surface.png")
@RREvent.Data(handler = Buried.Handler.class)
public class Buried extends RREvent
{

	/**
	 * Public factory method.
	 */
	public static Buried of(RRObject structure)
	{
		Buried e = new Buried();
		e.setObject1(structure);
		return e;
	}


	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person or group doing the burying is known")
	public Buried by(RRObject nationGovernmentArmyOrPerson)
	{
		// A locked event rejects by() with IllegalArgumentException. An unlocked one stores the
		// actor and returns itself, so the call chains after of(), as in Buried.of(road).by(army).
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
			// The base handler runs first. Only then is the proposer state's Surface relationship
			// cast to SurfaceData; any other type there fails with ClassCastException before
			// anything is written.
			super.handleProposal(proposal, cascadingAccumulator);
			// apply to model data
			SurfaceData d = (SurfaceData)
					proposal.getProposerState().getAggregateRelationship(Surface.class);
			d.condition(Condition.BURIED);
			// The factoids go onto the same SurfaceData instance that now holds BURIED, so they
			// stay with that condition.
			d.addFactoids(proposal.getFactoids());
		}
	}

}
