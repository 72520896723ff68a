/*
 * Records the first planting of a vegetation feature and applies it to the object's timeline. The
 * handler moves the start of the proposer's timeline to the proposal date, rechecks fidelity and
 * duration, then adds a dated Planted event, asserted from the proposal's factoids, to the
 * proposer's state.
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
        "A vegitation feature is first planted.")
@MetaDataAnnotations.WhenToUse(
        "Use to indicate the date by which someone has first planted the vegitation.")
@RREvent.Data(handler = Planted.Handler.class, count = RREvent.Count.ONE_EVER)
public class Planted extends RREvent implements RREvent.Creation {
    /**
     * Builds an undated event whose first object is the planted feature; the handler chains on()
     * and assertAsFact() onto it.
     */
    public static Planted of(RRObject geographicFeature) {
        Planted e = new Planted();
        e.setObject1(geographicFeature);
        return e;
    } 

    /**
     * Sets the planter as the event's second object and returns this event for chaining; it throws
     * IllegalArgumentException once the event is locked.
     */
    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("If planter's name or organization is known.")
    @MetaDataAnnotations.MaxUsage(count = 2)
    public Planted by(RRObject personNationOrCity) {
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
            
            // Unlike the termination events, this sets the earliest date rather than the latest;
            // an IllegalArgumentException from any step skips the rest, and the event is still
            // added.
            try {
                timeline.setEarliestDate(proposal.getProposalDate());
                proposal.getProposerState().revalidateFidelity();
                InjectorAssistant.estimateObjectDuration(proposal.getProposer());
            } catch (IllegalArgumentException e) {}
            
            RREvent e = Planted.of(geographicFeature)
                    .on(proposal.getProposalDate())
                    .assertAsFact(proposal.getFactoids());
            proposal.getProposerState().add(e);
        }
    } 
}
