/*
 * Records that a structure has become a ruin and, when its proposal is handled, sets the
 * structure's condition to ruined. of fills the first object slot with the structure, and by
 * chains on the same unlocked instance to fill the second. Handler is the class named in @Data; it
 * delegates to the base handler before changing the condition.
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
import org.cymetix.kernal.engine.tools.StructureConditionAssistant;

@HistoricalMeaning("A structure becomes a ruin, is no longer livable, but is still visible and partially standing.")
@WhenToUse("Use when the structure is no longer livable and has deteriorated. It is assumed the date is approximate.")
@AssociatedWithModelData("condition = ruined")
@Icon("/org/cymetix/model/world/structure/relationship/Structure.png")
@Data(handler = Ruined.Handler.class)
public class Ruined extends RREvent
{
	public static Ruined of (RRObject structure)
	{
		Ruined e = new Ruined();
		e.setObject1(structure);
		return e;
	}


	@Preposition
	@WhenToUse("If the person doing the dedication is known")
	public Ruined by (RRObject nationGovernmentArmyOrPerson)
	{
		// Locked events cannot be edited; the check throws IllegalArgumentException.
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
			// Uses the two-argument overload of the condition helper, which Renovated calls with
			// an extra false flag.
			StructureConditionAssistant.condition(proposal, Condition.RUINED);
		}
	}

}
