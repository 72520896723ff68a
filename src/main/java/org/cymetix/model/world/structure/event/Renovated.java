/*
 * Records a renovation of a structure and restores its condition to normal when the event's
 * proposal is handled. of puts the structure in the first object slot, and by, while unlocked,
 * puts the person responsible in the second. Handler, named by the @Data annotation, first does
 * the base event handling and then passes the proposal to StructureConditionAssistant.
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

@HistoricalMeaning("A structure has been renovated to be upgraded or livable again.")
@WhenToUse("Use when a building has had renovations done to return it to a working or livable condition. Also sets condition = normal.")
@AssociatedWithModelData("condition = normal")
@Icon("/org/cymetix/model/world/structure/relationship/Structure.png")
@Data(handler = Renovated.Handler.class)
public class Renovated extends RREvent
{
	public static Renovated of (RRObject structure)
	{
		Renovated e = new Renovated();
		e.setObject1(structure);
		return e;
	}


	@Preposition
	@WhenToUse("If the person doing the dedication is known")
	public Renovated by (RRObject nationGovernmentArmyOrPerson)
	{
		// A locked event rejects the change with IllegalArgumentException.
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
			// Runs after the base handling; unlike Ruined, this uses the three-argument overload
			// and passes false as the final flag.
			StructureConditionAssistant.condition(proposal, Condition.NORMAL, false);
		}
	}

}
