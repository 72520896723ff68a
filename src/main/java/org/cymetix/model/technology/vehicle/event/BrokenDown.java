/*
 * Records a breakdown and marks the vehicle's structure data as damaged. Its handler first runs
 * the shared simple event handling. It then fetches the Structure aggregate relationship from the
 * proposer's state. It sets that relationship's condition to DAMAGED, matching the condition named
 * in the class annotation, and copies the proposal's factoids onto it.
 */
package org.cymetix.model.technology.vehicle.event;

import lombok.val;
import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
import org.cymetix.api.agent.MetaDataAnnotations.WhenToUse;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.Condition;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.event.RREvent.AssociatedWithModelData;
import org.cymetix.api.event.RREvent.Data;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.engine.handler.SimpleEventHandler;
import org.cymetix.model.world.structure.relationship.Structure;
import org.cymetix.model.world.structure.relationship.StructureData;

@HistoricalMeaning("A vehicle has broken down and is no longer mobile.")
@WhenToUse("Use to indicate the date of a breakdown. Use another event to indicate a repair or return to service.")
@AssociatedWithModelData("condition = damaged")
@Data(handler=BrokenDown.Handler.class)
public class BrokenDown extends RREvent {
	public static BrokenDown of(RRObject structure) {
		val e = new BrokenDown();
		e.setObject1(structure);
		return e;
	}

	public static class Handler extends SimpleEventHandler implements ProposalHandler {
		@Override
	    public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
	        // Base handling runs first; the structure update below happens only if it returns
	        // without throwing.
	        super.handleProposal(proposal, cascadingAccumulator);
	        // The cast assumes the Structure relationship is a StructureData; any other type
	        // throws ClassCastException.
	        val d = (StructureData) proposal.getProposerState().getAggregateRelationship(Structure.class);
	        d.condition(Condition.DAMAGED);
	        d.addFactoids(proposal.getFactoids());
		}
	}
}
