/*
 * Damaged marks a structure as damaged and is counted ONE_EVER in its RREvent.Data. An optional
 * agent can be named as object 2, and MaxUsage limits that to one use. The handler performs the
 * generic SimpleEventHandler work first. It then hands the proposal to StructureConditionAssistant
 * with Condition.DAMAGED.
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
import org.cymetix.kernal.engine.tools.StructureConditionAssistant;

@MetaDataAnnotations.HistoricalMeaning("A structure becomes damaged due to some other event.")
@MetaDataAnnotations.WhenToUse("Use in conjunction with another causal event (fire, earthquake) to indicate the structure should be rendered as damaged.")
@RREvent.AssociatedWithModelData("condition = damaged")
@RREvent.Icon("/org/cymetix/model/world/structure/relationship/Structure.png")
@RREvent.Data(
        handler = Damaged.Handler.class,
        count = RREvent.Count.ONE_EVER
)
public class Damaged extends RREvent {

    /**
     * Places the structure in object 1. The agent, if any, is added later through by(...).
     */
    public static Damaged of(RRObject structure) {
        Damaged e = new Damaged();
        e.setObject1(structure);
        return e;
    }

    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("If the person or group doing the damage is known")
    @MetaDataAnnotations.MaxUsage(count = 1)
    public Damaged by(RRObject nationGovernmentArmyOrPerson) {
        // Rejects changes once the event is locked, throwing IllegalArgumentException instead of
        // setting object 2.
        if (isLocked()) throw new IllegalArgumentException();
        setObject2(nationGovernmentArmyOrPerson);
        return this;
    }

    public static class Handler extends SimpleEventHandler implements ProposalHandler {

        @Override
        public void handleProposal(Proposal proposal, final ProposalListener cascadingAccumulator) throws ProposalException {
            // Generic handling comes first, and DAMAGED is applied only if it returns without
            // throwing.
            super.handleProposal(proposal, cascadingAccumulator);
            StructureConditionAssistant.condition(proposal, Condition.DAMAGED);
        }
    }
}
