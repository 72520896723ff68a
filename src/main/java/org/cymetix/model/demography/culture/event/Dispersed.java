/*
 * Marks when a crowd breaks up: of builds it for the crowd, by names whoever dispersed it, up to
 * three times per the MaxUsage annotation, and Handler, named by the annotation for at most one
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
	"A crowd disperses or is dispersed and its members go elsewhere."
)
@MetaDataAnnotations.WhenToUse(
	"Use to mark a known moment when a crowd disperses or is dispersed by another."
)
@RREvent.Data(
		 handler = Dispersed.Handler.class,
		 count = RREvent.Count.ONE_EVER
	)
public class Dispersed extends RREvent implements RREvent.Termination{

	
	public static Dispersed of(RRObject government) {
		Dispersed e = new Dispersed();
		e.setObject1(government);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person, organization, or military unit is known.")
	@MetaDataAnnotations.MaxUsage(count = 3)
	public Dispersed by(RRObject personNationOrTreaty) {
		// Locked events throw instead of taking the disperser.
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

			// A failure in any of these three steps skips the rest, but the new event is still
			// added below.
			try{
			timeline.setLatestDate(proposal.getProposalDate());
			proposal.getProposerState().revalidateFidelity();
			InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			}catch(IllegalArgumentException e){
			
			}
		// The recorded event is built from the proposer only, so it holds no disperser.
		RREvent e = Dispersed.of(government)
		.on(proposal.getProposalDate())
				.assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);

		
		}
		
	}
}
