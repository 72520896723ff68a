/*
 * A termination event for a person's death, with a handler that sets the end of the proposer's
 * timeline and records a Death event. Problems with the date or the data are swallowed, so the
 * proposal itself never fails with a ProposalException here.
 */
package org.cymetix.model.demography.family;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.DataException;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.StateTimeline;
import org.cymetix.kernal.engine.tools.InjectorAssistant;

@MetaDataAnnotations.HistoricalMeaning(
        "The death of a person.")
@MetaDataAnnotations.WhenToUse(
        "Use to terminate a person's timeline.")
@MetaDataAnnotations.Featured
@RREvent.Data(handler = Death.Handler.class)
public class Death extends RREvent  implements RREvent.Termination {

    /**
     * This factory stores the person who died as the first object of a new event.
     */
    public static Death of(RRObject person) {
        Death e = new Death();
        e.setObject1(person);
        return e;
    }

    /**
     * The engine finds this handler through the Data annotation on Death; it throws only for
     * proposals that are not event proposals.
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
            RRObject me = proposal.getProposer();
            StateTimeline timeline = proposal.getProposer().timeline();

            // Any DataException raised in this block is ignored, and a Death event may not be
            // added when that happens.
            try {
                // The proposal date becomes the latest date of the timeline, then fidelity is
                // rechecked and the duration estimated again; an IllegalArgumentException from
                // these steps is dropped and the method goes on.
                try {
                    timeline.setLatestDate(proposal.getProposalDate());
                    proposal.getProposerState().revalidateFidelity();
                    InjectorAssistant.estimateObjectDuration(proposal.getProposer());
                } catch (IllegalArgumentException e) {
                    // ignore
                }

                // The Death event is asserted and added even when setting the latest date failed
                // just above.
                RREvent e = Death.of(me).on(proposal.getProposalDate())
                        .assertAsFact(proposal.getFactoids());
                proposal.getProposerState().add(e);
            } catch (DataException e) {
                // ignore
            }
        }

    }

}
