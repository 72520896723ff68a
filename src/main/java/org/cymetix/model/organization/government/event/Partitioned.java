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
 * The partition of a nation or province into new entities, ending this entity.
 */
@MetaDataAnnotations.HistoricalMeaning("The partition of a nation or province into new entities, ending this entity.")
@MetaDataAnnotations.WhenToUse("If the nation or province was partitioned into new entities, such as East and West Germany.")
@RREvent.Data(handler=Partitioned.Handler.class, count = RREvent.Count.ONE_EVER)
public class Partitioned extends RREvent implements RREvent.Termination {

	/** Factory method signature usually used in scenario creation. */
	public static Partitioned of(RRObject government) {
		// The given government is object1, the entity that ends with the partition.
		Partitioned e = new Partitioned();
		e.setObject1(government);
		return e;
	}
	
	/** Specifies the name of the entity by which this entity was partitioned. */
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If partitioner's name or organization is known.")
	@MetaDataAnnotations.MaxUsage(count = 2)
	public Partitioned by(RRObject personNationOrCity) {
		if (this.isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(personNationOrCity);
		return this;
	}
	
	/** Specifies a successor entity created by the partition. */
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the successor entities are known.")
	@MetaDataAnnotations.MaxUsage(count = 5)
	public Partitioned into(RRObject nationOrProvince) {
		// MaxUsage allows up to five successors here, against two partitioners for by; both write
		// object2 and share the lock rule.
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
			// Only event proposals are handled; others fail before the timeline changes.
			if (!proposal.isEventProposal()) {
				throw new IllegalArgumentException();
			}
			RRObject government = proposal.getProposer();
			StateTimeline timeline = proposal.getProposer().timeline();
			try {
				// The proposal date becomes the latest date of the timeline; fidelity and duration
				// are recomputed only if it is accepted.
				timeline.setLatestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			} catch (IllegalArgumentException e) {
				// the event is recorded even if the end date is rejected
			}
			RREvent e = Partitioned.of(government).on(proposal.getProposalDate()). assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);
		}
	}
}
