/*
 * Builds an event for an object leaving an alliance, either by chaining of and knownAs in a
 * scenario or through the nested Handler when an agent proposal arrives. The handler creates the
 * event from the proposer and the proposal date and asserts it as fact with the proposal's
 * factoids. It then has RelationshipAssistant end the relationship on that same date, passing null
 * as the second argument. knownAs refuses to rename the event once it is locked.
 */
package org.cymetix.model.organization.government.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.engine.tools.RelationshipAssistant;

/**
 * The end of an alliance or a withdrawl from an alliance.
 */
@MetaDataAnnotations.HistoricalMeaning("The end of an alliance or a withdrawl from an alliance.")
@MetaDataAnnotations.WhenToUse("Use to end or withdraw an organization from an alliance when the date of such an action is known.")
@RREvent.Data(handler=ExitAlliance.Handler.class)
public class ExitAlliance extends RREvent {
	
	public static ExitAlliance of(RRObject person) {
		ExitAlliance e = new ExitAlliance();
		e.setObject1(person);
		return e;
	}
	
	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the specific act of exiting has a historicalloy notable name.")
	public ExitAlliance knownAs(Name eventName) {
		if (this.isLocked()) {
			throw new IllegalArgumentException();
		}
		setName(eventName);
		return this;
	}
	
	/** Handles transcription of the event in the capacity of an agent. */
	public static class Handler implements ProposalHandler {
		@Override
		public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator)
				throws ProposalException {
			// Only event proposals are accepted; anything else fails with an unchecked exception
			// rather than a ProposalException.
			if (!proposal.isEventProposal()) {
				throw new IllegalArgumentException();
			}
			try {
				RRObject me = proposal.getProposer();
				RREvent e = ExitAlliance.of(me).on(proposal.getProposalDate()). assertAsFact(proposal.getFactoids());
				// This runs only after assertAsFact succeeds, so a failed assertion leaves the
				// relationship as it was.
				RelationshipAssistant.establishEndOfRelationship(e, null, proposal.getProposalDate());
			} catch (DataException e) {
				// the event is dropped if it cannot be asserted
			}
		}
	}
}
