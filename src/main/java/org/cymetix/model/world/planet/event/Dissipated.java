/*
 * Defines a one-time termination event for a storm, created through of(), which stores the storm
 * as the event's first object. The Data annotation ties the event to its Handler and allows it
 * only once per object. For each event proposal, the handler moves the storm's latest timeline
 * date to the proposal date, revalidates fidelity and re-estimates duration. It then builds the
 * event on that date, asserts it as fact from the proposal's factoids and adds it to the
 * proposer's state.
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

@RREvent.Data(
	handler = Dissipated.Handler.class,
	count = RREvent.Count.ONE_EVER)
@MetaDataAnnotations.HistoricalMeaning("A storm dissipates or loses coherency.")
@MetaDataAnnotations.WhenToUse("Use to indicate the date by which the storm is no longer considered coherent.")
public class Dissipated extends RREvent implements RREvent.Termination {
	
	/**
	 * Creates the event for the storm.
	 *
	 * @param storm the storm
	 * @return the object
	 */
	public static Dissipated of(RRObject storm) {
		final var e = new Dissipated();
		e.setObject1(storm);
		return e;
	}
	
	/**
	 * The Event Handler for {@link Dissipated} Events.
	 */
	public static class Handler implements ProposalHandler {
		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
			// Any proposal that is not an event proposal is rejected before the proposer's
			// timeline is touched.
			if(!proposal.isEventProposal()) throw new IllegalArgumentException();
			final var storm = proposal.getProposer();
			final var timeline = proposal.getProposer().timeline();
			
			//Set end date
			try {
				// If this throws IllegalArgumentException, the two steps after it are skipped, yet
				// the event below is still recorded.
				timeline.setLatestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			} catch(IllegalArgumentException ignore) {}
			
			//Create the event
			final var e = Dissipated.of(storm).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);
		}
	}
}
