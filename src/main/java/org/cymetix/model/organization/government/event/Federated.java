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
 * The ending of an independent existence by being peacefully federated into another nation or province.
 */
@MetaDataAnnotations.HistoricalMeaning("The ending of an independent existence by being peacefully federated into another nation or province.")
@MetaDataAnnotations.WhenToUse("If the nation or province was ended by being federated, e.g. [Nation] federated into [New Nation]. If not peaceful, use an annexation event.")
@RREvent.Data(handler=Federated.Handler.class, count = RREvent.Count.ONE_EVER)
public class Federated extends RREvent implements RREvent.Termination {

	/** Factory method signature usually used in scenario creation. */
	public static Federated of(RRObject government) {
		Federated e = new Federated();
		e.setObject1(government);
		return e;
	}
	
	/** Specifies the name of the entity by which this entity was federated. */
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If name of the person or organization initiating the federation is known.")
	@MetaDataAnnotations.MaxUsage(count = 2)
	public Federated by(RRObject nationOrProvince) {
		// Locked events reject further objects with IllegalArgumentException; into has the same
		// check.
		if (this.isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(nationOrProvince);
		return this;
	}
	
	/** Specifies the name of the nation or province that will subsume this entity. */
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the federating entity is known.")
	@MetaDataAnnotations.MaxUsage(count = 1)
	public Federated into(RRObject nationOrProvince) {
		if (this.isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(nationOrProvince);
		return this;
	}
	
	/** Handles transcription of the event in the capacity of an agent. */
	public static class Handler implements ProposalHandler {
		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator)
				throws ProposalException {
			// Only event proposals are handled; other kinds fail before the timeline is changed.
			if (!proposal.isEventProposal()) {
				throw new IllegalArgumentException();
			}
			RRObject government = proposal.getProposer();
			StateTimeline timeline = proposal.getProposer().timeline();
			try {
				// The proposal date becomes the latest date of the proposer's timeline.
				// Revalidation and the duration estimate run after it, so they see the new end. If
				// this call throws, both later steps are skipped.
				timeline.setLatestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			} catch (IllegalArgumentException e) {
				// the event is recorded even if the end date is rejected
			}
			// Reached whether or not the timeline update succeeded, so the termination is always
			// recorded with the proposal's factoids.
			RREvent e = Federated.of(government).on(proposal.getProposalDate()). assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);
		}
	}
}
