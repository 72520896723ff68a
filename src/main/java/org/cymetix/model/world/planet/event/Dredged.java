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
 * Creation event; its handler sets the proposer's earliest date to the proposal date.
 */
@RREvent.Data(
	handler = Dredged.Handler.class,
	count = RREvent.Count.ONE_EVER)
@MetaDataAnnotations.HistoricalMeaning("A water feature is first dredged and ceases to exist.")
@MetaDataAnnotations.WhenToUse("Use to indicate the date by which someone has dredged out this feature to create it.")
public class Dredged extends RREvent implements RREvent.Creation {
	
	/**
	 * Creates the event for the geographic feature.
	 *
	 * @param geographicFeature the geographic feature
	 * @return the object
	 */
	public static Dredged of(RRObject geographicFeature) {
		// Only object 1 is set; the handler chains on the date and factoids afterwards.
		final var e = new Dredged();
		e.setObject1(geographicFeature);
		return e;
	}
	
	/**
	 * dredged by a reference.
	 *
	 * @param personNationOrCity the person nation or city
	 * @return the object
	 */
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If dredger's name or organization is known.")
	@MetaDataAnnotations.MaxUsage(count = 2)
	public Dredged by(RRObject personNationOrCity) {
		// A locked event refuses a new referent with IllegalArgumentException. Returns this for
		// chaining.
		if(isLocked()) throw new IllegalArgumentException();
		setObject2(personNationOrCity);
		return this;
	}
	
	/**
	 * The Event Handler for {@link Dredged} Events.
	 *
	 * <p>Note: The handler sets the start date of the proposer based
	 * on the proposal date.
	 */
	public static class Handler implements ProposalHandler {
		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
			// Outside the try, so a non-event proposal fails before the timeline changes.
			if(!proposal.isEventProposal()) throw new IllegalArgumentException();
			final var geographicFeature = proposal.getProposer();
			final var timeline = proposal.getProposer().timeline();
			
			//Set start date
			try {
				// The start date is set first so that the fidelity check and duration estimate see
				// it. An IllegalArgumentException from any step skips the remaining ones, yet the
				// event is still added.
				timeline.setEarliestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			} catch(IllegalArgumentException ignore) {}
			
			//Create the event
			final var e = Dredged.of(geographicFeature).on(proposal.getProposalDate())
				.assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);
		}
	}
}
