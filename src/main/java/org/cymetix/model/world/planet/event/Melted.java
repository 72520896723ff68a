/*
 * Records that an ice sheet has melted away and applies that fact to the object's timeline. The
 * handler caps the proposer's timeline at the proposal date, rechecks fidelity and duration, then
 * adds a dated Melted event, asserted from the proposal's factoids, to the proposer's state.
 */
package org.cymetix.model.world.planet.event;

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
 * A predefined historical event type.
 *
 */
@MetaDataAnnotations.HistoricalMeaning(
        "An ice sheet completes its melt and ceases to exist.")
@MetaDataAnnotations.WhenToUse(
        "Use to indicate the date by which the feature has vanished.")
@RREvent.Data(handler = Melted.Handler.class, count = RREvent.Count.ONE_EVER)
public class Melted extends RREvent implements RREvent.Termination {
    /**
     * Builds an undated event whose first object is the melting feature; the handler chains on()
     * and assertAsFact() onto it.
     */
    public static Melted of(RRObject geographicFeature) {
        Melted e = new Melted();
        e.setObject1(geographicFeature);
        return e;
    } 

    
    public static class Handler implements ProposalHandler {
        @Override
        public void handleProposal(Proposal proposal, 
                ProposalListener cascadingAccumulator) throws ProposalException {
            // Only event proposals are accepted; anything else is rejected before any state
            // changes.
            if (!proposal.isEventProposal()) {
                throw new IllegalArgumentException();
            }
             
            RRObject geographicFeature = proposal.getProposer();
            StateTimeline timeline = proposal.getProposer().timeline();
            
            // If any of these three steps throws IllegalArgumentException, the rest are skipped,
            // but the Melted event is still recorded below.
            try {
                timeline.setLatestDate(proposal.getProposalDate());
                proposal.getProposerState().revalidateFidelity();
                InjectorAssistant.estimateObjectDuration(proposal.getProposer());
            } catch (IllegalArgumentException e) {}
            
            RREvent e = Melted.of(geographicFeature)
                    .on(proposal.getProposalDate())
                    .assertAsFact(proposal.getFactoids());
            proposal.getProposerState().add(e);
        }
    }
}
