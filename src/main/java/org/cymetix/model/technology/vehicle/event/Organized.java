/*
 * Creation event marking when an object was organized; of() and by() fill the first and second
 * slots. The nested Handler takes an event proposal and moves the proposer's timeline start to the
 * proposal date. It then rechecks the proposer's state and re-estimates its duration. Last, it
 * adds an Organized event naming the proposer as both the object and the organizer.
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

@MetaDataAnnotations.HistoricalMeaning("The organization of a mobile unit of individual fighters or vehicles.")
@MetaDataAnnotations.WhenToUse("Use when the organization date is known.")
@MetaDataAnnotations.Featured
@RREvent.Data(handler = Organized.Handler.class)
public class Organized extends RREvent implements RREvent.Creation {

	public static Organized of(final RRObject person) {
		final Organized e = new Organized();
		e.setObject1(person);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the organizer's name known.")
	@MetaDataAnnotations.MaxUsage(count = 2)
	public Organized by(final RRObject person) {
		if (isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(person);
		return this;
	}

	public static class Handler implements ProposalHandler {

		@Override
		public void handleProposal(final Proposal proposal, final ProposalListener cascadingAccumulator) throws ProposalException {
			if (!proposal.isEventProposal()) {
				throw new IllegalArgumentException();
			}
			final RRObject me = proposal.getProposer();
			final StateTimeline timeline = proposal.getProposer().timeline();
			// If the timeline or the estimate rejects the date with IllegalArgumentException, the
			// step is skipped, so the event is still recorded below.
			try {
				timeline.setEarliestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			} catch (final IllegalArgumentException e) {
				// ignored
			}

			// The proposer is passed to both of() and by(), and the new event is dated and
			// asserted with the proposal's own factoids.
			final RREvent e = Organized.of(me).by(me).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);
		}

	}
}
