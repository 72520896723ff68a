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
 * Termination event; its handler sets the proposer's latest date to the proposal date.
 */
@RREvent.Data(
	handler = Drained.Handler.class,
	count = RREvent.Count.ONE_EVER)
@MetaDataAnnotations.HistoricalMeaning("A water feature is drained and ceases to exist.")
@MetaDataAnnotations.WhenToUse("Use to indicate the date by which someone has drained all the water from this feature.")
public class Drained extends RREvent implements RREvent.Termination {
	
	/**
	 * Creates the event for the geographic feature.
	 *
	 * @param geographicFeature the geographic feature
	 * @return the object
	 */
	public static Drained of(RRObject geographicFeature) {
		// Only object 1 is set; the date and factoids are added by chaining, as in the handler.
		final var e = new Drained();
		e.setObject1(geographicFeature);
		return e;
	}
	
	/**
	 * Added by a reference.
	 *
	 * @param personNationOrCity the person nation or city
	 * @return the object
	 */
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If destroyer's name or organization is known.")
	@MetaDataAnnotations.MaxUsage(count = 3)
	public Drained by(RRObject personNationOrCity) {
		// After locking, the referent is fixed, and the call throws IllegalArgumentException. It
		// returns this so calls can be chained.
		if(isLocked()) throw new IllegalArgumentException();
		setObject2(personNationOrCity);
		return this;
	}
	
	/**
	 * The Event Handler for {@link Drained} Events.
	 *
	 * <p>Note: The handler sets the end date of the proposer based
	 * on the proposal date.
	 */
	public static class Handler implements ProposalHandler {
		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
			// This check lies outside the try, so its IllegalArgumentException propagates to the
			// caller.
			if(!proposal.isEventProposal()) throw new IllegalArgumentException();
			final var geographicFeature = proposal.getProposer();
			final var timeline = proposal.getProposer().timeline();
			
			//Set end date
			try {
				// Order matters: fidelity and duration are recomputed from the new end date. An
				// IllegalArgumentException at any step skips the rest, and the event is recorded
				// regardless.
				timeline.setLatestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			} catch(IllegalArgumentException ignore) {}
			
			//Create the event
			final var e = Drained.of(geographicFeature).on(proposal.getProposalDate())
				.assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);
		}
	}
}
