/*
 * Defines the Becomes event, which records the start of a role between two objects, and the
 * proposal handler named in its RREvent.Data annotation. The static of factory and the fluent to
 * and role setters build the event. The handler checks that the proposer and the phrase object
 * both exist on the proposal date and asserts the event as fact. It then builds a relationship of
 * the proposal's class that links both objects, with this event as the initiator, and hands it to
 * RelationshipAssistant.
 */
package org.cymetix.kernal.engine.handler;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.DataException;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.engine.tools.RelationshipAssistant;

//Depends on ProposalHandler class to signal that it's an Event class and how to handle given the object types.
@MetaDataAnnotations.HistoricalMeaning("A new role is established between two objects.")
@MetaDataAnnotations.WhenToUse("Use to indicate the start of a new role between two objects, when the exact date is known. Otherwise use an \"is\" factoid.")
@RREvent.Data(handler = Becomes.Handler.class)
public class Becomes extends RREvent {
    
    public static Becomes of(RRObject o) {
        Becomes e = new Becomes();
        e.setObject1(o);
        return e;
    }
    
    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("If the facilitator's name or organization is known.")
    @MetaDataAnnotations.MaxUsage(count=2)
    public Becomes by(RRObject personNationOrCity) {
        // Each builder method refuses changes once the event is locked.
        if (isLocked()) throw new IllegalArgumentException();
        return this;
    }
    
    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("The other object in the role.")
    @MetaDataAnnotations.MaxUsage(count=1)
    public Becomes to(RRObject o) {
        if (isLocked()) throw new IllegalArgumentException();
        setObject2(o);
        return this;
    }
    
    /**
     * Relationship class that this event starts; it stays null until role is called.
     */
    private Class<? extends Relationship> role = null;
    public Becomes role(Class<? extends Relationship> role) {
        if (isLocked()) throw new IllegalArgumentException();
        this.role = role;
        return this;
    }
    public Class<? extends Relationship> role() {
        return role;
    }
    
    
    public static class Handler implements ProposalHandler {
        @Override
        public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
            // Only event proposals are accepted; any other proposal is an argument error.
            if (!proposal.isEventProposal()) throw new IllegalArgumentException();
            
            RRObject o1 = proposal.getProposer();
            // The object comes from the phrase with a null preposition. A missing object becomes
            // null and then fails the existence check below.
            RRObject o2 = proposal.phraseAsObject(null).orElse(null);
            if (o1 != null && o1.existsOn(proposal.getProposalDate())) {
                if (o2 != null && o2.existsOn(proposal.getProposalDate())) {
                    try {
                        RREvent e = Becomes.of(o1).to(o2).role(proposal.getRelationshipClass()).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
                        // The link class is looked up for each object separately, so each side of
                        // the relationship gets the link the proposal assigns to it. The Becomes
                        // event asserted just above becomes the initiating event.
                        Relationship r = proposal.getRelationshipClass().newInstance()
                                .link(o1, proposal.getRelationshipLinkClass(o1)).link(o2, proposal.getRelationshipLinkClass(o2))
                                .linkInitiatingEvent(e).factoids(proposal.getFactoids());
                        RelationshipAssistant.establishRelationship(r, proposal.getProposalDate(), null);
                    } catch (InstantiationException | IllegalAccessException e) {
                        e.printStackTrace();
                        throw new ProposalException("Unable to create a relationship of class "+proposal.getRelationshipClass().getSimpleName());
                    }
                }
                else
                    throw new DataException(o2==null?proposal.data():o2.name() + " does not exist on " + proposal.getProposalDate() + " for an 'is' relationship.");
            }
            else 
                throw new DataException(o1==null?proposal.data():o1.name() + " does not exist on " + proposal.getProposalDate() + " for an 'is' relationship.");
        }

    }
}
