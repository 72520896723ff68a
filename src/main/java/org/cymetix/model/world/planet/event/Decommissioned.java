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
 * Termination event; its handler makes the proposal date the latest date on the proposer's
 * timeline.
 */
@RREvent.Data(
	handler = Decommissioned.Handler.class,
	count = RREvent.Count.ONE_EVER)
@MetaDataAnnotations.HistoricalMeaning("A ship is decommissioned and ceases to exist.")
@MetaDataAnnotations.WhenToUse("Use to indicate the date by which the feature has vanished.")
public class Decommissioned extends RREvent implements RREvent.Termination {
	
	/**
	 * Creates the event for the geographic feature.
	 *
	 * @param geographicFeature the geographic feature
	 * @return the object
	 */
	public static Decommissioned of(RRObject geographicFeature) {
		// Sets only object 1; the handler chains the date and factoids afterwards.
		final var e = new Decommissioned();
		e.setObject1(geographicFeature);
		return e;
	}
	
	/**
	 * The Event Handler for {@link Decommissioned} Events.
	 *
	 * <p>Note: The handler sets the end date of the proposer based
	 * on the proposal date.
	 */
	public static class Handler implements ProposalHandler {
		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
			// Rejected before any change is made; this exception is not caught below and
			// propagates.
			if(!proposal.isEventProposal()) throw new IllegalArgumentException();
			final var geographicFeature = proposal.getProposer();
			final var timeline = proposal.getProposer().timeline();
			
			//Set end date
			try {
				// An IllegalArgumentException from any of these three steps skips the rest, yet
				// the event is still added below.
				timeline.setLatestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			} catch(IllegalArgumentException ignore) {}
			
			//Create the event
			final var e = Decommissioned.of(geographicFeature).on(proposal.getProposalDate())
				.assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);
		}
	}
}
