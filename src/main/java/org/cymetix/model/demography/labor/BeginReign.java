/*
 * Models the start of a person's reign over a nation's government and turns an event proposal into
 * recorded facts. The factory sets the ruler as the first object, and the setters add the nation
 * as the second object and an optional event name; each setter refuses changes once the event is
 * locked. The nested handler dates the event on the proposal and asserts it with the proposal's
 * factoids. It then either stores the event in the proposer's state when no nation was given, or
 * establishes an Employment relationship from that date with this event as the initiating link.
 */
package org.cymetix.model.demography.labor;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.engine.tools.RelationshipAssistant;

@MetaDataAnnotations.HistoricalMeaning(value = "The event starting the reign.")
@MetaDataAnnotations.WhenToUse(value = "Use to start a reign of a person over a government. This establishes a relationship between the person and the government.")
@RREvent.Data(handler = BeginReign.Handler.class)
public class BeginReign extends RREvent {
    public static BeginReign of(RRObject person) {
        BeginReign e = new BeginReign();
        e.setObject1(person);
        return e;
    }

    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse(value = "The nation whose government was reigned over.")
    @MetaDataAnnotations.MaxUsage(count = 1)
    public BeginReign as (RRObject nation) {
        if (isLocked())
            throw new IllegalArgumentException();

        setObject2(nation);

        return this;
    }

    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse(value = "If this event starting the reign is known by a specific name (not just the reign itself).")
    public BeginReign knownAs (Name eventName) {
        if (isLocked())
            throw new IllegalArgumentException();

        setName(eventName);

        return this;
    }

    public static class Handler implements ProposalHandler {
        @Override
        public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
            // Only event proposals are accepted here; any other kind is rejected before anything
            // is built.
            if (! proposal.isEventProposal())
                throw new IllegalArgumentException();

            try {
                RRObject me = proposal.getProposer();

                // The AS phrase is optional; an absent phrase becomes null, which later selects
                // the branch that only stores the event.
                RRObject nation = proposal.phraseAsObject(Proposal.Preposition.AS).orElse(null);

                RREvent e = of(me)
                        .as(nation)
                        .on(proposal.getProposalDate())
                        .assertAsFact(proposal.getFactoids());

                // The relationship is built before the branch, but it is only established when a
                // nation was given.
                Relationship r = new Employment().of(me).positionWith(nation).linkInitiatingEvent(e).factoids(proposal.getFactoids());

                if (nation == null)
                    proposal.getProposerState().add(e);
                else {
                    RelationshipAssistant.establishRelationship(r, proposal.getProposalDate(), null);
                }
            } catch (DataException e) {
                // Data errors leave the method as an unchecked IllegalStateException rather than
                // as a ProposalException.
                throw new IllegalStateException(e);
            }

        }
    }
}
