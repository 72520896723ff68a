/*
 * Marks an entity's beginning by splitting from another: of builds it for the new entity, from
 * optionally names the one it left, and Handler, named by the annotation for one such event ever,
 * sets the proposer's earliest timeline date to the proposal date. It then revalidates fidelity,
 * re-estimates duration and records a fact event dated to the proposal, mirroring Assimilated at
 * the other end of the timeline.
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
	"The beginning of an entity as separate and distinct by diverging from another similar entity."
)
@MetaDataAnnotations.WhenToUse(
	"Use when a date is known when one entity diverges from another. If a specific cause is known, consider a more specific event."
)
@RREvent.Data(
		 handler = Diverged.Handler.class,
		 count = RREvent.Count.ONE_EVER
	)
public class Diverged extends RREvent implements RREvent.Creation{

	
	public static Diverged of(RRObject culturalgroup) {
		Diverged e = new Diverged();
		e.setObject1(culturalgroup);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("Use when the preceding entity is known.")
	@MetaDataAnnotations.MaxUsage(count = 1)
	public Diverged from(RRObject culturalgroup) {
		// Locked events throw rather than take a predecessor.
		if(isLocked()) throw new IllegalArgumentException();
		setObject2(culturalgroup);
		return this;
	}

	
	public static class Handler implements ProposalHandler{

		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
			if(!proposal.isEventProposal()) throw new IllegalArgumentException();
			RRObject culturalgroup = proposal.getProposer();
		
			StateTimeline timeline = proposal.getProposer().timeline();

			// An IllegalArgumentException from the date change or the updates after it ends this
			// block early without stopping the event from being added.
			try{
			timeline.setEarliestDate(proposal.getProposalDate());
			proposal.getProposerState().revalidateFidelity();
			InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			}catch(IllegalArgumentException e){
			
			}
		RREvent e = Diverged.of(culturalgroup)
		.on(proposal.getProposalDate())
				.assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);

		
		}
		
	}
}
