/*
 * Turns a minting proposal into a Minted event on the proposer's timeline. The handler first tries
 * to make the proposal date the proposer's earliest date; if the timeline rejects it, the proposal
 * still goes through unless an earlier mint is already recorded. The event is then built with the
 * optional BY object, asserted from the proposal's factoids, and added to both parties' states.
 */
package org.cymetix.model.technology.goods.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.StateTimeline;
import org.cymetix.kernal.engine.tools.InjectorAssistant;

@MetaDataAnnotations.HistoricalMeaning("The date on which a coin, note or currency was minted.")
@MetaDataAnnotations.WhenToUse("Use when the specific date is known, otherwise use an 'exists' factoid.")
@MetaDataAnnotations.Featured
@RREvent.Data(handler = Minted.Handler.class, count = RREvent.Count.ONE_EVER)
public class Minted extends RREvent implements RREvent.Creation {

	/**
	 * The minted item becomes object 1; object 2 stays unset until by is called.
	 */
	public static Minted of(RRObject mintedItem) {
		Minted e = new Minted();
		e.setObject1(mintedItem);
		return (e);
		
	}
	
	/**
	 * Once the event is locked, its minter can no longer be changed.
	 */
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the minter's name or organization is known.")
	public Minted by (RRObject person) {
		if (isLocked()) throw new IllegalArgumentException();
		setObject2(person);
		return (this);
	}
	
	/**
	 * Shared by every Minted event through the RREvent.Data annotation.
	 */
	public static class Handler implements ProposalHandler {

		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
			
			// Only event proposals are accepted; any other kind is rejected before the timeline is
			// touched.
			if (!proposal.isEventProposal()) throw new IllegalArgumentException(); 			
			
			RRObject me = proposal.getProposer();
			
			StateTimeline timeline = proposal.getProposer().timeline();
			
			// Prevent multiple creation dates.
			try { 
				
				// If setEarliestDate throws, the fidelity check and duration estimate below are
				// skipped, and the catch decides whether to go on.
				timeline.setEarliestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
				
			} catch(IllegalArgumentException e) {
				
				// With no earliest date or earliest real state to compare against, the creation
				// date cannot be placed.
				if (timeline.getEarliestStateWithRealData() == null || timeline.getEarliestDate() == null) throw new ProposalException(proposal, "Can not establish creation date: " + proposal.getProposalDate());
				
				// Rejects the proposal only when a Minted event already exists on the earliest
				// state and its date is earlier: an 1800 mint blocks an 1850 proposal, while a
				// state holding only other events lets it through.
				if (timeline.getEarliestStateWithRealData().events().stream().anyMatch(ev ->  ev.getClass() == Minted.class) && timeline.getEarliestDate().before(proposal.getProposalDate())) 
					throw new ProposalException(proposal, "Multiple creation dates: " + timeline.getEarliestDate() + " & " + proposal.getProposalDate());
				
			}
						
			
			// With no BY phrase, other is null, so by(null) leaves object 2 empty.
			RRObject other = proposal.phraseAsObject(Proposal.Preposition.BY).orElse(null);
			
			// Event 
			RREvent e = Minted
						.of(me)
						.by(other)
						.on(proposal.getProposalDate())
						.assertAsFact(proposal.getFactoids());
			
			proposal.getProposerState().add(e);
			
			// The same event object is shared with the minter's state on the minting date, so both
			// timelines refer to one event.
			if (other != null) {
				
				other.stateOn(proposal.getProposalDate()).add(e);
				
			}
			
			
		}
		
		
	}

}
