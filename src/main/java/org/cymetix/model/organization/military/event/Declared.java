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
 * The initial declaration of war that begins a war or the start of a battle.
 */

@MetaDataAnnotations.HistoricalMeaning("The initial declaration of war that begins the war or the start of a battle.")
@MetaDataAnnotations.WhenToUse("Use to mark the start of a war or battle. Do not use to join a combatant to an ongoing war.")
@RREvent.Data(
        handler = Declared.Handler.class,
        count   = RREvent.Count.ONE_EVER
)
public class Declared extends RREvent
        implements RREvent.Creation
{
    /**
     * Builds an unlocked event whose first object is the government. The date and factoids are
     * added afterwards by chaining, as the handler below does.
     */
    public static Declared of(RRObject government) {
        Declared e = new Declared();
        e.setObject1(government);
        return e;
    }


    /**
     * Fills the second object. It throws IllegalArgumentException once the event is locked, so it
     * must be chained before the event is locked.
     */
    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("If the declaring person, nation, or city is known.")
    public Declared by(RRObject personNationOrCity) {
        if (!isLocked()) {
            setObject2(personNationOrCity);
        } else {
            throw new IllegalArgumentException();
        }
        return this;
    }

        @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("If a predecessor nation is known.")
    public Declared against(RRObject personNationOrCity) {
        if (!isLocked()) {
            setObject2(personNationOrCity);
        } else {
            throw new IllegalArgumentException();
        }
        return this;
    }

        /**
     * The handler for the Declared
     */
    public static class Handler implements ProposalHandler
    {
        /**
         * Order matters: the earliest date is set first, then fidelity and duration are recomputed
         * against that new bound, then the event is recorded.
         */
        @Override
        public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
            if (!proposal.isEventProposal()) {
                throw new IllegalArgumentException();  // an event handler should always be an event proposal
            }

            // what is the object of the declared event?
            RRObject      government    = proposal.getProposer();
            // The proposer is both the first object of the new event and the owner of the timeline
            // whose start is narrowed.
            StateTimeline timeline      = proposal.getProposer().timeline();

            // An IllegalArgumentException from any step skips the remaining steps in this block.
            // The handler still goes on to create the event.
            try
            {
                // attempt to update the min date for the object being made
                timeline.setEarliestDate(proposal.getProposalDate());

                // refresh the fidelity of the state with the new date
                proposal.getProposerState().revalidateFidelity();

                // re-estimate the duration of the object
                InjectorAssistant.estimateObjectDuration(proposal.getProposer());
            } catch (IllegalArgumentException e) {
                // occurrence constraints were not valid!
            }

            // finally, let's inject the event that was just created
            RREvent e = Declared.of(government).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
            // The event is added even when the date update above was rejected. The ONE_EVER count
            // on this class allows only one such event.
            proposal.getProposerState().add(e);  // add the event to the proposer's state
        }

        }
}
