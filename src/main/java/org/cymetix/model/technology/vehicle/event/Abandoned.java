/*
 * Records a vehicle's abandonment as a terminating event whose handler ends the vehicle's timeline
 * at the proposal date. The handler first rejects non-event proposals. It then moves the
 * timeline's latest date and refreshes fidelity and the duration estimate. Finally it builds the
 * event and stores it on the proposer's state.
 */
package org.cymetix.model.technology.vehicle.event;

import lombok.val;
import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
import org.cymetix.api.agent.MetaDataAnnotations.WhenToUse;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.event.RREvent.Data;
import org.cymetix.api.event.RREvent.Termination;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.StateTimeline;
import org.cymetix.kernal.engine.tools.InjectorAssistant;

@HistoricalMeaning("The abandonment of a vehicle.")
@WhenToUse("Use when the abandonment date is known.")
@Data(handler=Abandoned.Handler.class)
public class Abandoned extends RREvent implements Termination {
	/**
	 * Factory: the vehicle becomes object 1 of a fresh event, and no date or facts are set here.
	 */
	public static Abandoned of(RRObject vehicle) {
		val e = new Abandoned();
		e.setObject1(vehicle);
		return e;
	}

	public static class Handler implements ProposalHandler {

		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
			// Only event proposals are accepted; any other kind fails with
			// IllegalArgumentException before the timeline is touched.
			if (!proposal.isEventProposal()) {
				throw new IllegalArgumentException();
			}
			
			val me = proposal.getProposer();
			StateTimeline timeline = proposal.getProposer().timeline();

			try {
				// The latest date moves first so the fidelity and duration steps see the new end;
				// if this call throws, those two steps are skipped.
				timeline.setLatestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			} catch (IllegalArgumentException e) {
				// the event is still recorded when the timeline rejects the date
			}

			val e = of(me)
						.on(proposal.getProposalDate())
						.assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);
		}

	}
}
