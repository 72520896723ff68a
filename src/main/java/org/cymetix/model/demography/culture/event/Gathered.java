/*
 * Marks when a crowd or queue forms: of builds it for the crowd, by optionally names who called
 * the gathering, and Handler, named by the annotation for one such event ever, sets the proposer's
 * earliest timeline date to the proposal date. Gathered opens a crowd's timeline that Dispersed
 * closes, with the same handler steps: revalidate fidelity, re-estimate duration, record a fact
 * event dated to the proposal.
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
	"The time when a crowd or queue of people gathers or forms."
)
@MetaDataAnnotations.WhenToUse(
	"Use when the specific time or date of the gathering is known."
)
@RREvent.Data(
		 handler = Gathered.Handler.class,
		 count = RREvent.Count.ONE_EVER
	)
public class Gathered extends RREvent implements RREvent.Creation{

	
	public static Gathered of(RRObject government) {
		Gathered e = new Gathered();
		e.setObject1(government);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person or organization calling for the gathering is known.")
	public Gathered by(RRObject personNationOrCity) {
		// Locked events throw rather than take a caller.
		if(isLocked()) throw new IllegalArgumentException();
		setObject2(personNationOrCity);
		return this;
	}

	
	public static class Handler implements ProposalHandler{

		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
			if(!proposal.isEventProposal()) throw new IllegalArgumentException();
			RRObject government = proposal.getProposer();
		
			StateTimeline timeline = proposal.getProposer().timeline();

			// A thrown IllegalArgumentException ends this block early, but the event below is
			// added regardless.
			try{
			timeline.setEarliestDate(proposal.getProposalDate());
			proposal.getProposerState().revalidateFidelity();
			InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			}catch(IllegalArgumentException e){
			
			}
		RREvent e = Gathered.of(government)
		.on(proposal.getProposalDate())
				.assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);

		
		}
		
	}
}
