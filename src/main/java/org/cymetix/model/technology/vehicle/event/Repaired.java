/*
 * Event for a completed repair that, when handled, puts the structure's condition back to normal.
 * of() and by() build the event from the repaired structure and the repairer. The nested Handler
 * first lets SimpleEventHandler process the proposal. It then sets the condition on the proposer
 * state's aggregated Structure data and attaches the proposal's factoids as support.
 */
package org.cymetix.model.technology.vehicle.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.Condition;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.engine.handler.SimpleEventHandler;
import org.cymetix.model.world.structure.relationship.Structure;
import org.cymetix.model.world.structure.relationship.StructureData;

@MetaDataAnnotations.HistoricalMeaning("A vehicle is repaired.")
@MetaDataAnnotations.WhenToUse("Use when the repair of vehicle is complete and it returns to regular service.")
@RREvent.AssociatedWithModelData("condition = normal")
@RREvent.Data(handler = Repaired.Handler.class)
public class Repaired extends RREvent {

	public static Repaired of(final RRObject structure) {
		final Repaired e = new Repaired();
		e.setObject1(structure);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person or organization doing the repair is known")
	@MetaDataAnnotations.MaxUsage(count = 1)
	public Repaired by(final RRObject nationGovernmentArmyOrPerson) {
		// Locked events reject a new repairer by throwing.
		if (isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(nationGovernmentArmyOrPerson);
		return this;
	}

	public static class Handler extends SimpleEventHandler implements ProposalHandler {

		@Override
		public void handleProposal(final Proposal proposal, final ProposalListener cascadingAccumulator) throws ProposalException {
			super.handleProposal(proposal, cascadingAccumulator);
			// The aggregate relationship is cast to StructureData, so the proposer state must hold
			// Structure data of that type for the condition to be set.
			final StructureData d = (StructureData) proposal.getProposerState().getAggregateRelationship(Structure.class);
			d.condition(Condition.NORMAL);
			d.addFactoids(proposal.getFactoids());
		}

	}

}
