/*
 * Defines the Exists event and its proposal handler, which confirm that an object existed on a
 * date. The handler builds an Exists event for the proposer and dates it with the proposal date.
 * It then asserts the event as fact with the proposal's factoids and adds it to the proposer's
 * state.
 */
package org.cymetix.kernal.engine.handler;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

//Depends on ProposalHandler class to signal that it's an Event class and how to handle given the object types.
@MetaDataAnnotations.HistoricalMeaning("There is evidence this object existed on this date.")
@MetaDataAnnotations.WhenToUse("Use when you want to make sure this object's timeline exists on this date, even if there is nothing else to say or data to enter.")
@RREvent.Data(handler = Exists.Handler.class)
public class Exists extends RREvent {

    public static Exists of(RRObject o) {
        Exists e = new Exists();
        e.setObject1(o);
        return e;
    }

    public static class Handler implements ProposalHandler {
        @Override
        public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
            // Non-event proposals are rejected with IllegalArgumentException before anything is
            // built.
            if (!proposal.isEventProposal()) throw new IllegalArgumentException();
            
            RREvent e = Exists.of(proposal.getProposer()).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
            proposal.getProposerState().add(e);
        }
    }
}
