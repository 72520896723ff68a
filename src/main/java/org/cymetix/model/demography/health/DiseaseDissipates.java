/*
 * Defines the event that ends a disease's timeline, along with its proposal handler. The handler
 * first tries to move the proposer's latest date to the proposal date, then recheck fidelity and
 * re-estimate duration. It then records a dissipation event on that date, asserted from the
 * proposal's factoids. A date conflict skips only the timeline update, while a DataException skips
 * recording the event.
 */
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
 * Event to model a disease ending.
 *
 */
@MetaDataAnnotations.HistoricalMeaning("A diease dissipates and is no longer found in the population.")
@MetaDataAnnotations.WhenToUse("Use to terminate a disease's timeline.")
@MetaDataAnnotations.Featured
@RREvent.Data(handler=DiseaseDissipates.Handler.class)
public class DiseaseDissipates
extends RREvent
implements RREvent.Termination
{
	// EVENT FACTORY:

	public static DiseaseDissipates of(RRObject disease)
	{
		DiseaseDissipates e = new DiseaseDissipates();
		e.setObject1(disease);
		return e;
	}

	// PROPOSAL HANDLER:

	public static class Handler
	implements ProposalHandler
	{
		/**
		 * If setLatestDate throws, revalidation and duration estimation are skipped, but the event
		 * is still recorded.
		 */
		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator)
		throws ProposalException
		{
			// This check sits outside the try blocks, so a non-event proposal fails at once and
			// nothing is changed.
			if ( !proposal.isEventProposal() )
				throw new IllegalArgumentException();

			final RRObject me = proposal.getProposer();
			final StateTimeline timeline = proposal.getProposer().timeline();
			try
			{
				// Set the latest date and ensure consistency; a conflicting date is ignored.
				try
				{
					timeline.setLatestDate(proposal.getProposalDate());
					proposal.getProposerState().revalidateFidelity();
					InjectorAssistant.estimateObjectDuration(proposal.getProposer());
				}
				catch (IllegalArgumentException ignored)
				{
				}

				// Record the termination event on the proposal date:
				final RREvent e = DiseaseDissipates.of(me).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
				// This line is reached only if building and asserting the event raised no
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
