package org.cymetix.model.technology.knowledge.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.StateTimeline;
import org.cymetix.kernal.engine.tools.InjectorAssistant;

/**
 * An event representing the completion of the destruction of an object.
 */
@MetaDataAnnotations.HistoricalMeaning(
	"The destruction of a work."
)
@MetaDataAnnotations.WhenToUse(
	"Use when the destruction date is known."
)
@RREvent.Data(
	handler = Destroyed.Handler.class
)
@MetaDataAnnotations.Aggressive
public class Destroyed extends RREvent implements RREvent.Termination {
	
	
	/**
	 * Factory method to create a new instance of this event involving the
	 * provided object.
	 * @param person The object involved in this event.
	 * @return The new event instance.
	 */
	static public Destroyed of(RRObject person) {
		// Only the destroyed object is set; the destroyer is optional and comes from by(...).
		Destroyed e = new Destroyed();
		e.setObject1(person);
		return e;
	}
	
	
	/**
	 * Define the secondary object involved in this event, the object involved
	 * as the destroyer of the first object. Usually a person, this could also
	 * be an organization (publisher, distributor), an empire (Greek or Norman
	 * artifact), or an event (fire, earthquake).
	 * @param person The object involved in this event.
	 * @return This event (chaining).
	 */
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person's name or organization is known.")
	public Destroyed by(RRObject person) {
		// A locked event refuses a new destroyer with IllegalArgumentException.
		if (isLocked()) throw new IllegalArgumentException();
		setObject2(person);
		return this;
	}
	
	
	/**
	 * Applies a destruction proposal by ending the proposer's timeline at the proposal date and
	 * recording the event.
	 */
	public static class Handler implements ProposalHandler {
		@Override
		public void handleProposal(Proposal proposal,
				ProposalListener cascadingAccumulator)
				throws ProposalException {
			
			// Guards
			if( ! proposal.isEventProposal()) throw new IllegalArgumentException();
			
			
			
			//
			// 1. Basic, event-specific state mutation.
			//
			// Apply the state change directly.
			RRObject me = proposal.getProposer();
			StateTimeline timeline = proposal.getProposer().timeline();
			// Unlike the creation handlers, a failure here never rejects the proposal.
			try {
				// A termination sets the latest date, mirroring how creation handlers set the
				// earliest.
				timeline.setLatestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			} catch (IllegalArgumentException e) {
				// Ignored; the event is recorded regardless.
			}

			
			// Create justifying event(s).
			RREvent e = Destroyed
					.of(me)
					.on(proposal.getProposalDate())
					.assertAsFact(proposal.getFactoids());
			// No 'by' phrase is read, so only the proposer's state receives the event.
			proposal.getProposerState().add(e);
		}
	}
}
