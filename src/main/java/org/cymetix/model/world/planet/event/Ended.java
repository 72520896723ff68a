package org.cymetix.model.world.planet.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.engine.tools.InjectorAssistant;

/**
 * Termination event: the handler makes the proposal date the latest date of the proposer's
 * timeline.
 */
@MetaDataAnnotations.HistoricalMeaning("A natural geographic feature no longer exists.")
@MetaDataAnnotations.WhenToUse("Use to indicate the date by which the feature no longer exists.")
@RREvent.Data(
	handler = Ended.Handler.class,
	count = RREvent.Count.ONE_EVER)
public class Ended extends RREvent implements RREvent.Termination {
	
	/**
	 * Creates the event for the geographic feature.
	 *
	 * @param geographicFeature the geographic feature
	 * @return the object
	 */
	public static Ended of(RRObject geographicFeature) {
		// Sets only object 1; the date and factoids are chained on by the handler.
		final var e = new Ended();
		e.setObject1(geographicFeature);
		return e;
	}
	
	/**
	 * The Event Handler for {@link Ended} Events.
	 *
	 * <p>Note: The handler sets the end date of the proposer based
	 * on the proposal date.
	 */
	public static class Handler implements ProposalHandler {
		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
			// Not inside the try, so this exception reaches the caller unchanged.
			if(!proposal.isEventProposal()) throw new IllegalArgumentException();
			final var geographicFeature = proposal.getProposer();
			final var timeline = proposal.getProposer().timeline();
			
			//Set end date
			try {
				// Fidelity and duration are recomputed after the end date is set. An
				// IllegalArgumentException stops the sequence, and the event is still recorded.
				timeline.setLatestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			} catch(IllegalArgumentException ignore) {}
			
			//Create the event
			final var e = Ended.of(geographicFeature).on(proposal.getProposalDate())
				.assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);
		}
	}
}
