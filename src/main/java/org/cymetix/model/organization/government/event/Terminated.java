/*
 * Defines the event that an agreement, law or treaty was ended, and the handler that applies it.
 * The class is declared with count ONE_EVER. The handler caps the proposer's timeline at the
 * proposal date and updates fidelity and the duration estimate. It then stores a Terminated event
 * asserted with the proposal's factoids. No BY phrase is read, so the terminating party is never
 * filled in by the handler.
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

@MetaDataAnnotations.HistoricalMeaning("An agreement, document, law, or treaty is terminated.")
@MetaDataAnnotations.WhenToUse("Use to indicate that the end of an agreement by one or more of the signatory parties.")
@RREvent.Data(handler=Terminated.Handler.class, count=RREvent.Count.ONE_EVER)
public class Terminated extends RREvent implements RREvent.Termination
{
	public static Terminated of(RRObject government)
	{
		Terminated e = new Terminated();
		e.setObject1(government);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If terminator's name or organization is known.")
	@MetaDataAnnotations.MaxUsage(count=3)
	public Terminated by(RRObject personNationOrCity)
	{
		// Refuses edits once the event is locked; an unlocked event gets the party as object 2.
		if (isLocked())
			throw new IllegalArgumentException();
		this.setObject2(personNationOrCity);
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
			try
			{
				// An IllegalArgumentException from any of these three calls is caught and ignored,
				// and it skips the calls that follow it.
				timeline.setLatestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			}
			catch (IllegalArgumentException e)
			{
				// Non-fatal, ignored
			}

			// Create event
			RREvent e = Terminated.of(government)
				.on(proposal.getProposalDate())
				.assertAsFact(proposal.getFactoids());
			// The event is added only after the timeline work, whether that work succeeded or not.
			proposal.getProposerState().add(e);
		}
	}
}
