/*
 * Termination event recording when an object was retired; of() sets the retired object as the only
 * slot. The nested Handler takes an event proposal and moves the proposer's timeline end to the
 * proposal date. It then rechecks the proposer's state and re-estimates its duration. Last, it
 * adds a Retired event dated to the proposal.
 */
package org.cymetix.model.technology.vehicle.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.StateTimeline;
import org.cymetix.kernal.engine.tools.InjectorAssistant;

@MetaDataAnnotations.HistoricalMeaning("The retirement of vehicle.")
@MetaDataAnnotations.WhenToUse("Use when the retirement date is known.")
@RREvent.Data(handler = Retired.Handler.class)
public class Retired extends RREvent implements RREvent.Termination {

	public static Retired of(final RRObject person) {
		final Retired e = new Retired();
		e.setObject1(person);
		return e;
	}

	public static class Handler implements ProposalHandler {

		@Override
		public void handleProposal(final Proposal proposal, final ProposalListener cascadingAccumulator) throws ProposalException {
			if (!proposal.isEventProposal()) {
				throw new IllegalArgumentException();
			}
			final RRObject me = proposal.getProposer();
			final StateTimeline timeline = proposal.getProposer().timeline();
			try {
				// An IllegalArgumentException from any of these three steps is swallowed, so the
				// Retired event is added regardless.
				timeline.setLatestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			} catch (final IllegalArgumentException e) {
				// ignored
			}

			// The event carries the proposal's factoids as its supporting facts.
			final RREvent e = Retired.of(me).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);

		}

	}
}
