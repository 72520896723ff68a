/*
 * Checked exception for relationship failures that carries the RREvent or the Proposal involved;
 * each constructor sets one of them and leaves the other null.
 */
package org.cymetix.api.relationship;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.event.RREvent;

public class RelationshipException extends Exception {

    RREvent t = null;
    Proposal tp = null;

    public RelationshipException(RREvent t, String message) {
        super(message);
        this.t = t;
    }

    public RelationshipException(Proposal tp, String message) {
        super(message);
        this.tp = tp;
    }

    public RREvent getTransaction() {
        return t;
    }

    public Proposal getTransactionProposal() {
        return tp;
    }
}
