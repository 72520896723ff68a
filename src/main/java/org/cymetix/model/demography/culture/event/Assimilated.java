/*
 * Models an entity's end by assimilation: of builds the event for the ending entity, into
 * optionally names the entity it joins, and the annotation names Handler as its proposal handler
 * for at most one such event ever. Handler sets the proposer's latest timeline date to the
 * proposal date, revalidates fidelity and re-estimates duration, then records a fact event dated
 * to the proposal.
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
	"The end of an entity as separate and distinct by assimilating into another similar entity."
)
@MetaDataAnnotations.WhenToUse(
	"Use when a date is known when one entity assimilates into another. If a specific cause is known, consider a more specific event."
)
@RREvent.Data(
		 handler = Assimilated.Handler.class,
		 count = RREvent.Count.ONE_EVER
	)
public class Assimilated extends RREvent implements RREvent.Termination{

	
	public static Assimilated of(RRObject culturalgroup) {
		Assimilated e = new Assimilated();
		e.setObject1(culturalgroup);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("Use when the succeeding entity is known.")
	@MetaDataAnnotations.MaxUsage(count = 1)
	public Assimilated into(RRObject culturalgroup) {
		// Once the event is locked, the successor can no longer be set and this throws.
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

			// An IllegalArgumentException from any of these three steps skips the rest of them,
			// but the event below is still built and added.
			try{
			timeline.setLatestDate(proposal.getProposalDate());
			proposal.getProposerState().revalidateFidelity();
			InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			}catch(IllegalArgumentException e){
			
			}
		// The new event is built from the proposer alone, so it holds no into target, and it is
		// asserted as fact with the proposal's factoids.
		RREvent e = Assimilated.of(culturalgroup)
		.on(proposal.getProposalDate())
				.assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);

		
		}
		
	}
}
