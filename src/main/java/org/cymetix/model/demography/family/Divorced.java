/*
 * An event for the divorce of two people, built fluently: of sets one person and from sets the
 * other. The Data annotation sends proposals to the handler inside.
 */
package org.cymetix.model.demography.family;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning(
        "A divorce of two people, ending a marriage.")
@MetaDataAnnotations.WhenToUse(
        "Use when the date and fact of a divorce is known, regardless of whether the date of the marraige is known.")
@RREvent.Data(handler = Divorced.Handler.class)
public class Divorced extends RREvent {

    /**
     * This factory stores the first person as the first object of a new event.
     */
    public static Divorced of(RRObject person) {
        Divorced e = new Divorced();
        e.setObject1(person);
        return e;
    }

    /**
     * The former spouse is stored as the second object, with at most one use allowed, and the same
     * event is returned for chaining; a locked event throws IllegalArgumentException.
     */
    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse(
            "If the other person's name is known.")
    @MetaDataAnnotations.MaxUsage(count = 1)
    public Divorced from(RRObject person) {
        if (isLocked()) {
            throw new IllegalArgumentException();
        }
        setObject2(person);
        return this;
    }

    /**
     * This handler is called for Divorced proposals through the Data annotation.
     */
    public static class Handler implements ProposalHandler {

        /* (non-Javadoc)
         * @see org.cymetix.api.agent.ProposalHandler#handleProposal(org.cymetix.api.agent.Proposal, org.cymetix.api.agent.ProposalListener)
         */
        @Override
        public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator)
                throws ProposalException {
            // Proposals that are not event proposals are rejected; for any other proposal the
            // handler adds no event or relationship.
            if (!proposal.isEventProposal()) {
                throw new IllegalArgumentException();
            }

        }

    }
}
