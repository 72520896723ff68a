/*
 * Defines an event recording that people moved into or out of a settlement, and the handler that
 * turns an event proposal into one. The event starts from of() with the settlement as its first
 * object; optional preposition setters can then be chained. The handler first adds a Resettled
 * event, dated and asserted with the proposal's factoids, to the proposer's state. It then writes
 * a population figure and the same factoids into the proposer's relationship, which it treats as
 * population data.
 */
package org.cymetix.model.organization.government.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.model.demography.PopulationData;

@MetaDataAnnotations.HistoricalMeaning("A number of people have been resettled from one place to another due to someone or something.")
@MetaDataAnnotations.WhenToUse("Use to indicate people moving into or out of a settlement. Inter-settlement resettlement would require a second event on the destination settlement.")
@RREvent.AssociatedWithModelData("population = populated")
@RREvent.Data(handler=Resettled.Handler.class)
public class Resettled extends RREvent
{
	/**
	 * Creates an empty event and sets the settlement as object 1, so the preposition setters and
	 * on() can be chained on the result.
	 */
	public static Resettled of(RRObject structure)
	{
		Resettled e = new Resettled();
		e.setObject1(structure);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person, people, or organization (or storm, earthquake, war...) causing this resettlement to happen is known.")
	@MetaDataAnnotations.MaxUsage(count=1)
	public Resettled by(RRObject nationGovernmentArmyOrPerson)
	{
		// Each preposition setter rejects changes to an event whose isLocked() is true by throwing
		// IllegalArgumentException. by, ofPeople, to and from all store their argument through
		// setObject2.
		if (isLocked())
			throw new IllegalArgumentException();
		this.setObject2(nationGovernmentArmyOrPerson);
		return this;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the people resettling are known and named, such as a Cultural Group like the Goths")
	@MetaDataAnnotations.MaxUsage(count=1)
	public Resettled ofPeople(RRObject culturalGroup)
	{
		if (isLocked())
			throw new IllegalArgumentException();
		this.setObject2(culturalGroup);
		return this;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the destination is known and different from this location")
	@MetaDataAnnotations.MaxUsage(count=1)
	public Resettled to(RRObject location)
	{
		if (isLocked())
			throw new IllegalArgumentException();
		this.setObject2(location);
		return this;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the origin is known and different from this location")
	@MetaDataAnnotations.MaxUsage(count=1)
	public Resettled from(RRObject location)
	{
		if (isLocked())
			throw new IllegalArgumentException();
		this.setObject2(location);
		return this;
	}

	public static class Handler implements ProposalHandler
	{

		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException
		{
			// Only event proposals are accepted; any other kind is rejected before the proposer's
			// state or relationship is touched.
			if (proposal.isEventProposal() == false)
				throw new IllegalArgumentException();

			// Create an event documenting this resettlement
			RREvent e = Resettled.of(proposal.getProposer())
					.on(proposal.getProposalDate())
					.assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);

			// Add a record to the relationship of how many people from some group resettled here
			PopulationData d = (PopulationData) (proposal.getProposerRelationship());
			long displaced = 1000;
			d.population(displaced);
			d.addFactoids(proposal.getFactoids());
		}
	}
}
