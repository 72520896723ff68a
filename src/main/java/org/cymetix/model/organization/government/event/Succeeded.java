/*
 * Defines the event that a nation, province or city came to an end with another taking over, and
 * its handler. The class is declared with count ONE_EVER. The handler sets the proposal date as
 * the latest date on the proposer's timeline. It then refreshes the state's fidelity and the
 * object's duration estimate. Last, it records a Succeeded event for that date on the proposer's
 * state.
 */
package org.cymetix.model.organization.government.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.StateTimeline;
import org.cymetix.kernal.engine.tools.InjectorAssistant;

@MetaDataAnnotations.HistoricalMeaning("The end of one nation, province, or city by some process leading to another governing similar territory.")
@MetaDataAnnotations.WhenToUse("Use when one entity ends but no specific cause should be attributed. If a specific cause is known, use a federation or annexation event.")
@RREvent.Data(handler=Succeeded.Handler.class, count=RREvent.Count.ONE_EVER)
public class Succeeded extends RREvent implements RREvent.Termination
{
	public static Succeeded of(RRObject government)
	{
		Succeeded e = new Succeeded();
		e.setObject1(government);
		return e;
	}

	/**
	 * The successor is kept as the second object; the handler below never calls this setter.
	 */
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("Use when the succeeding entity is known. Consider giving that object a preceded event as well.")
	@MetaDataAnnotations.MaxUsage(count=1)
	public Succeeded by(RRObject nationOrProvinceOrCity)
	{
		if (isLocked())
			throw new IllegalArgumentException();
		this.setObject2(nationOrProvinceOrCity);
		return this;
	}

	public static class Handler implements ProposalHandler
	{
		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException
		{
			if (proposal.isEventProposal() == false)
				throw new IllegalArgumentException();

			// Parse proposal
			RRObject government = proposal.getProposer();

			// Declare: the governing object's history ends here
			StateTimeline timeline = proposal.getProposer().timeline();
			// An IllegalArgumentException from any step silently ends the block. For example, if
			// the latest date is refused, neither fidelity nor duration is recomputed.
			try
			{
				timeline.setLatestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			}
			catch (IllegalArgumentException e)
			{
				// Non-fatal, ignored
			}

			// Create event
			RREvent e = Succeeded.of(government)
				.on(proposal.getProposalDate())
				.assertAsFact(proposal.getFactoids());
			// The event is recorded whether or not the timeline update succeeded, and it carries
			// only the proposer and the date.
			proposal.getProposerState().add(e);
		}
	}
}
