/*
 * Marks the end of a time period or event, the counterpart of Began: of builds it for the ending
 * object, by names up to three enders per MaxUsage, and Handler, named by the annotation for one
 * such event ever, sets the proposer's latest timeline date to the proposal date. It then
 * revalidates fidelity, re-estimates duration and records a fact event dated to the proposal.
 */
package org.cymetix.model.demography.culture.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.StateTimeline;
import org.cymetix.kernal.engine.tools.InjectorAssistant;

@MetaDataAnnotations.HistoricalMeaning(
	"The end of a time period or historical event."
)
@MetaDataAnnotations.WhenToUse(
	"Use to mark the end of a time period or historical event."
)
@RREvent.Data(
		 handler = Ended.Handler.class,
		 count = RREvent.Count.ONE_EVER
	)
public class Ended extends RREvent implements RREvent.Termination{

	
	public static Ended of(RRObject government) {
		Ended e = new Ended();
		e.setObject1(government);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the nation, person, or treaty is known.")
	@MetaDataAnnotations.MaxUsage(count = 3)
	public Ended by(RRObject personNationOrTreaty) {
		// Locked events throw instead of taking the ender.
		if(isLocked()) throw new IllegalArgumentException();
		setObject2(personNationOrTreaty);
		return this;
	}

	
	public static class Handler implements ProposalHandler{

		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
			if(!proposal.isEventProposal()) throw new IllegalArgumentException();
			RRObject government = proposal.getProposer();
		
			StateTimeline timeline = proposal.getProposer().timeline();

			// Any IllegalArgumentException here skips the remaining steps of the block; the event
			// is still recorded afterwards.
			try{
			timeline.setLatestDate(proposal.getProposalDate());
			proposal.getProposerState().revalidateFidelity();
			InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			}catch(IllegalArgumentException e){
			
			}
		// Only the proposer is set on this new event.
		RREvent e = Ended.of(government)
		.on(proposal.getProposalDate())
				.assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);

		
		}
		
	}
}
