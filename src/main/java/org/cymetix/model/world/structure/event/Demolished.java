/*
 * Demolished terminates a structure or route and is counted ONE_EVER, with up to three agents
 * allowed through by(...) per MaxUsage. The nested Handler sets the proposer timeline's latest
 * date to the proposal date, then recomputes fidelity and estimated duration. It then stores a
 * Demolished fact with the proposal's factoids. The fact is stored even when the timeline update
 * throws IllegalArgumentException.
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

@MetaDataAnnotations.HistoricalMeaning("A structure demolished intentionally.")
@MetaDataAnnotations.WhenToUse("Use to indicate that a structure or route has been demolished intentionally, such as to build another building.")
@RREvent.Data(
        handler = Demolished.Handler.class,
        count = RREvent.Count.ONE_EVER
)
public class Demolished extends RREvent implements RREvent.Termination {

    public static Demolished of(RRObject route) {
        Demolished e = new Demolished();
        e.setObject1(route);
        return e;
    }

    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("If demolition team's name or organization is known.")
    @MetaDataAnnotations.MaxUsage(count = 3)
    public Demolished by(RRObject personNationOrCity) {
        // A locked event throws IllegalArgumentException here, leaving object 2 unchanged.
        if (isLocked()) throw new IllegalArgumentException();
        setObject2(personNationOrCity);
        return this;
    }

    public static class Handler implements ProposalHandler {

        @Override
        public void handleProposal(Proposal proposal, final ProposalListener cascadingAccumulator) throws ProposalException {
            // Non-event proposals throw before any state is changed.
            if (!proposal.isEventProposal()) throw new IllegalArgumentException();
            RRObject route = proposal.getProposer();
            StateTimeline timeline = proposal.getProposer().timeline();
            try {
                // If setLatestDate throws, fidelity and duration are not recomputed, but the catch
                // below still lets the fact be recorded.
                timeline.setLatestDate(proposal.getProposalDate());
                proposal.getProposerState().revalidateFidelity();
                InjectorAssistant.estimateObjectDuration(proposal.getProposer());
            } catch (IllegalArgumentException e) {
                // the timeline could not be updated; the event is still recorded
            }
            // The fact is built afresh from the proposer and the proposal date. It is then
            // asserted with the proposal's factoids and added to the proposer state.
            RREvent e = Demolished.of(route).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
            proposal.getProposerState().add(e);
        }
    }

}
