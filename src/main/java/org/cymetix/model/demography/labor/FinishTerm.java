/*
 * Models the close of a term of office and handles its event proposal. The factory records the
 * office holder as the first object. The handler asserts the event, dated on the proposal and
 * carrying its factoids. It then passes the event to RelationshipAssistant so that a relationship
 * ends on the proposal date. The event names no government, which differs from the start of a
 * term.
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

@MetaDataAnnotations.HistoricalMeaning(value = "The end of a term of office in a government.")
@MetaDataAnnotations.WhenToUse(value = "Use to bring a term of office to a close.")
@RREvent.Data(handler = FinishTerm.Handler.class)
public class FinishTerm extends RREvent {
    public static FinishTerm of (RRObject person) {
        FinishTerm e = new FinishTerm();
        e.setObject1(person);
        return e;
    }

    public static class Handler implements ProposalHandler {
        @Override
        public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
            // Non-event proposals are refused with IllegalArgumentException.
            if (! proposal.isEventProposal())
                throw new IllegalArgumentException();

            try {
                RRObject me = proposal.getProposer();

                RREvent e = of(me)
                        .on(proposal.getProposalDate())
                        .assertAsFact(proposal.getFactoids());

                RelationshipAssistant.establishEndOfRelationship(e, null, proposal.getProposalDate());
            } catch (DataException e) {
                // A data failure is rethrown unchecked as IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
    }
}
