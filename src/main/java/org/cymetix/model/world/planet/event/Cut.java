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
 * Creation event; its handler makes the proposal date the earliest date on the proposer's
 * timeline.
 */
@RREvent.Data(
	handler = Cut.Handler.class,
	count = RREvent.Count.ONE_EVER)
@MetaDataAnnotations.HistoricalMeaning("A new channel is cut by a storm, flood, earthquake, or other natural event.")
@MetaDataAnnotations.WhenToUse("Use to indicate the date by which something has cut a new channel.")
public class Cut extends RREvent implements RREvent.Creation {
	
	/**
	 * Creates the event for the geographic feature.
	 *
	 * @param geographicFeature the geographic feature
	 * @return the object
	 */
	public static Cut of(RRObject geographicFeature) {
		// Only object 1 is set here; the date and factoids are added by chaining, as the handler
		// does with on and assertAsFact.
		final var e = new Cut();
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
	@MetaDataAnnotations.WhenToUse("If a storm or other named entity is known.")
	@MetaDataAnnotations.MaxUsage(count = 2)
	public Cut by(RRObject personNationOrCity) {
		// Once the event is locked the referent cannot change, and the call throws
		// IllegalArgumentException instead.
		if(isLocked()) throw new IllegalArgumentException();
		setObject2(personNationOrCity);
		return this;
	}
	
	/**
	 * The Event Handler for {@link Cut} Events.
	 *
	 * <p>Note: The handler sets the start date of the proposer based
	 * on the proposal date.
	 */
	public static class Handler implements ProposalHandler {
		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
			// This check sits outside the try below, so its exception reaches the caller.
			if(!proposal.isEventProposal()) throw new IllegalArgumentException();
			final var geographicFeature = proposal.getProposer();
			final var timeline = proposal.getProposer().timeline();
			
			//Set start date
			try {
				// Steps run in order. If one throws IllegalArgumentException, the remaining steps
				// are skipped, but the event below is still recorded.
				timeline.setEarliestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			} catch(IllegalArgumentException ignore) {}
			
			//Create the event
			final var e = Cut.of(geographicFeature).on(proposal.getProposalDate())
				.assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);
		}
	}
}
