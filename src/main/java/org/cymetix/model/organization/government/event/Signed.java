/*
 * Defines the event that a document was signed, optionally by a named party, and the handler for
 * it. The handler reads the signatory from the proposal's BY phrase and sets the proposal date as
 * the earliest date on the document's timeline. It then refreshes the proposer state's fidelity
 * and the object's duration estimate. Finally it records a dated Signed event, asserted with the
 * proposal's factoids, on the proposer's state.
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

@MetaDataAnnotations.HistoricalMeaning("A document is signed.")
@MetaDataAnnotations.WhenToUse("Use to mark the date on which one or more people or countries signed a document.")
@RREvent.Data(handler=Signed.Handler.class)
public class Signed extends RREvent implements RREvent.Creation
{
	public static Signed of(RRObject document)
	{
		Signed e = new Signed();
		e.setObject1(document);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person or nation or government signing the document is known.")
	public Signed by(RRObject personNationOrGovernment)
	{
		if (isLocked())
			throw new IllegalArgumentException();
		this.setObject2(personNationOrGovernment);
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
			RRObject treaty = proposal.getProposer();
			// When the proposal has no BY phrase, the signatory is null, and that null is later
			// passed to by().
			RRObject signatory = proposal.phraseAsObject(Proposal.Preposition.BY).orElse(null);

			// Declare: the treaty was signed at this moment and has no discernable end unless otherwise evidenced
			StateTimeline timeline = proposal.getProposer().timeline();
			// The three steps run in order, and the first IllegalArgumentException ends them and
			// is swallowed. If the earliest date is refused, the fidelity and duration updates are
			// skipped, but the event below is still created.
			try
			{
				timeline.setEarliestDate(proposal.getProposalDate());
				proposal.getProposerState().revalidateFidelity();
				InjectorAssistant.estimateObjectDuration(proposal.getProposer());
			}
			catch (IllegalArgumentException e)
			{
				// Non-fatal, ignored
			}

			// Create event
			RREvent e = Signed.of(treaty)
				.by(signatory)
				.on(proposal.getProposalDate())
				.assertAsFact(proposal.getFactoids());
			proposal.getProposerState().add(e);
		}
	}
}
