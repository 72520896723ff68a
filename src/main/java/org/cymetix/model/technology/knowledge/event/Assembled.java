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
 * An event representing the completion of the assembly of an object.
 */
@MetaDataAnnotations.HistoricalMeaning("The assembly of an item, like a tent being set up.")
@MetaDataAnnotations.WhenToUse("Use when the assembly date is known. This starts the object's timeline.")
@RREvent.Data(
	handler = Assembled.Handler.class
)
public class Assembled extends RREvent implements RREvent.Creation {
	
	
	/**
	 * Factory method to create a new instance of this event involving the
	 * provided object.
	 * @param person The object involved in this event.
	 * @return The new event instance.
	 */
	static public Assembled of(RRObject person) {
		// Only the assembled object is set here; the party doing the assembly stays unset until
		// by(...) is called.
		Assembled e = new Assembled();
		e.setObject1(person);
		return e;
	}
	
	
	/**
	 * Define the secondary object involved in this event, the object involved
	 * as the creator of the first object. Usually a person, this could also
	 * be an organization (publisher, distributor), an empire (Greek or Norman
	 * artifact), or an event (comet).
	 * @param person The object involved in this event.
	 * @return This event (chaining).
	 */
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person's name or organization is known.")
	public Assembled by(RRObject person) {
		// A locked event rejects any change to its participants with IllegalArgumentException
		// instead of ignoring the call.
		if (isLocked()) throw new IllegalArgumentException();
		setObject2(person);
		return this;
	}
	
	
	/**
	 * Applies an assembly proposal by moving the proposer's earliest date to the proposal date,
	 * then recording a justifying event on the proposer and, when given, on the 'by' object.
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
			// Taken before the try so the catch block can still inspect the timeline after a
			// failed update.
			StateTimeline timeline = proposal.getProposer().timeline();
			try {
				// These three steps share one try, so if any throws IllegalArgumentException the
				// rest are skipped and the catch decides whether to reject.
				timeline.setEarliestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			} catch (IllegalArgumentException e) {
				// A failed date change is fatal only while the timeline lacks a real-data state or
				// an earliest date; otherwise the next check decides, and if it passes the event
				// is still recorded.
				if(timeline.getEarliestStateWithRealData() == null
						|| timeline.getEarliestDate() == null)
					throw new ProposalException(proposal,
						 "Can not establish creation date: "+proposal.getProposalDate());
				// Check if other event linked to this one exists and is different.
				if(timeline.getEarliestStateWithRealData().events().stream().anyMatch(ev -> ev.getClass() == Written.class)
						&& timeline.getEarliestDate().before(proposal.getProposalDate()))
					throw new ProposalException(proposal
						,"Multiple creation dates: " + timeline.getEarliestDate()
								+ " & "
								+ proposal.getProposalDate());
			}
			// Other object optionally specified.
			RRObject other = proposal.phraseAsObject(Proposal.Preposition.BY).orElse(null);
			
			// Create justifying event(s).
			RREvent e = Assembled
					.of(me)
					.by(other)
					.on(proposal.getProposalDate())
					.assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);
			// The same event instance goes into both states; 'by' is optional, so a null other
			// gets no entry.
			if(other != null) other.stateOn(proposal.getProposalDate()).add(e);
		}
	}
}
