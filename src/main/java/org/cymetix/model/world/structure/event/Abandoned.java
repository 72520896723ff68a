/*
 * Abandoned is a terminating event on a structure or route, counted ONE_EVER through RREvent.Data.
 * Its nested Handler sets the proposer timeline's latest date to the proposal date and refreshes
 * fidelity and duration. It then records an Abandoned fact, with the proposal's factoids, in the
 * proposer state.
 */
package org.cymetix.model.world.structure.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.StateTimeline;
import org.cymetix.kernal.engine.tools.InjectorAssistant;

@MetaDataAnnotations.HistoricalMeaning("A structure or route is abandoned by neglect and lack of maintenance.")
@MetaDataAnnotations.WhenToUse("Use when the date by which a structure or route is completely abandoned is known.")
@RREvent.Data(
        handler = Abandoned.Handler.class,
        count = RREvent.Count.ONE_EVER
)
public class Abandoned extends RREvent implements RREvent.Termination {

    /**
     * Sets only object 1. The handler chains on(...) and assertAsFact(...) onto the returned
     * instance.
     */
    public static Abandoned of(RRObject route) {
        Abandoned e = new Abandoned();
        e.setObject1(route);
        return e;
    }

    public static class Handler implements ProposalHandler {

        @Override
        public void handleProposal(Proposal proposal, final ProposalListener cascadingAccumulator) throws ProposalException {
            // Only event proposals are accepted, and any other kind throws before the timeline is
            // touched.
            if (!proposal.isEventProposal()) throw new IllegalArgumentException();
            RRObject route = proposal.getProposer();
            StateTimeline timeline = proposal.getProposer().timeline();
            try {
                // The order matters: fidelity and duration are recomputed after the new latest
                // date is set. If setLatestDate throws, those two later steps are skipped.
                timeline.setLatestDate(proposal.getProposalDate());
                proposal.getProposerState().revalidateFidelity();
                InjectorAssistant.estimateObjectDuration(proposal.getProposer());
            } catch (IllegalArgumentException e) {
                // the timeline could not be updated; the event is still recorded
            }
            RREvent e = Abandoned.of(route).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
            proposal.getProposerState().add(e);
        }
    }
}
