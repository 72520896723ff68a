/*
 * Defines a one-time creation event for a storm, created through of(), which stores the storm as
 * its first object. The Data annotation binds it to its Handler and allows only one per object.
 * For each event proposal, the handler sets the storm's earliest timeline date to the proposal
 * date, revalidates fidelity and re-estimates duration. It then records the dated event, asserted
 * as fact from the proposal's factoids, in the proposer's state.
 */
package org.cymetix.model.world.planet.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.engine.tools.InjectorAssistant;

@MetaDataAnnotations.Featured
@MetaDataAnnotations.HistoricalMeaning("A storm comes together and is formed.")
@MetaDataAnnotations.WhenToUse("The date by which a storm is given a name or otherwise becomes a distinct, coherent entity.")
@RREvent.Data(
	handler = Formed.Handler.class,
	count = RREvent.Count.ONE_EVER)
public class Formed extends RREvent implements RREvent.Creation {
	
	/**
	 * Creates the event for the storm.
	 *
	 * @param storm the storm
	 * @return the object
	 */
	public static Formed of(RRObject storm) {
		final var e = new Formed();
		e.setObject1(storm);
		return e;
	}
	
	/**
	 * The Event Handler for {@link Formed} events.
	 */
	public static class Handler implements ProposalHandler {
		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
			if(!proposal.isEventProposal()) throw new IllegalArgumentException();
			final var storm = proposal.getProposer();
			final var timeline = proposal.getProposer().timeline();
			
			// Make storm start at date of this event
			try {
				// An IllegalArgumentException here skips revalidation and duration estimation, but
				// the event is still added.
				timeline.setEarliestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			} catch(IllegalArgumentException ignore) {}
			
			// The event date is the same proposal date that was just used as the storm's start.
			final var e = Formed.of(storm).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);
		}
	}
}
