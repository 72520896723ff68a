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
 * The disbandment of an entire army.
 */

@MetaDataAnnotations.HistoricalMeaning("The disbandment of an entire army.")
@MetaDataAnnotations.WhenToUse("Use when the disbandment date is known.")
@RREvent.Data(
        handler = Disbanded.Handler.class
)
public class Disbanded extends RREvent
        implements RREvent.Termination
{
    /**
     * Any object can go in as the first object. The returned event is
     * unlocked, so prepositions and a date can still be chained.
     */
    public static Disbanded of(RRObject army) {
        Disbanded e = new Disbanded();
        e.setObject1(army);
        return e;
    }

    /**
     * Each call overwrites the second object, and it throws once the event is locked. MaxUsage
     * allows this preposition at most twice.
     */
    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("If the person or organization's name known.")
    @MetaDataAnnotations.MaxUsage(count = 2)
    public Disbanded by(RRObject person) {
        if (!isLocked()) {
            setObject2(person);
        } else {
            throw new IllegalArgumentException();
        }
        return this;
    }

        /**
     * The handler for the Disbanded
     */
    public static class Handler implements ProposalHandler
    {
        /**
         * As a Termination, this handler narrows the object's latest date rather than its
         * earliest. Fidelity and duration are then recomputed from that bound.
         */
        @Override
        public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
            if (!proposal.isEventProposal()) {
                throw new IllegalArgumentException();  // an event handler should always be an event proposal
            }

            // what is the object of the disbanded event?
            RRObject      me   = proposal.getProposer();
            StateTimeline timeline      = proposal.getProposer().timeline();

            // An IllegalArgumentException skips the rest of this block but not the event creation
            // below.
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
            RREvent e = Disbanded.of(me).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
            // The event is recorded even when the latest-date update was rejected.
            proposal.getProposerState().add(e);  // add the event to the proposer's state
        }

        }
}
