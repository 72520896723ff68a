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
 * The end of a war or battle, concluded by the last of the combatants.
 */

@MetaDataAnnotations.HistoricalMeaning("A war or battle is concluded by the last of the combatants.")
@MetaDataAnnotations.WhenToUse("Use to mark the end of a war or battle. Do not use to indicate a combatant drops out.")
@RREvent.Data(
        handler = Ended.Handler.class,
        count   = RREvent.Count.ONE_EVER
)
public class Ended extends RREvent
        implements RREvent.Termination
{
    /**
     * Builds an unlocked event with the government as its first object. The date and factoids are
     * chained on afterwards.
     */
    public static Ended of(RRObject government) {
        Ended e = new Ended();
        e.setObject1(government);
        return e;
    }


    /**
     * Each call overwrites the second object, and it throws once the event is locked. MaxUsage
     * allows this preposition up to three times, more than the two in Disbanded.
     */
    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("If the nation, person, or treaty is known.")
    @MetaDataAnnotations.MaxUsage(count = 3)
    public Ended by(RRObject personNationOrTreaty) {
        if (!isLocked()) {
            setObject2(personNationOrTreaty);
        } else {
            throw new IllegalArgumentException();
        }
        return this;
    }

        /**
     * The handler for the Ended
     */
    public static class Handler implements ProposalHandler
    {
        /**
         * Closes the proposer's timeline at the proposal date, then recomputes fidelity and
         * duration from that bound. The ONE_EVER count permits a single Ended event.
         */
        @Override
        public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
            if (!proposal.isEventProposal()) {
                throw new IllegalArgumentException();  // an event handler should always be an event proposal
            }

            // what is the object of the ended event?
            RRObject      government    = proposal.getProposer();
            StateTimeline timeline      = proposal.getProposer().timeline();

            // If setting the latest date throws IllegalArgumentException, the fidelity and
            // duration steps are skipped, but the event below is still created.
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
            RREvent e = Ended.of(government).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
            // The event is recorded whether or not the date update above succeeded.
            proposal.getProposerState().add(e);  // add the event to the proposer's state
        }

        }
}
