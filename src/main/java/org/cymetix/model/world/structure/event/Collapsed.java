/*
 * Collapsed records a sudden collapse of a structure, with an optional cause as object 2. Its
 * handler runs the generic SimpleEventHandler step first. It then looks up the proposer state's
 * aggregate Structure relationship, sets its condition to RUINED, and attaches the proposal's
 * factoids as support.
 */
package org.cymetix.model.world.structure.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.Condition;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.engine.handler.SimpleEventHandler;
import org.cymetix.model.world.structure.relationship.Structure;
import org.cymetix.model.world.structure.relationship.StructureData;

@MetaDataAnnotations.HistoricalMeaning("A structure collapses, is no longer livable, but is still visible and partially standing.")
@MetaDataAnnotations.WhenToUse("Use to mark the date of a collapse. Results in the same condition as a ruined event, but indicates a more instantaneous event.")
@RREvent.AssociatedWithModelData("condition = ruined")
@RREvent.Icon("/org/cymetix/model/world/structure/relationship/Structure.png")
@RREvent.Data(
        handler = Collapsed.Handler.class
)
public class Collapsed extends RREvent {

    public static Collapsed of(RRObject structure) {
        Collapsed e = new Collapsed();
        e.setObject1(structure);
        return e;
    }

    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("If the collapse was due to an event, like a storm")
    public Collapsed by(RRObject nationGovernmentArmyOrPerson) {
        // Throws IllegalArgumentException on a locked event, so the cause must be set before
        // locking.
        if (isLocked()) throw new IllegalArgumentException();
        setObject2(nationGovernmentArmyOrPerson);
        return this;
    }

    public static class Handler extends SimpleEventHandler implements ProposalHandler {

        @Override
        public void handleProposal(Proposal proposal, final ProposalListener cascadingAccumulator) throws ProposalException {
            super.handleProposal(proposal, cascadingAccumulator);
            // The aggregate is cast straight to StructureData, so this handler expects the
            // proposer to carry Structure data rather than wall or route data.
            StructureData d = (StructureData) proposal.getProposerState().getAggregateRelationship(Structure.class);
            d.condition(Condition.RUINED);
            // Factoids are added alongside the condition change, so the RUINED state keeps the
            // evidence from this proposal.
            d.addFactoids(proposal.getFactoids());
        }
    }
}
