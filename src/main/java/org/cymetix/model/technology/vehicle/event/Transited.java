/*
 * Event recording that an object passed a well-known place on a known date; of() sets the object
 * as the only slot. The nested Handler accepts only event proposals. It adds a Transited event
 * dated to the proposal and backed by its factoids, and it sets none of the proposer's timeline
 * dates.
 */
package org.cymetix.model.technology.vehicle.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("A ship transiting a specific well-known place on the globe.")
@MetaDataAnnotations.WhenToUse("Use when the transit date is known but the exact route or position is not known.")
@RREvent.Data(handler = Transited.Handler.class)
public class Transited extends RREvent {

	public static Transited of(final RRObject person) {
		final Transited e = new Transited();
		e.setObject1(person);
		return e;
	}

	public static class Handler implements ProposalHandler {

		@Override
		public void handleProposal(final Proposal proposal, final ProposalListener cascadingAccumulator) throws ProposalException {
			// Any proposal that is not an event proposal throws IllegalArgumentException.
			if (!proposal.isEventProposal()) {
				throw new IllegalArgumentException();
			}
			final RRObject me = proposal.getProposer();
			proposal.getProposer().timeline();
			final RREvent e = Transited.of(me).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);

		}

	}
}
