/*
 * Event for a sinking that, when handled, marks the structure sunk. of() and by() build the event
 * from the sunk structure and whoever sank it. The nested Handler lets SimpleEventHandler process
 * the proposal first. It then sets the condition on the proposer state's aggregated Structure data
 * to sunk and attaches the proposal's factoids as support.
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

@MetaDataAnnotations.HistoricalMeaning("A vehicle is sunk.")
@MetaDataAnnotations.WhenToUse("Changes the condition. Use if the date of the sinking is known, otherwise use a data factoid.")
@RREvent.AssociatedWithModelData("condition = sunk")
@RREvent.Icon("/org/cymetix/model/technology/vehicle/event/Sunk.png")
@RREvent.Data(handler = Sunk.Handler.class)
public class Sunk extends RREvent {

	public static Sunk of(final RRObject structure) {
		final Sunk e = new Sunk();
		e.setObject1(structure);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person or organization doing the sinking is known")
	public Sunk by(final RRObject nationGovernmentArmyOrPerson) {
		// A locked event refuses a new second slot by throwing.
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
			// The cast assumes the aggregated Structure relationship is StructureData; any other
			// type fails with ClassCastException before the condition changes.
			final StructureData d = (StructureData) proposal.getProposerState().getAggregateRelationship(Structure.class);
			d.condition(Condition.SUNK);
			d.addFactoids(proposal.getFactoids());
		}

	}
}
