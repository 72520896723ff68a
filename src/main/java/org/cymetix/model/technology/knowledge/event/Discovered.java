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
 * An event representing the completion of a discovered technology or idea.
 */
@MetaDataAnnotations.HistoricalMeaning(
	"The date on which an idea or technology is discovered."
)
@MetaDataAnnotations.WhenToUse(
	"Use when the specific discovery date is known, " +
	"otherwise use an 'exists' or 'known' factoid."
)
@MetaDataAnnotations.Featured
@RREvent.Data(
	count = RREvent.Count.ONE_EVER,
	handler = Discovered.Handler.class
)
public class Discovered extends RREvent implements RREvent.Creation {
	
	
	/**
	 * Factory method to create a new instance of this event involving the
	 * provided object.
	 * @param person The object involved in this event.
	 * @return The new event instance.
	 */
	static public Discovered of(RRObject person) {
		// Only the discovered idea or technology is set; the discoverer is optional and comes from
		// by(...).
		Discovered e = new Discovered();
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
	@MetaDataAnnotations.WhenToUse("If the inventor's name or organization is known.")
	public Discovered by(RRObject person) {
		// A locked event refuses a new discoverer with IllegalArgumentException.
		if (isLocked()) throw new IllegalArgumentException();
		setObject2(person);
		return this;
	}
	
	
	/**
	 * Applies a discovery proposal by making the proposal date the start of the proposer's
	 * timeline, then recording the event on it and, when named, on the discoverer.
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
			// Held outside the try so the catch block can examine the timeline after a failed
			// update.
			StateTimeline timeline = proposal.getProposer().timeline();
			try {
				// The earliest date is set first because fidelity and duration are recomputed from
				// it; an IllegalArgumentException skips the remaining steps.
				timeline.setEarliestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			} catch (IllegalArgumentException e) {
				// A failed date change is fatal when the timeline lacks a real-data state or an
				// earliest date; otherwise only the following check can reject, and if it passes
				// the event is still recorded.
				if(timeline.getEarliestStateWithRealData() == null
						|| timeline.getEarliestDate() == null)
					throw new ProposalException(proposal,
						 "Can not establish creation date: "+proposal.getProposalDate());
				// Check if other event linked to this one exists and is different.
				if(timeline.getEarliestStateWithRealData().events().stream().anyMatch(ev -> ev.getClass() == Discovered.class)
						&& timeline.getEarliestDate().before(proposal.getProposalDate()))
					throw new ProposalException(proposal,
						"Multiple creation dates: " + timeline.getEarliestDate()
								+ " & "
								+ proposal.getProposalDate());
				
			}
			
			// Other object optionally specified.
			RRObject other = proposal.phraseAsObject(Proposal.Preposition.BY).orElse(null);
			
			// Create justifying event(s).
			RREvent e = Discovered
					.of(me)
					.by(other)
					.on(proposal.getProposalDate())
					.assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);
			// The discoverer shares the same event instance on the discovery date; with no
			// discoverer, nothing more is added.
			if(other != null) other.stateOn(proposal.getProposalDate()).add(e);
		}
	}
}
