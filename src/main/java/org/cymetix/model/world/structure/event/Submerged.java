/*
 * Records that a structure is permanently under water, marking its condition as buried and copying
 * the proposal's factoids onto it. of stores the structure in the first object slot, and by,
 * allowed once per the MaxUsage annotation, stores the storm or earthquake in the second while the
 * event is unlocked. Handler is registered through @Data and runs the base handling before
 * touching the structure data.
 */
package org.cymetix.model.world.structure.event;

import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
import org.cymetix.api.agent.MetaDataAnnotations.MaxUsage;
import org.cymetix.api.agent.MetaDataAnnotations.Preposition;
import org.cymetix.api.agent.MetaDataAnnotations.WhenToUse;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.Condition;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.event.RREvent.AssociatedWithModelData;
import org.cymetix.api.event.RREvent.Data;
import org.cymetix.api.event.RREvent.Icon;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.engine.handler.SimpleEventHandler;
import org.cymetix.model.world.structure.relationship.Structure;
import org.cymetix.model.world.structure.relationship.StructureData;

@HistoricalMeaning("A structure becomes permanently submerged under water and is no longer visible.")
@WhenToUse("Use when a building is permanently under water, such as after a city subsides after an earthquake. For temporary flooding of buildings or permanent flooding of land, use a Flooded event.")
@AssociatedWithModelData("condition = buried")
@Data(handler = Submerged.Handler.class)
@Icon("/org/cymetix/model/world/planet/event/Lake.png")
public class Submerged extends RREvent
{
	public static Submerged of (RRObject structure)
	{
		Submerged e = new Submerged();
		e.setObject1(structure);
		return e;
	}


	@Preposition
	@WhenToUse("If the flooding is due to a known, named storm or earthquake.")
	@MaxUsage(count = 1)
	public Submerged by (RRObject storm)
	{
		// Locked events reject the change with IllegalArgumentException, and the method returns
		// this for chaining.
		if (this.isLocked()) throw new IllegalArgumentException();
		this.setObject2(storm);
		return this;
	}

	public static class Handler extends SimpleEventHandler implements ProposalHandler
	{
		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException
		{
			super.handleProposal(proposal, cascadingAccumulator);

			// The cast assumes the proposer's Structure aggregate is a StructureData; any other
			// type throws ClassCastException.
			StructureData d = (StructureData)proposal.getProposerState().getAggregateRelationship(Structure.class);
			d.condition(Condition.BURIED);
			// Besides the condition, the proposal's factoids are added to the same structure data.
			d.addFactoids(proposal.getFactoids());
		}
	}
}
