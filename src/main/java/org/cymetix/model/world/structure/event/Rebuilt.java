/*
 * Records that a structure was rebuilt and, through its nested handler, sets the structure's
 * condition to normal. of stores the structure in the first object slot, and by optionally stores
 * who rebuilt it in the second. The @Data annotation names Handler, whose handleProposal runs the
 * base event handling first and then edits the proposer's structure data.
 */
package org.cymetix.model.world.structure.event;

import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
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

@HistoricalMeaning("A structure has been rebuilt to be livable again.")
@WhenToUse("Use when a building has been rebuilt to return it to a working or livable condition. Also sets condition = normal. Do not use for partially rebuilt ruins.")
@AssociatedWithModelData("condition = normal")
@Icon("/org/cymetix/model/world/structure/relationship/Structure.png")
@Data(handler = Rebuilt.Handler.class)
public class Rebuilt extends RREvent
{
	public static Rebuilt of (RRObject structure)
	{
		Rebuilt e = new Rebuilt();
		e.setObject1(structure);
		return e;
	}


	@Preposition
	@WhenToUse("If the person doing the rebuilding is known")
	public Rebuilt by (RRObject nationGovernmentArmyOrPerson)
	{
		// Edits are refused with IllegalArgumentException once the event is locked.
		if (this.isLocked()) throw new IllegalArgumentException();
		this.setObject2(nationGovernmentArmyOrPerson);
		return this;
	}

	public static class Handler extends SimpleEventHandler implements ProposalHandler
	{
		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException
		{
			super.handleProposal(proposal, cascadingAccumulator);

			// The aggregate relationship for Structure must be a StructureData, or the cast throws
			// ClassCastException.
			StructureData d = (StructureData)proposal.getProposerState().getAggregateRelationship(Structure.class);

			// Written directly on the data after the base handling, rather than through the
			// condition assistant that Renovated and Ruined call.
			d.condition(Condition.NORMAL);
		}
	}
}
