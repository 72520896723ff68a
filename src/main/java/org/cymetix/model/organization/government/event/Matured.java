package org.cymetix.model.organization.government.event;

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
 * A document or idea becomes so mature, pervasive, or commonplace that it is no longer historically notable.
 */
@MetaDataAnnotations.HistoricalMeaning("A document or idea becomes so mature, pervasive, or commonplace that it is no longer historically noteworthy.")
@MetaDataAnnotations.WhenToUse("Use this event to no longer show a document or idea, though it might still exist.")
@RREvent.Data(handler=Matured.Handler.class,
		      count = RREvent.Count.ONE_EVER)
public class Matured extends RREvent implements RREvent.Termination {

	/** Factory method signature usually used in scenario creation. */
	public static Matured of(RRObject government) {
		// The given object is object1, the document or idea that stops being shown.
		Matured e = new Matured();
		e.setObject1(government);
		return e;
	}
	
	/** Handles transcription of the event in the capacity of an agent. */
	public static class Handler implements ProposalHandler {
		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator)
				throws ProposalException {
			// Only event proposals are handled; others fail before the timeline changes.
			if (!proposal.isEventProposal()) {
				throw new IllegalArgumentException();
			}
			RRObject government = proposal.getProposer();
			StateTimeline timeline = proposal.getProposer().timeline();
			try {
				// The proposal date becomes the latest date, ending the object's display; if this
				// throws, fidelity and duration are not recomputed.
				timeline.setLatestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			} catch (IllegalArgumentException e) {
				// the event is recorded even if the end date is rejected
			}
			RREvent e = Matured.of(government).on(proposal.getProposalDate()). assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);
		}
	}
}
