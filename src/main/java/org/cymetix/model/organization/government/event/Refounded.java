package org.cymetix.model.organization.government.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.model.demography.PopulationData;

/**
 * An abandoned settlement has been founded again.
 * <p>
 * Details:
 * <li> When a city rises from an abandoned state to re-fullness.
 * <li> A civilized invasion or event happens such as a king being crowned or an army taking over.
 * </p>
 */
@MetaDataAnnotations.HistoricalMeaning("An abandoned settlement has been founded again.")
@MetaDataAnnotations.WhenToUse("Use to indicate an abandoned settlement has been founded again.")
@RREvent.AssociatedWithModelData( "population = populated" )
@RREvent.Data(handler=Refounded.Handler.class)
public class Refounded extends RREvent {
	
	/** Factory method signature usually used in scenario creation. */
	public static Refounded of(RRObject structure) {
		// The given object is object1, the settlement being refounded.
		Refounded e = new Refounded();
		e.setObject1(structure);
		return e;
	}

	/** Specifies the person, people, or organization refounding the settlement. */
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person, people, or organization refounding is known")
	@MetaDataAnnotations.MaxUsage(count = 1)
	public Refounded by(RRObject nationGovernmentArmyOrPerson) {
		if (this.isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(nationGovernmentArmyOrPerson);
		return this;
	}
	
	/** Handles transcription of the event in the capacity of an agent. */
	public static class Handler implements ProposalHandler {
		
		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator)
				throws ProposalException {
			if (!proposal.isEventProposal()) {
				throw new IllegalArgumentException();
			}
			// RREvent.Data sets no count for this event, and this handler moves no timeline bound,
			// unlike the creation events.
			RREvent e = Refounded.of(proposal.getProposer()).on(proposal.getProposalDate()). assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);
			
			// a refounded settlement starts again with a small population
			PopulationData d = (PopulationData) proposal.getProposerRelationship();
			// The population is set to 1000 whatever it was before, and only after the event has
			// been added to the proposer's state.
			d.population(1000);
			// The population record cites the same factoids as the event.
			d.addFactoids(proposal.getFactoids());

		}
	}
}
