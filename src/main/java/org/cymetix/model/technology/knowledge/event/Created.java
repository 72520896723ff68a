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
 * An event representing the completion of a created idea or work.
 */
@MetaDataAnnotations.HistoricalMeaning(
	"The date on which an idea or work is created."
)
@MetaDataAnnotations.WhenToUse(
	"Use when the specific date is known, otherwise use an "
	+ "'exists' factoid."
)
@MetaDataAnnotations.Featured
@RREvent.Data(
	count = RREvent.Count.ONE_EVER,
	handler = Created.Handler.class
)
public class Created extends RREvent implements RREvent.Creation {
	
	
	/**
	 * Factory method to create a new instance of this event involving the
	 * provided object.
	 * @param person The object involved in this event.
	 * @return The new event instance.
	 */
	static public Created of(RRObject person) {
		// Only the created work is set; the creator is optional and comes from by(...).
		Created e = new Created();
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
	@MetaDataAnnotations.WhenToUse("If the creator's name or organization is known.")
	public Created by(RRObject person) {
		// A locked event refuses a new creator with IllegalArgumentException.
		if (isLocked()) throw new IllegalArgumentException();
		setObject2(person);
		return this;
	}
	
	
	/**
	 * Applies a creation proposal by making the proposal date the start of the proposer's
	 * timeline, then recording the Created event on the work and, when named, on its creator.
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
				// Setting the earliest date comes first because fidelity and duration are
				// recomputed from it; any IllegalArgumentException skips the remaining steps.
				timeline.setEarliestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			} catch (IllegalArgumentException e) {
				// A rejected date is fatal when the timeline has no real-data state or no earliest
				// date. If the earliest real-data state already holds a Created event and the
				// timeline starts earlier, there are two creation dates, e.g. an existing 1801
				// against a proposed 1805. Any other failure is tolerated.
				if(timeline.getEarliestStateWithRealData() == null
						|| timeline.getEarliestDate() == null)
					throw new ProposalException(proposal,
						 "Can not establish creation date: "+proposal.getProposalDate());
				// Check if other event linked to this one exists and is different.
				if(timeline.getEarliestStateWithRealData().events().stream().anyMatch(ev -> ev.getClass() == Created.class)
						&& timeline.getEarliestDate().before(proposal.getProposalDate()))
					throw new ProposalException(proposal
						,"Multiple creation dates: " + timeline.getEarliestDate()
								+ " & "
								+ proposal.getProposalDate());
			}
			// Other object optionally specified.
			RRObject other = proposal.phraseAsObject(Proposal.Preposition.BY).orElse(null);
			
			// Create justifying event(s).
			RREvent e = Created
					.of(me)
					.by(other)
					.on(proposal.getProposalDate())
					.assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);
			// The creator shares the same event instance, placed in its state on the creation
			// date; with no creator, nothing more is added.
			if(other != null) other.stateOn(proposal.getProposalDate()).add(e);
		}
	}
}
