/*
 * Handles an event proposal generically. It creates an instance of the proposal's event class by
 * reflection, attaches the proposer, dates and asserts the event, and adds it to the proposer's
 * state. If the event class has a public method named by, the object from the BY phrase becomes
 * the event's second object, and the event is added to that object's state too. Any failure is
 * printed and rethrown as a ProposalException.
 */
package org.cymetix.kernal.engine.handler;

import java.lang.reflect.Method;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.DataException;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

public class SimpleEventHandler implements ProposalHandler {

    @Override
    public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
        if (!proposal.isEventProposal()) throw new IllegalArgumentException();
        
        try {
            RREvent e = proposal.eventClass().newInstance();
            e.setObject1(proposal.getProposer());
            //If the event is missing a date due to a constraint, then here is the perfect spot to inject a guess date.
            e.on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
            proposal.getProposerState().add(e);
            // Only the presence of a by method is checked. The method is not invoked; the second
            // object is set directly.
            for (Method m : e.getClass().getMethods()) {
                if (m.getName().equals("by")) {
                    RRObject other = proposal.phraseAsObject(Proposal.Preposition.BY).orElse(null);
                    if (other != null) {
                        e.setObject2(other);
                        try {
                            other.stateOn(proposal.getProposalDate()).add(e);
                        }
                        catch (DataException.TimelineDataException tde) {
                            //Clear estimated beginning/end dates and retry.
                            other.timeline().clearLatestDateIfEstimated();
                            other.timeline().clearEarliestDateIfEstimated();
                            other.stateOn(proposal.getProposalDate()).add(e);
                        }
                    }
                }
                //Other prepositions require to call the method and set the object leftover from the phrase parse.
                else if (m.isAnnotationPresent(MetaDataAnnotations.Preposition.class)) {

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Only timeline conflicts carry their message into the ProposalException.
            if (ex instanceof DataException.TimelineDataException) throw new ProposalException("Could not inject a "+proposal.eventClass().getSimpleName()+" event for " + proposal.getProposer() + " due to: "+ex.getMessage());
            else throw new ProposalException("Could not inject a "+proposal.eventClass().getSimpleName()+" event for " + proposal.getProposer());
        }
    }

}
