/*
 * Models a spoken quote or saying as an event: of sets the speaker as the first object, to sets
 * the listener as the second, quote holds the text and knownAs names a speech. The nested handler
 * reads an event proposal's TO, KNOWNAS and AT phrases and its quote, then builds, dates and
 * asserts the event. It records the event on the speaker's state for that date and moves that
 * state to any given coordinate. Named speeches are also added to the current world.
 */
package org.cymetix.model.demography.belief;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.kernal.Directory;

@MetaDataAnnotations.HistoricalMeaning("A historical quote or famous saying, possibly linked to a speech or communique.")
@MetaDataAnnotations.WhenToUse("A historical quote or famous saying, possibly linked to a speech or communique.")
@RREvent.Data(handler = Said.Handler.class)
public class Said extends RREvent {

    /**
     * Starts empty, so toDisplay shows said "" until a quote is set.
     */
    private String quote = "";
    
    public String quote() {
        return quote;
    }
    
    @MetaDataAnnotations.WhenToUse("The quote that was spoken, or an excerpt no longer than a sentence or two.")
    @MetaDataAnnotations.MaxUsage(count = 1)
    public Said quote(String quote) {
        // A locked event rejects a new quote with IllegalArgumentException.
        if (isLocked()) {
            throw new IllegalArgumentException();
        }
        this.quote = quote;
        return this;
    }

    public static Said of(RRObject person) {
        Said e = new Said();
        e.setObject1(person);
        return e;
    }

    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("The location where this was spoken, if known, and if the person is not already at this location.")
    @MetaDataAnnotations.MaxUsage(count = 1)
    public Said at(Coordinate c) {
        // Only the lock check takes effect here; the handler applies a location by moving the
        // speaker's state instead of calling this.
        if (isLocked()) {
            throw new IllegalArgumentException();
        }
        // the location is not stored on the event
        return this;
    }
    
    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("The person, army, or others, to whom this was spoken.")
    public Said to(RRObject other) {
        if (isLocked()) {
            throw new IllegalArgumentException();
        }
        // The listener becomes the second object.
        setObject2(other);
        return this;
    }
    
    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("The medium of the communication, if not just spoken, such as radio, tv, telegram, or communique.")
    @MetaDataAnnotations.MaxUsage(count = 1)
    public Said using(String medium) {
        if (isLocked()) {
            throw new IllegalArgumentException();
        }
        // TODO -- put this in as a details string
        return this;
    }
    
    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("If this is a speech, known by a name, such as the Gettysburg Address.")
    @MetaDataAnnotations.MaxUsage(count = 1)
    public Said knownAs(Name eventName) {
        if (isLocked()) {
            throw new IllegalArgumentException();
        }
        setName(eventName);
        return this;
    }
    
    @Override
    public String toDisplay() {
        // For example, a quote of Hello displays as said "Hello".
        return "said \"" + quote + "\"";
    }
    
    public static class Handler implements ProposalHandler {

        @Override
        public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator)
                throws ProposalException {
            // Non-event proposals are rejected with IllegalArgumentException.
            if (!proposal.isEventProposal()) {
                throw new IllegalArgumentException();
            }
            // A DataException at any step ends handling without a report to the caller, and steps
            // already done stay in place.
            try {
                RRObject me = proposal.getProposer();
                // The speaker's state on the proposal date is fetched once; both the event and any
                // new coordinate go onto this same state.
                State me_state = me.stateOn(proposal.getProposalDate());
                // Each optional phrase becomes null when absent.
                RRObject other = proposal.phraseAsObject(Proposal.Preposition.TO).orElse(null);
                Name ename = proposal.phraseAsName(Proposal.Preposition.KNOWNAS).orElse(null);
                Coordinate location = proposal.phraseAsCoordinate(Proposal.Preposition.AT).orElse(null);
                
                // Speaker and listener go in as objects 1 and 2; a missing quote becomes the empty
                // string, matching the field's default.
                Said said = Said.of(me).to(other).quote(proposal.quote().orElse(""));
                // knownAs is called only when a name was given.
                if (ename != null) {
                    said.knownAs(ename);
                }
                // The event is dated before it is asserted as fact against the proposal's
                // factoids.
                RREvent e = said.on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
                me_state.add(e);
                // The state moves only when a location is present and is not the
                // Coordinate.NOWHERE instance, which is compared by identity.
                if (location != null && location != Coordinate.NOWHERE) {
                    me_state.coordinate(location);
                }
                // Only named events are also added to the current world, so an unnamed quote is
                // kept on the speaker's state alone.
                if (ename != null) {
                    // TODO check that it is listed as a historiclaevent type
                    Directory.getCurrentWorld().add(e);
                }
            } catch (DataException de) {
                // TODO error message
            }
            
        }
        
    }

}
