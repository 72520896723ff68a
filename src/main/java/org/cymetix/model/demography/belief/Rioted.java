/*
 * Models a violent riot as an event whose first object is the city, with an optional name from
 * knownAs. Its nested handler, named in the class annotation, builds the event from an event
 * proposal, dates it and asserts it as fact. It then adds the event to the proposer's state.
 */
package org.cymetix.model.demography.belief;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("A violent riot by the population of a city.")
@MetaDataAnnotations.WhenToUse("Use when when there is a riot in a city or other large civil disturbance. Otherwise, use a protest event.")
@RREvent.Data(handler = Rioted.Handler.class)
public class Rioted extends RREvent  {

    public static Rioted of(RRObject city) {
        Rioted e = new Rioted();
        e.setObject1(city);
        return e;
    }
    
    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("If this event is known by a specific name.")
    public Rioted knownAs(Name eventName) {
        if (isLocked()) {
            throw new IllegalArgumentException();
        }
        setName(eventName);
        return this;
    }
    
    public static class Handler implements ProposalHandler {

        @Override
        public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator)
                throws ProposalException {
            // Non-event proposals fail with IllegalArgumentException rather than
            // ProposalException.
            if (!proposal.isEventProposal()) {
                throw new IllegalArgumentException();
            }
            // Any DataException raised while building or asserting the event is swallowed, so
            // handling ends quietly without an event.
            try {
                // Without a KNOWNAS phrase this yields null, which knownAs receives unchanged.
                Name ename = proposal.phraseAsName(Proposal.Preposition.KNOWNAS).orElse(null);
                // The proposer is the rioting city, and the event takes the proposal date and is
                // asserted against the proposal's factoids.
                RREvent e = Rioted.of(proposal.getProposer()).knownAs(ename).on(proposal.getProposalDate())
                        .assertAsFact(proposal.getFactoids());
                // Only the proposer's state receives the event.
                proposal.getProposerState().add(e);
            } catch (DataException de) {
                // TODO error message
            }
            
        }
        
    }

}
