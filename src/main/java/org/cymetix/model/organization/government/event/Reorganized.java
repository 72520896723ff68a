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
 * The founding of a government for a nation, city, or province as a partition from another prior entity.
 * <br/><br/>
 */
@MetaDataAnnotations.HistoricalMeaning("The founding of a government for a nation, city, or province as a partition from another prior entity.")
@MetaDataAnnotations.WhenToUse("Use to indicate that a governing body has been formed through reorganization, e.g. Diocletian's new provinces in 293BC.")
@RREvent.Data(handler=Reorganized.Handler.class, count = RREvent.Count.ONE_EVER)
public class Reorganized extends RREvent implements RREvent.Creation {

	/** Factory method signature usually used in scenario creation. */
	public static Reorganized of(RRObject government) {
		// The given government is object1, the newly organized entity.
		Reorganized e = new Reorganized();
		e.setObject1(government);
		return e;
	}
	
	/** Specifies the name of the person, people, or organization reorganizing this entity, if not the nation itself. */
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If reorganizer's name or organization is known.")
	@MetaDataAnnotations.MaxUsage(count = 2)
	public Reorganized by(RRObject personNationOrCity) {
		// Locked events reject further objects with IllegalArgumentException; from has the same
		// check.
		if (this.isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(personNationOrCity);
		return this;
	}
	
	/** Specifies the prior governing entity this one was reorganized from. */
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the prior nation or government's name is known.")
	@MetaDataAnnotations.MaxUsage(count = 1)
	public Reorganized from(RRObject nationOrGovernment) {
		if (this.isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(nationOrGovernment);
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
				// duration are recomputed only if it is accepted. Unlike in Founded, a rejection
				// here leaves the factoids unflagged and fires nothing.
				timeline.setEarliestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			} catch (IllegalArgumentException e) {
				// the event is recorded even if the start date is rejected
			}
			RREvent e = Reorganized.of(government).on(proposal.getProposalDate()). assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);
		}
	}
}
