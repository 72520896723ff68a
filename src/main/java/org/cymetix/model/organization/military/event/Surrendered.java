package org.cymetix.model.organization.military.event;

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
 * The surrender of an entire army or unit.
 */

@MetaDataAnnotations.HistoricalMeaning("The surrender of an entire army or unit.")
@MetaDataAnnotations.WhenToUse("Use when the surrender date is known.")
@RREvent.Data(
        handler = Surrendered.Handler.class
)
public class Surrendered extends RREvent
        implements RREvent.Termination
{
    /**
     * Builds an unlocked event with the given object as its first object. The date and factoids
     * are chained on afterwards.
     */
    public static Surrendered of(RRObject armyOrUnit) {
        Surrendered e = new Surrendered();
        e.setObject1(armyOrUnit);
        return e;
    }

    /**
     * The counterpart preposition is to rather than by. Each call overwrites the second object, it
     * throws once the event is locked, and MaxUsage allows it at most twice.
     */
    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("If the person or organization's name known.")
    @MetaDataAnnotations.MaxUsage(count = 2)
    public Surrendered to(RRObject person) {
        if (!isLocked()) {
            setObject2(person);
        } else {
            throw new IllegalArgumentException();
        }
        return this;
    }

        /**
     * The handler for the Surrendered
     */
    public static class Handler implements ProposalHandler
    {
        /**
         * As a Termination, this handler sets the proposer's latest date to the proposal date,
         * then recomputes fidelity and duration.
         */
        @Override
        public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
            if (!proposal.isEventProposal()) {
                throw new IllegalArgumentException();  // an event handler should always be an event proposal
            }

            // what is the object of the surrendered event?
            RRObject      me   = proposal.getProposer();
            StateTimeline timeline      = proposal.getProposer().timeline();

            // An IllegalArgumentException skips the remaining steps here, but the event below is
            // still created.
            try
            {
                // attempt to update the max date for the object
                timeline.setLatestDate(proposal.getProposalDate());

                // refresh the fidelity of the state with the new date
                proposal.getProposerState().revalidateFidelity();

                // re-estimate the duration of the object
                InjectorAssistant.estimateObjectDuration(proposal.getProposer());
            } catch (IllegalArgumentException e) {
                // occurrence constraints were not valid!
            }

            // finally, let's inject the event that was just created
            RREvent e = Surrendered.of(me).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
            // The event is recorded even when the latest-date update was rejected.
            proposal.getProposerState().add(e);  // add the event to the proposer's state
        }

        }
}
