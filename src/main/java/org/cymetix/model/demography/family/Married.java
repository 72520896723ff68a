/*
 * An event for a marriage, with an optional spouse and an optional name, built fluently through
 * of, to and knownAs. Its handler checks the proposal. With no spouse it only adds the event to
 * the proposer's state; with a spouse it establishes a Family relationship of two spouse links,
 * started by the event.
 */
package org.cymetix.model.demography.family;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.engine.tools.InjectorAssistant;
import org.cymetix.kernal.engine.tools.RelationshipAssistant;
import org.cymetix.model.demography.Person;

@MetaDataAnnotations.HistoricalMeaning(
        "A marriage of two people.")
@MetaDataAnnotations.WhenToUse(
        "Use when both (or only one) of the people in the marraige is known.")
@MetaDataAnnotations.Featured
@RREvent.Data(handler = Married.Handler.class)
public class Married extends RREvent {

    public static Married of(RRObject person) {
        Married e = new Married();
        e.setObject1(person);
        return e;
    }

    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse(
            "If the other person's name is known.")
    @MetaDataAnnotations.MaxUsage(count = 1)
    public Married to(RRObject person) {
        if (isLocked()) {
            throw new IllegalArgumentException();
        }
        setObject2(person);
        return this;
    }

    /**
     * This gives the event its own name; a locked event throws IllegalArgumentException.
     */
    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse(
            "If this marriage is known by a specific name.")
    public Married knownAs(Name eventName) {
        if (isLocked()) {
            throw new IllegalArgumentException();
        }
        setName(eventName);
        return this;
    }

    /**
     * The engine finds this handler through the Data annotation on Married.
     */
    public static class Handler implements ProposalHandler {

        /* (non-Javadoc)
         * @see org.cymetix.api.agent.ProposalHandler#handleProposal(org.cymetix.api.agent.Proposal, org.cymetix.api.agent.ProposalListener)
         */
        @Override
        public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator)
                throws ProposalException {
            if (!proposal.isEventProposal()) {
                throw new IllegalArgumentException();
            }

            // A proposal with no current state for the proposer has nowhere to put the event, so
            // it is rejected with the proposer named in the message.
            if (proposal.getProposerState() == null) {
                throw new IllegalArgumentException("Marriage proposed outside of timeline of " +
                        proposal.getProposer() + ".");
            }
            RRObject me = proposal.getProposer();
            // The spouse comes from the first object phrased with TO; if there is none, it is
            // null.
            RRObject spouse = proposal.phraseAsObject(Proposal.Preposition.TO).orElse(null);

            // With no spouse, the event is made with an empty second object and added to the
            // proposer's state, and no relationship is created.
            if (spouse == null) {
                RREvent e = Married.of(me).to(spouse)
                    .on(proposal.getProposalDate())
                    .assertAsFact(proposal.getFactoids());
                proposal.getProposerState().add(e);
            } else {
                // A spouse that is not a Person stops the proposal before anything is changed.
                if (spouse.type() != Person.TYPE) {
                    throw new ProposalException(proposal,
                            "Marriage is between two people. Another object type was attempted.");
                }
                // The spouse's estimated duration is cleared before the relationship is linked.
                InjectorAssistant.clearEstimatedObjectDuration(spouse);
                RREvent e = Married.of(me).to(spouse).on(proposal.getProposalDate())
                        .assertAsFact(proposal.getFactoids());
                // Both people become Spouse links in one Family relationship, with this event
                // recorded as its start and the proposal's factoids attached; it is then
                // established from the proposal date.
                Relationship r = new Family().spouse(me).spouse(spouse)
                        .linkInitiatingEvent(e)
                        .factoids(proposal.getFactoids());
                RelationshipAssistant.establishRelationship(r,
                        proposal.getProposalDate(), null);
                // The spouse's duration is estimated again after the new relationship is in place.
                InjectorAssistant.estimateObjectDuration(spouse);
            }
        }

    }

}
