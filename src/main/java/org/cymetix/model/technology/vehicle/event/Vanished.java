package org.cymetix.model.technology.vehicle.event;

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
 * A ship or aircraft that vanishes without a trace is presumed to have sunk
 * or crashed in an unknown location.
 *
 */
@MetaDataAnnotations.HistoricalMeaning("A vehicle becomes "
        + "invisible because it has sunk or its location is no longer "
        + "evident.")
@MetaDataAnnotations.WhenToUse("Use when a vehicle has "
        + "probably sunk or crashed in an unknown location, but this isn't "
        + "known for sure.")
@RREvent.Data(handler=Vanished.Handler.class)
public class Vanished extends RREvent implements RREvent.Termination {

    /**
     * Builds the event with the vehicle as its first object. The date and factoids are set by the
     * caller.
     */
    public static Vanished of(RRObject vehicle) {
        Vanished e = new Vanished();
        e.setObject1(vehicle);

        return e;
    }


    public static class Handler implements ProposalHandler {

        @Override
        public void handleProposal(Proposal proposal,
                ProposalListener cascadingAccumulator)
                throws ProposalException {
                // Only event proposals are handled here. A data proposal is rejected before
                // anything changes.
                if (!proposal.isEventProposal())
                throw new IllegalArgumentException();

            RRObject me = proposal.getProposer();
            StateTimeline timeline = proposal.getProposer().timeline();
            // An IllegalArgumentException from ending the timeline or re-estimating its duration
            // is swallowed. This lets the Vanished event below still be added.
            try {
                // End the vehicle's timeline at the date it vanished
                timeline.setLatestDate(proposal.getProposalDate());
                proposal.getProposerState().revalidateFidelity();
                InjectorAssistant.estimateObjectDuration(proposal.getProposer());
            } catch (IllegalArgumentException ignored) { }

            RREvent e = Vanished.of(me).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
            proposal.getProposerState().add(e);
        }

    }

}
