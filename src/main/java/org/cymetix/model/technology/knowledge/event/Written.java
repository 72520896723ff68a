/*
 * Records that a written work was created on a date, optionally by an author, and checks such a
 * claim before storing it. of and by build the event. The nested Handler takes an event proposal,
 * rejects a second creation date that differs from the first, and moves the proposer's timeline
 * start to the proposed date. It then asserts the event and adds it to the work's state and to the
 * author's state when one is named.
 */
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

@MetaDataAnnotations.HistoricalMeaning("The date on which a book or work of literature or document is written.")
@MetaDataAnnotations.WhenToUse("Use when the specific date is known, otherwise use an 'exists' factoid.")
@MetaDataAnnotations.Featured
@RREvent.Data(count=RREvent.Count.ONE_EVER,handler=Written.Handler.class)
public class Written extends RREvent implements RREvent.Creation {
	public static Written of(RRObject writtenWork) {
		Written e = new Written();
		e.setObject1(writtenWork);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the author's name or organization is known.")
	public Written by(RRObject person) {
		if(isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(person);
		return this;
	}

	/**
	 * The class's Data annotation names this as its handler. It checks a proposed creation date
	 * against the proposer's timeline, then builds and stores the event.
	 */
	public static class Handler implements ProposalHandler {
		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
			// Only event proposals are handled, and this throw comes before the try block, so it
			// is never caught below.
			if(!proposal.isEventProposal()) {
				throw new IllegalArgumentException();
			}
			RRObject me = proposal.getProposer();
			StateTimeline timeline = proposal.getProposer().timeline();

			// -------------------------------------------------------------------------
			// VERIFY EVENT ORDERING
			// -------------------------------------------------------------------------

			// Matches the exact class, so subclasses are not counted. Any second, different date
			// fails: with a Written dated 1850, a proposal dated 1860 or 1840 throws here.
			if(timeline.getEarliestStateWithRealData() != null && timeline.getEarliestDate() != null && timeline.getEarliestStateWithRealData().events().stream().anyMatch(ev -> ev.getClass() == Written.class) && !timeline.getEarliestDate().equals(proposal.getProposalDate())) {
				throw new ProposalException(proposal, "Multiple creation dates: " + timeline.getEarliestDate() + " & " + proposal.getProposalDate());
			}

			// An IllegalArgumentException from any of these three calls skips the ones after it.
			// The proposal then goes on only if the timeline already has an earliest state with
			// real data and an earliest date.
			try {
				//  this will throw if the date of this Written event is in conflict with other data
				timeline.setEarliestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();

				// automatically estimate the status, age or stage of the entity
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());

			} catch (IllegalArgumentException e) {
				// fail if no creation date can be established
				if(timeline.getEarliestStateWithRealData() == null || timeline.getEarliestDate() == null) { throw new ProposalException(proposal, "Can not establish creation date: " + proposal.getProposalDate()); }
			}

			// -------------------------------------------------------------------------
			// ASSERT EVENT
			// -------------------------------------------------------------------------

			RRObject other = proposal.phraseAsObject(Proposal.Preposition.BY).orElse(null);
			// The author is optional: when no BY phrase is present, by receives null.
			RREvent e = Written.of(me).by(other).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);
			// The same event goes into the work's state and, when an author is named, into the
			// author's state on that date, so it shows in both timelines.
			if(other != null) { other.stateOn(proposal.getProposalDate()).add(e); }
		}
	}
}
