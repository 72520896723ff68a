/*
 * Records that a man-made feature was razed and applies that end point to the object's timeline.
 * The handler caps the proposer's timeline at the proposal date, rechecks fidelity and duration,
 * then adds a dated Razed event, asserted from the proposal's factoids, to the proposer's state.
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
        "A man-made feature is razed and ceases to exist.")
@MetaDataAnnotations.WhenToUse(
        "Use to indicate the date by which someone has razed all traces of the feature.")
@RREvent.Data(handler = Razed.Handler.class, count = RREvent.Count.ONE_EVER)
public class Razed extends RREvent implements RREvent.Termination {
    /**
     * Builds an undated event whose first object is the razed feature; on() and assertAsFact() are
     * chained onto it later.
     */
    public static Razed of(RRObject geographicFeature) {
        Razed e = new Razed();
        e.setObject1(geographicFeature);
        return e;
    } 
    
    /**
     * Sets the razer as the second object and returns this for chaining; it throws
     * IllegalArgumentException if the event is already locked. Its MaxUsage annotation declares a
     * count of 3, where Planted declares 2.
     */
    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("If razer's name or organization is known.")
    @MetaDataAnnotations.MaxUsage(count = 3)
    public Razed by(RRObject personNationOrCity) {
        if (isLocked()) {
            throw new IllegalArgumentException();
        }
        setObject2(personNationOrCity);
        return this;
    }

    
    public static class Handler implements ProposalHandler {
        @Override
        public void handleProposal(Proposal proposal, 
                ProposalListener cascadingAccumulator) throws ProposalException {
            if (!proposal.isEventProposal()) {
                throw new IllegalArgumentException();
            }
             
            RRObject geographicFeature = proposal.getProposer();
            StateTimeline timeline = proposal.getProposer().timeline();
            
            // An IllegalArgumentException from any of these steps skips the remaining ones, yet
            // the Razed event is still added afterwards.
            try {
                timeline.setLatestDate(proposal.getProposalDate());
                proposal.getProposerState().revalidateFidelity();
                InjectorAssistant.estimateObjectDuration(proposal.getProposer());
            } catch (IllegalArgumentException e) {}
            
            RREvent e = Razed.of(geographicFeature)
                    .on(proposal.getProposalDate())
                    .assertAsFact(proposal.getFactoids());
            proposal.getProposerState().add(e);
        }
    }
}
