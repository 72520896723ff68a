/*
 * Applies a Condition to the proposer's structure data. It looks up the Structure,
 * StructureArrangement and WallStructure aggregate relationships in that order and takes the first
 * non-null one. It then dispatches on the concrete data class to set the condition and, when
 * asked, adds that data's factoids to the proposal.
 */
package org.cymetix.kernal.engine.tools;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.data.Condition;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.model.world.structure.relationship.Structure;
import org.cymetix.model.world.structure.relationship.StructureArrangement;
import org.cymetix.model.world.structure.relationship.StructureArrangementData;
import org.cymetix.model.world.structure.relationship.StructureData;
import org.cymetix.model.world.structure.relationship.WallStructure;
import org.cymetix.model.world.structure.relationship.WallStructureData;

public class StructureConditionAssistant {
    /**
     * Only static methods are offered, so no instances are created.
     */
    private StructureConditionAssistant() {

    }

    /**
     * Same as the three-argument form with factoids added.
     */
    public static void condition(Proposal proposal, Condition condition) throws ProposalException {
        condition(proposal, condition, true);
    }

    public static void condition(Proposal proposal, Condition condition, boolean addFactoids)
            throws ProposalException {
        AggregateRelationship data = proposal.getProposerState().getAggregateRelationship(Structure.class);
        if (data == null) {
            data = proposal.getProposerState().getAggregateRelationship(StructureArrangement.class);
        }
        if (data == null) {
            data = proposal.getProposerState().getAggregateRelationship(WallStructure.class);
        }

        // A found relationship whose data is none of these three classes falls through to the
        // exception just like a missing one.
        if (data instanceof StructureData structureData) {
            structureData.condition(condition);
            if (addFactoids) {
                structureData.addFactoids(proposal.getFactoids());
            }
        } else if (data instanceof StructureArrangementData structureArrangementData) {
            structureArrangementData.condition(condition);
            if (addFactoids) {
                structureArrangementData.addFactoids(proposal.getFactoids());
            }
        } else if (data instanceof WallStructureData wallStructureData) {
            wallStructureData.condition(condition);
            if (addFactoids) {
                wallStructureData.addFactoids(proposal.getFactoids());
            }
        } else {
            // The message names the lower-cased condition and the proposer so the failing proposal
            // can be identified.
            throw new ProposalException("Could not set condition = " + condition.toString().toLowerCase()
                    + " for " + proposal.getProposer());
        }
    }
}
