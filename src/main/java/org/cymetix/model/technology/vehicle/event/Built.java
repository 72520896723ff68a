/*
 * Records the construction of a vehicle as a creation event, optionally naming a builder. Its
 * handler accepts only event proposals and sets the vehicle timeline's earliest date to the
 * proposal date. It then refreshes the proposer state's fidelity and the object's duration
 * estimate. Last, it adds a dated, fact-asserted Built event to that state.
 */
package org.cymetix.model.technology.vehicle.event;

import lombok.val;
import org.cymetix.api.agent.MetaDataAnnotations.Featured;
import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
import org.cymetix.api.agent.MetaDataAnnotations.MaxUsage;
import org.cymetix.api.agent.MetaDataAnnotations.Preposition;
import org.cymetix.api.agent.MetaDataAnnotations.WhenToUse;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.event.RREvent.Creation;
import org.cymetix.api.event.RREvent.Data;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.StateTimeline;
import org.cymetix.kernal.engine.tools.InjectorAssistant;

@HistoricalMeaning("The construction of a new vehicle, such as a ship.")
@WhenToUse("Use when the construction date is known.")
@Featured
@Data(handler=Built.Handler.class)
public class Built extends RREvent implements Creation {
	public static Built of(RRObject vehicle) {
		val e = new Built();
		e.setObject1(vehicle);
		return e;
	}

	@Preposition
	@WhenToUse("If the builder's name known.")
	@MaxUsage(count = 2)
	public Built by(RRObject person) {
		if (isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(person);
		return this;
	}

	public static class Handler implements ProposalHandler {

		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
			if (!proposal.isEventProposal()) {
				throw new IllegalArgumentException();
			}
			
			val me = proposal.getProposer();
			StateTimeline timeline = proposal.getProposer().timeline();

			try {
				// Creation events pin the start of the timeline, while the termination events here
				// set the latest date; if this call throws, fidelity and duration are not
				// refreshed.
				timeline.setEarliestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			} catch (IllegalArgumentException e) {
				// the event is still recorded when the timeline rejects the date
			}

			// The handler's event has only the vehicle as object 1; no builder is attached here.
			val e = of(me)
						.on(proposal.getProposalDate())
						.assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);
		}

	}
}
