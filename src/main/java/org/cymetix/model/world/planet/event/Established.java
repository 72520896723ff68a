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
 * Creation event: the handler sets the proposer's earliest date to the proposal date.
 */
@RREvent.Data(
	handler = Established.Handler.class,
	count = RREvent.Count.ONE_EVER)
@MetaDataAnnotations.HistoricalMeaning("A field feature is created by being cleared.")
@MetaDataAnnotations.WhenToUse("Use to indicate the date by which someone has done the clearing.")
@MetaDataAnnotations.Featured
public class Established extends RREvent implements RREvent.Creation {
	
	/**
	 * Creates the event for the geographic feature.
	 *
	 * @param geographicFeature the geographic feature
	 * @return the object
	 */
	public static Established of(RRObject geographicFeature) {
		// Only object 1 is set; the date and factoids are attached by chaining, as the handler
		// does.
		final var e = new Established();
		e.setObject1(geographicFeature);
		return e;
	}
	
	/**
	 * cleared by a reference.
	 *
	 * @param personNationOrCity the person nation or city
	 * @return the object
	 */
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If clearer's name or organization is known.")
	@MetaDataAnnotations.MaxUsage(count = 2)
	public Established by(RRObject personNationOrCity) {
		// Once the event is locked, the referent cannot change, and this throws
		// IllegalArgumentException. Returns this so calls can be chained.
		if(isLocked()) throw new IllegalArgumentException();
		setObject2(personNationOrCity);
		return this;
	}
	
	/**
	 * The Event Handler for {@link Established} Events.
	 *
	 * <p>Note: The handler sets the start date of the proposer based
	 * on the proposal date.
	 */
	public static class Handler implements ProposalHandler {
		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
			// Not caught below; a non-event proposal fails before any timeline change.
			if(!proposal.isEventProposal()) throw new IllegalArgumentException();
			final var geographicFeature = proposal.getProposer();
			final var timeline = proposal.getProposer().timeline();
			
			//Set start date
			try {
				// The start date must be set before the fidelity check and duration estimate,
				// which use it. An IllegalArgumentException skips the remaining steps, but the
				// event is still added.
				timeline.setEarliestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			} catch(IllegalArgumentException ignore) {}
			
			//Create the event
			final var e = Established.of(geographicFeature).on(proposal.getProposalDate())
				.assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);
		}
	}
}
