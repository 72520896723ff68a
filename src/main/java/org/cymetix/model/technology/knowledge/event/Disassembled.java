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
 * An event representing the completion of the disassembly of an object.
 */
@MetaDataAnnotations.HistoricalMeaning(
	"The disassembly of an item, like a tent being taken down."
)
@MetaDataAnnotations.WhenToUse(
	"Use when the disassembly date is known."
	+ " This ends the object's timeline because it is no longer one object."
)
@RREvent.Data(
	handler = Disassembled.Handler.class
)
public class Disassembled extends RREvent implements RREvent.Termination {
	
	
	/**
	 * Factory method to create a new instance of this event involving the
	 * provided object.
	 * @param person The object involved in this event.
	 * @return The new event instance.
	 */
	static public Disassembled of(RRObject person) {
		// Only the disassembled object is set; the disassembler is optional and comes from
		// by(...).
		Disassembled e = new Disassembled();
		e.setObject1(person);
		return e;
	}
	
	
	/**
	 * Define the secondary object involved in this event, the object involved
	 * as the disassembler. Usually a person, this could also
	 * be an organization (publisher, distributor), an empire (Greek or Norman
	 * artifact), or an event (fire, earthquake). Optional.
	 * @param person The object involved in this event.
	 * @return This event (chaining).
	 */
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person's name or organization is known.")
	public Disassembled by(RRObject person) {
		// A locked event refuses a new participant with IllegalArgumentException.
		if (isLocked()) throw new IllegalArgumentException();
		setObject2(person);
		return this;
	}
	
	
	/**
	 * Applies a disassembly proposal by ending the proposer's timeline at the proposal date,
	 * because it is no longer one object, then recording the event.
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
			// Any IllegalArgumentException here is swallowed, so a rejected end date still leaves
			// the event recorded.
			try {
				// Terminations move the latest date, the counterpart of creation events moving the
				// earliest.
				timeline.setLatestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			} catch (IllegalArgumentException e) {
				// Ignored; the event is recorded regardless.
			}

			
			// Create justifying event(s).
			RREvent e = Disassembled
					.of(me)
					.on(proposal.getProposalDate())
					.assertAsFact(proposal.getFactoids());
			// No 'by' phrase is read, so the event is added only to the proposer's state.
			proposal.getProposerState().add(e);
		}
	}
}
