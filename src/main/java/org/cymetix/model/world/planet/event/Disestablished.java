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
 * Termination event: the handler caps the proposer's timeline at the proposal date.
 */
@MetaDataAnnotations.HistoricalMeaning("A man-made geographic feature is abandoned and ceases to exist.")
@MetaDataAnnotations.WhenToUse("Use to indicate the date by which the feature has vanished.")
@RREvent.Data(
	handler = Disestablished.Handler.class,
	count = RREvent.Count.ONE_EVER)
public class Disestablished extends RREvent implements RREvent.Termination {
	
	/**
	 * Creates the event for the geographic feature.
	 *
	 * @param geographicFeature the geographic feature
	 * @return the object
	 */
	public static Disestablished of(RRObject geographicFeature) {
		// Sets only object 1; date and factoids are chained on by the caller, as the handler does.
		final var e = new Disestablished();
		e.setObject1(geographicFeature);
		return e;
	}
	
	/**
	 * The Event Handler for {@link Disestablished} Events.
	 *
	 * <p>Note: The handler sets the end date of the proposer based
	 * on the proposal date.
	 */
	public static class Handler implements ProposalHandler {
		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
			// Thrown outside the try, so a non-event proposal fails before the timeline is
			// touched.
			if(!proposal.isEventProposal()) throw new IllegalArgumentException();
			final var geographicFeature = proposal.getProposer();
			final var timeline = proposal.getProposer().timeline();
			
			//Set end date
			try {
				// Fidelity and duration are recomputed only after the new end date is accepted. An
				// IllegalArgumentException skips what remains, and the event is still recorded.
				timeline.setLatestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			} catch(IllegalArgumentException ignore) {}
			
			//Create the event
			final var e = Disestablished.of(geographicFeature).on(proposal.getProposalDate())
				.assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);
		}
	}
}
