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
 * The beginning of one Nation or Province by some process emerging from another governing similar territory.
 */
@MetaDataAnnotations.HistoricalMeaning("The beginning of one Nation or Province by some process emerging from another governing similar territory.")
@MetaDataAnnotations.WhenToUse("Use when one entity transitions to another but no specific cause should be attributed. If a specific cause is known, use independence or reorganization event.")
@RREvent.Data(handler=Preceded.Handler.class, count = RREvent.Count.ONE_EVER)
public class Preceded extends RREvent implements RREvent.Creation {

	/** Factory method signature usually used in scenario creation. */
	public static Preceded of(RRObject government) {
		// The given government is object1, the new entity; by names its predecessor as object2.
		Preceded e = new Preceded();
		e.setObject1(government);
		return e;
	}
	
	/** Specifies the predecessor entity. */
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("Use when the preceding entity is known. Consider giving that object a succeeded event as well.")
	@MetaDataAnnotations.MaxUsage(count = 1)
	public Preceded by(RRObject personNationOrCity) {
		// Once locked, the predecessor can no longer be set; the call fails with
		// IllegalArgumentException.
		if (this.isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(personNationOrCity);
		return this;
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
				// The proposal date becomes the earliest date of the timeline; fidelity and
				// duration are recomputed only if it is accepted. Unlike Founded, a rejected date
				// marks no factoids and fires no world event.
				timeline.setEarliestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			} catch (IllegalArgumentException e) {
				// don't fire just cause it is too late...
			}
			RREvent e = Preceded.of(government).on(proposal.getProposalDate()). assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);
		}
	}
}
