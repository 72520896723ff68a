/*
 * Marks the start of a time period or event: of builds it for the starting object, by optionally
 * names who declared it, and Handler, named by the annotation for at most one such event ever,
 * sets the proposer's earliest timeline date to the proposal date. After revalidating fidelity and
 * re-estimating duration it records a fact event dated to the proposal.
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
	"The start of a time period or historical event."
)
@MetaDataAnnotations.WhenToUse(
	"Use to mark the start of a time period or historical event."
)
@RREvent.Data(
		 handler = Began.Handler.class,
		 count = RREvent.Count.ONE_EVER
	)
public class Began extends RREvent implements RREvent.Creation{

	
	public static Began of(RRObject government) {
		Began e = new Began();
		e.setObject1(government);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the declaring person, nation, or city is known.")
	public Began by(RRObject personNationOrCity) {
		// A locked event rejects a new declarer by throwing.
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

			// If the date change, revalidation or estimate throws IllegalArgumentException, the
			// later steps in this block are skipped, yet the event is still recorded.
			try{
			timeline.setEarliestDate(proposal.getProposalDate());
			proposal.getProposerState().revalidateFidelity();
			InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			}catch(IllegalArgumentException e){
			
			}
		RREvent e = Began.of(government)
		.on(proposal.getProposalDate())
				.assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);

		
		}
		
	}
}
