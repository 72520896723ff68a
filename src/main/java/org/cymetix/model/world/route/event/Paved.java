/*
 * Defines the event for paving or re-paving a road. of() stores the road as object1, and by()
 * optionally stores who paved it as object2. The nested Handler, bound through the Data
 * annotation, applies a proposal by running the base handler and then setting the road's
 * SurfaceData condition to NORMAL. It gives the same result as Improved and Repaired.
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

@MetaDataAnnotations.HistoricalMeaning("A road has been paved, possibly by upgrading from dirt or gravel.")
@MetaDataAnnotations.WhenToUse("Use when the road is paved or re-paved, either with cobblestone or modern " +
           "blacktop or cement.")
@RREvent.AssociatedWithModelData("condition = normal")
@RREvent.Icon("/org/cymetix/model/world/route/relationship/Surface.png")
@RREvent.Data(handler = Paved.Handler.class)
public class Paved extends RREvent
{

	/**
	 * Public factory method.
	 */
	public static Paved of(RRObject structure)
	{
		Paved e = new Paved();
		e.setObject1(structure);
		return e;
	}


	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person or group doing the paving is known.")
	public Paved by(RRObject nationGovernmentArmyOrPerson)
	{
		// A locked event throws IllegalArgumentException. Otherwise object2 is set and the event
		// is returned for chaining, as in Paved.of(road).by(city).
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
			// The base handler runs first. The cast that follows fails with ClassCastException if
			// the Surface relationship is not SurfaceData.
			super.handleProposal(proposal, cascadingAccumulator);
			// apply to model data
			SurfaceData d = (SurfaceData)
					proposal.getProposerState().getAggregateRelationship(Surface.class);
			// Paving writes only the NORMAL condition; no factoids from the proposal are added
			// here.
			d.condition(Condition.NORMAL);
		}
	}

}
