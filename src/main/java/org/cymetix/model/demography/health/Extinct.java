package org.cymetix.model.demography.health;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.DataException;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.StateTimeline;
import org.cymetix.kernal.engine.tools.InjectorAssistant;

/**
 * Event to model a species (i.e. a genetic branch of life) dying out.
 *
 */
@MetaDataAnnotations.HistoricalMeaning("A species becomes extinct.")
@MetaDataAnnotations.WhenToUse("Use to when there is a clear historical date when this species becomes extinct.")
@MetaDataAnnotations.Featured
@RREvent.Data(handler=Extinct.Handler.class)
public class Extinct
extends RREvent
implements RREvent.Termination
{
	// EVENT FACTORY:

	public static Extinct of(RRObject species)
	{
		// The species becomes the event's first object.
		Extinct e = new Extinct();
		e.setObject1(species);
		return e;
	}

	// PROPOSAL HANDLER:

	public static class Handler
	implements ProposalHandler
	{
		/**
		 * Records the extinction on the proposal date. A conflicting end date is tolerated, but a
		 * DataException drops the event without any error.
		 */
		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator)
		throws ProposalException
		{
			// Only event proposals are accepted. Anything else is a caller error.
			if ( !proposal.isEventProposal() )
				throw new IllegalArgumentException();

			final RRObject me = proposal.getProposer();
			final StateTimeline timeline = proposal.getProposer().timeline();
			try
			{
				// Set the latest date and ensure consistency; a conflicting date is ignored.
				try
				{
					// The end date is set before revalidation and the duration estimate so both
					// use it. An IllegalArgumentException from these steps is ignored.
					timeline.setLatestDate(proposal.getProposalDate());
					proposal.getProposerState().revalidateFidelity();
					InjectorAssistant.estimateObjectDuration(proposal.getProposer());
				}
				catch (IllegalArgumentException ignored)
				{
				}

				// Record the extinction event on the proposal date:
				final RREvent e = Extinct.of(me).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
				// This is reached only if building and asserting the event raised no
				// DataException.
				proposal.getProposerState().add(e);
			}
			catch (DataException ignored)
			{
				// on failure, the event is not added
			}
		}
	}
}
