/*
 * A creation event for a person's birth, with an optional parent on each event. Its handler takes
 * a birth proposal, sets the start of the proposer's timeline from the proposal date, and then
 * adds Birth events to the proposer's state. For every known parent it also establishes a Family
 * relationship between parent and child. The Data annotation sends proposals to this handler and
 * limits the event to one ever.
 */
package org.cymetix.model.demography.family;

import java.util.List;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.StateTimeline;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.engine.tools.InjectorAssistant;
import org.cymetix.kernal.engine.tools.RelationshipAssistant;
import org.cymetix.model.demography.Person;

@MetaDataAnnotations.HistoricalMeaning(
        "The birth of a person.")
@MetaDataAnnotations.WhenToUse(
        "Use when the birthday is known and either, both, or neither parent is known.")
@MetaDataAnnotations.Featured
@RREvent.Data(handler = Birth.Handler.class, count = RREvent.Count.ONE_EVER)
public class Birth extends RREvent implements RREvent.Creation {

    /**
     * This factory stores the person being born as the first object of a new event.
     */
    public static Birth of(RRObject person) {
        Birth e = new Birth();
        e.setObject1(person);
        return e;
    }

    /**
     * A parent is stored as the second object. Up to two uses are allowed, but each event holds
     * one parent, so the handler makes a separate event for each parent.
     */
    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse(
            "If a parent's name known.")
    @MetaDataAnnotations.MaxUsage(count = 2)
    public Birth to(RRObject person) {
        if (isLocked()) {
            throw new IllegalArgumentException();
        }
        setObject2(person);
        return this;
    }

    /**
     * The engine finds this handler through the Data annotation on Birth and calls it with the
     * proposal.
     */
    public static class Handler implements ProposalHandler {

        /* (non-Javadoc)
         * @see org.cymetix.api.agent.ProposalHandler#handleProposal(org.cymetix.api.agent.Proposal, org.cymetix.api.agent.ProposalListener)
         */
        @Override
        public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator)
                throws ProposalException {
            // Only event proposals are accepted; anything else throws IllegalArgumentException.
            if (!proposal.isEventProposal()) {
                throw new IllegalArgumentException();
            }
            RRObject me = proposal.getProposer();
            // The proposer and its timeline are read here, and the rest of the method works on
            // this object only.
            StateTimeline timeline = proposal.getProposer().timeline();

            try {
                // The proposal date becomes the earliest date of the timeline. The fidelity of the
                // proposer's state is then rechecked and the object's duration estimated again, in
                // that order, so both see the new start.
                timeline.setEarliestDate(proposal.getProposalDate());
                proposal.getProposerState().revalidateFidelity();
                InjectorAssistant.estimateObjectDuration(proposal.getProposer());
            } catch (IllegalArgumentException e) {
                // When setting the date fails, the handler gives up if the timeline has no state
                // with real data or no earliest date.
                if (timeline.getEarliestStateWithRealData() == null ||
                        timeline.getEarliestDate() == null) {
                    throw new ProposalException(proposal,
                            "Can not establish birth date: " + proposal.getProposalDate());
                }
                // The handler also reports a conflict if the earliest real state already holds a
                // Birth and the timeline starts before the proposed date. For example, an existing
                // birth in 1850 with a proposal for 1852 fails, while the same birth with a
                // proposal for 1848 falls through and carries on.
                if (timeline.getEarliestStateWithRealData().events().stream()
                        .anyMatch(ev -> ev.getClass() == Birth.class) &&
                        timeline.getEarliestDate().before(proposal.getProposalDate())) {
                    throw new ProposalException(proposal, "Multiple birth dates: " +
                            timeline.getEarliestDate() + " & " + proposal.getProposalDate());
                }
            }

            // The parents come from every object phrased with the TO preposition.
            List<RRObject> parents = proposal.phraseAsObjects(Proposal.Preposition.TO);
            // With no parents, a single Birth event with an empty second object is asserted as
            // fact and added to the proposer's state.
            if (parents.isEmpty()) {
                RREvent e = Birth.of(me).on(proposal.getProposalDate())
                        .assertAsFact(proposal.getFactoids());
                proposal.getProposerState().add(e);
            } else {
                for (RRObject parent : parents) {
                    // Every non-null parent is checked to be a Person before anything is changed,
                    // so a bad type stops the proposal with no events added. Null entries pass
                    // this check.
                    if (parent != null && parent.type() != Person.TYPE) {
                        throw new ProposalException(proposal,
                                "Parents must be two people. Another object type was attempted.");
                    }
                }
                // For each parent, that parent's estimated duration is cleared, and a Birth event
                // naming that parent is asserted and added to the child's state; two parents
                // therefore give two Birth events.
                for (RRObject parent : parents) {
                    InjectorAssistant.clearEstimatedObjectDuration(parent);
                    RREvent e = Birth.of(me).to(parent).on(proposal.getProposalDate())
                            .assertAsFact(proposal.getFactoids());
                            proposal.getProposerState().add(e);
                    // A Family relationship is made only for a non-null parent. It links child and
                    // parent, records the Birth event as its start, and is established from the
                    // proposal date.
                    if (parent != null) {
                        Relationship r = new Family().child(me).parent(parent)
                                .linkInitiatingEvent(e)
                                .factoids(proposal.getFactoids());
                        RelationshipAssistant.establishRelationship(r,
                                proposal.getProposalDate(), null);
                    }
                }
            }
        }

    }

}
