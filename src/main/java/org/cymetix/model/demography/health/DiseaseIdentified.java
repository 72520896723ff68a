package org.cymetix.model.demography.health;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.StateTimeline;
import org.cymetix.kernal.engine.tools.InjectorAssistant;

/**
 * Event to model a disease being identified as distinct in a population.
 */
@MetaDataAnnotations.HistoricalMeaning("A disease emerges, possibly from another disease, and is found in the population.")
@MetaDataAnnotations.WhenToUse("Use to start a disease's timeline.")
@MetaDataAnnotations.Featured
@RREvent.Data(handler=DiseaseIdentified.Handler.class,count= RREvent.Count.ONE_EVER)
public class DiseaseIdentified
extends RREvent
implements RREvent.Creation
{
	// EVENT FACTORY:

	public static DiseaseIdentified of(RRObject disease)
	{
		// The identified disease is the first object. A predecessor goes in the second object
		// through from().
		DiseaseIdentified e = new DiseaseIdentified();
		e.setObject1(disease);
		return e;
	}

	// RELEVANT PREPOSITIONS:

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If a predecessor disease is known.")
	@MetaDataAnnotations.MaxUsage(count=2)
	public DiseaseIdentified from(RRObject virus)
	{
		// The predecessor may only be set while the event is unlocked.
		if ( isLocked() )
			throw new IllegalArgumentException();

		setObject2(virus);
		return this;
	}

	// PROPOSAL HANDLER:

	public static class Handler
	implements ProposalHandler
	{
		/**
		 * The disease is identified. Note that the date may not be known.
		 */
		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator)
		throws ProposalException
		{
			// This handler only adjusts the timeline's start. It never adds an event to the state
			// itself.
			if ( !proposal.isEventProposal() )
				throw new IllegalArgumentException();

			proposal.getProposer();
			final StateTimeline timeline = proposal.getProposer().timeline();
			try
			{
				// Set the earliest date and ensure consistency (change date)
				timeline.setEarliestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			}
			catch (IllegalArgumentException conflictingDate)
			{
				// The earliest date can not be set. But is it really a problem?
				if ( timeline.getEarliestStateWithRealData()==null || timeline.getEarliestDate()==null )
				{
					// With no real-data state or no earliest date, the conflicting date cannot be
					// checked against anything, so the proposal fails.
					throw new ProposalException(proposal, "Can not establish birth date: "+proposal.getProposalDate());
				}
				else if ( timeline.getEarliestStateWithRealData().events().stream()
						.anyMatch(ev -> ev.getClass()==DiseaseIdentified.class) &&
						timeline.getEarliestDate().before(proposal.getProposalDate()) )
				{
					// This fails only if the earliest real-data state already holds a
					// DiseaseIdentified dated before the proposal. For example, an existing 1880
					// against a proposed 1882 fails, while an existing 1885 against 1882 is
					// tolerated.
					throw new ProposalException(proposal, "Multiple birth dates: "+timeline.getEarliestDate()+" & "+proposal.getProposalDate());
				}
			}
		}
	}
}
