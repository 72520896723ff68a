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
 * Termination event; its handler caps the proposer's timeline at the proposal date.
 */
@RREvent.Data(
	handler = Fell.Handler.class,
	count = RREvent.Count.ONE_EVER)
@MetaDataAnnotations.HistoricalMeaning("A tree is blown down, toppled, or falls due to natural forces such as a storm.")
@MetaDataAnnotations.WhenToUse("Use to indicate a specific date when a historic tree falls.")
public class Fell extends RREvent implements RREvent.Termination {
	
	/**
	 * Creates the event for the geographic feature.
	 *
	 * @param geographicFeature the geographic feature
	 * @return the object
	 */
	public static Fell of(RRObject geographicFeature) {
		// Sets only object 1; date and factoids come from chained calls in the handler.
		final var e = new Fell();
		e.setObject1(geographicFeature);
		return e;
	}
	
	/**
	 * Added by a reference.
	 *
	 * @param storm the storm
	 * @return the fell
	 */
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If a named storm is known.")
	@MetaDataAnnotations.MaxUsage(count = 3)
	public Fell by(RRObject storm) {
		// A locked event rejects the storm reference with IllegalArgumentException. Returns this
		// for chaining.
		if(isLocked()) throw new IllegalArgumentException();
		setObject2(storm);
		return this;
	}
	
	/**
	 * The Event Handler for {@link Fell} Events.
	 *
	 * <p>Note: The handler sets the end date of the proposer based
	 * on the proposal date.
	 */
	public static class Handler implements ProposalHandler {
		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
			// Thrown outside the try, so this exception propagates to the caller.
			if(!proposal.isEventProposal()) throw new IllegalArgumentException();
			final var geographicFeature = proposal.getProposer();
			final var timeline = proposal.getProposer().timeline();
			
			//Set end date
			try {
				// The end date is applied first, then fidelity and duration are recomputed from
				// it. An IllegalArgumentException at any step skips the rest, while the event is
				// still recorded.
				timeline.setLatestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			} catch(IllegalArgumentException ignore) {}
			
			//Create the event
			final var e = Fell.of(geographicFeature).on(proposal.getProposalDate())
				.assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);
		}
	}
}
