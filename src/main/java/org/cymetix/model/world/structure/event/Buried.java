/*
 * Buried records that a structure is buried, optionally naming who buried it as object 2. Its
 * handler first runs the generic SimpleEventHandler processing. It then asks
 * StructureConditionAssistant to apply the BURIED condition to the proposal, so the condition
 * change always follows the base handling.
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

@MetaDataAnnotations.HistoricalMeaning("A structure becomes invisible on the surface because it is buried under rubble, silt, dirt, or construction debris.")
@MetaDataAnnotations.WhenToUse("Use when a building becomes buried. For most usages, the date will inevitably be an approximation.")
@RREvent.AssociatedWithModelData("condition = buried")
@RREvent.Icon("/org/cymetix/model/world/structure/relationship/Structure.png")
@RREvent.Data(
        handler = Buried.Handler.class
)
public class Buried extends RREvent {

    public static Buried of(RRObject structure) {
        Buried e = new Buried();
        e.setObject1(structure);
        return e;
    }

    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("If the person or organization doing the burying is known")
    public Buried by(RRObject nationGovernmentArmyOrPerson) {
        // A locked event rejects a new object 2 with IllegalArgumentException, so by(...) must be
        // chained before the event is locked.
        if (isLocked()) throw new IllegalArgumentException();
        setObject2(nationGovernmentArmyOrPerson);
        return this;
    }

    public static class Handler extends SimpleEventHandler implements ProposalHandler {

        @Override
        public void handleProposal(Proposal proposal, final ProposalListener cascadingAccumulator) throws ProposalException {
            // The base handler runs before the condition change. If it throws, BURIED is never
            // applied.
            super.handleProposal(proposal, cascadingAccumulator);
            StructureConditionAssistant.condition(proposal, Condition.BURIED);
        }
    }
}
