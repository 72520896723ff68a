/*
 * Excavated records that a buried structure is uncovered again, optionally naming the excavator as
 * object 2. The handler does the generic SimpleEventHandler work first. It then applies
 * Condition.EXCAVATED through StructureConditionAssistant.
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

@MetaDataAnnotations.HistoricalMeaning("A structure is excavated and becomes visible again on the surface as a ruin.")
@MetaDataAnnotations.WhenToUse("Use when a buried building is first excavated and becomes visible again. Subsequent events can be used at the start of each excavation season.")
@RREvent.Data(
        handler = Excavated.Handler.class
)
public class Excavated extends RREvent {

    /**
     * Sets only the structure. RREvent.Data declares no count here, unlike Damaged or Destroyed.
     */
    public static Excavated of(RRObject structure) {
        Excavated e = new Excavated();
        e.setObject1(structure);
        return e;
    }

    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("If the person doing the dedication is known")
    @MetaDataAnnotations.MaxUsage(count = 1)
    public Excavated by(RRObject nationGovernmentArmyOrPerson) {
        // Throws IllegalArgumentException once the event is locked. MaxUsage caps this preposition
        // at one.
        if (isLocked()) throw new IllegalArgumentException();
        setObject2(nationGovernmentArmyOrPerson);
        return this;
    }

    public static class Handler extends SimpleEventHandler implements ProposalHandler {

        @Override
        public void handleProposal(Proposal proposal, final ProposalListener cascadingAccumulator) throws ProposalException {
            // If the base handler throws, the EXCAVATED condition is never applied.
            super.handleProposal(proposal, cascadingAccumulator);
            StructureConditionAssistant.condition(proposal, Condition.EXCAVATED);
        }
    }
}
