/*
 * Models the end of a reign by means other than death, and handles its proposal. The factory
 * records the person as the event's first object. The handler dates the event on the proposal and
 * asserts it with the proposal's factoids. It then asks RelationshipAssistant to end a
 * relationship from that event as of the proposal date. Unlike the start of a reign, no nation is
 * attached to this event.
 */
package org.cymetix.model.demography.labor;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.DataException;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.engine.tools.RelationshipAssistant;

@MetaDataAnnotations.HistoricalMeaning(value = "The end of a reign over a government.")
@MetaDataAnnotations.WhenToUse(value = "Use to bring a reign to a close by abdication, resignation, or other means excluding death.")
@RREvent.Data(handler = FinishReign.Handler.class)
public class FinishReign extends RREvent {
    public static FinishReign of (RRObject person) {
        FinishReign e = new FinishReign();
        e.setObject1(person);
        return e;
    }

    public static class Handler implements ProposalHandler {
        @Override
        public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
            // Only event proposals are handled, and any other kind throws
            // IllegalArgumentException.
            if (! proposal.isEventProposal())
                throw new IllegalArgumentException();

            try {
                RRObject me = proposal.getProposer();

                RREvent e = of(me)
                        .on(proposal.getProposalDate())
                        .assertAsFact(proposal.getFactoids());

                RelationshipAssistant.establishEndOfRelationship(e, null, proposal.getProposalDate());
            } catch (DataException e) {
                // DataException surfaces as IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
    }
}
