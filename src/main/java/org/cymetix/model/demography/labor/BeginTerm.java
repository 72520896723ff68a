/*
 * Models the start of a person's term of office in a nation's government and handles the matching
 * event proposal. The factory records the office holder as the first object, and the chained
 * setters add the nation and an optional event name, both refused once the event is locked. The
 * handler asserts a dated event carrying the proposal's factoids. With no nation, it only adds
 * that event to the proposer's state; otherwise it establishes an Employment relationship starting
 * on the proposal date, with the event linked as its cause.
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

@MetaDataAnnotations.HistoricalMeaning(value = "The event starting the term of office.")
@MetaDataAnnotations.WhenToUse(value = "Use to start a term of office of a person in a government. This establishes a relationship between the person and the government.")
@RREvent.Data(handler = BeginTerm.Handler.class)
public class BeginTerm extends RREvent {
    public static BeginTerm of(RRObject person) {
        BeginTerm e = new BeginTerm();
        e.setObject1(person);
        return e;
    }

    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse(value = "The nation whose government is being served in.")
    @MetaDataAnnotations.MaxUsage(count = 1)
    public BeginTerm as (RRObject nation) {
        if (isLocked())
            throw new IllegalArgumentException();

        setObject2(nation);

        return this;
    }

    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse(value = "If this event starting the reign is known by a specific name (not just the reign itself).")
    public BeginTerm knownAs (Name eventName) {
        if (isLocked())
            throw new IllegalArgumentException();

        setName(eventName);

        return this;
    }

    public static class Handler implements ProposalHandler {
        @Override
        public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
            // Data proposals are not handled here and trigger IllegalArgumentException.
            if (! proposal.isEventProposal())
                throw new IllegalArgumentException();

            try {
                RRObject me = proposal.getProposer();

                // A missing AS phrase yields null instead of failing, so a term can be recorded
                // without a government.
                RRObject nation = proposal.phraseAsObject(Proposal.Preposition.AS).orElse(null);

                RREvent e = of(me)
                        .as(nation)
                        .on(proposal.getProposalDate())
                        .assertAsFact(proposal.getFactoids());

                // The Employment is assembled in every case, but the null-nation branch below
                // never establishes it.
                Relationship r = new Employment().of(me).positionWith(nation).linkInitiatingEvent(e).factoids(proposal.getFactoids());

                if (nation == null)
                    proposal.getProposerState().add(e);
                else
                    RelationshipAssistant.establishRelationship(r, proposal.getProposalDate(), null);
            } catch (DataException e) {
                // DataException is wrapped as IllegalStateException, so it escapes as an unchecked
                // exception.
                throw new IllegalStateException(e);
            }

        }
    }
}
