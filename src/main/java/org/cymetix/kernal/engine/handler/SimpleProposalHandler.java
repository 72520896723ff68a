package org.cymetix.kernal.engine.handler;

import java.util.Optional;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.engine.tools.RelationshipAssistant;

/**
 * A ProposalHandler that manages a simple, single-field, data proposal text field.
 * <br>
 * If the field name is empty and the data does not start with "[" then nothing happens.
 * It is up to the implementation to add data in other fields.
 * 
 */
public class SimpleProposalHandler implements ProposalHandler {

	@Override
	public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {

		// Event proposals go to the handler cached for their event class, and are silently ignored
		// when none is cached. A data proposal is handled when its data name is null, or when the
		// name is empty, the data starts with "[" and a relationship class is set.
		if (proposal.isEventProposal()) {
			try {
				Class<? extends RREvent> eventClass = proposal.eventClass();
				Optional<ProposalHandler> handler = HandlerCache.getEventHandler(eventClass);
				if (handler.isPresent())
					handler.get().handleProposal(proposal, cascadingAccumulator);
			}
			catch (InstantiationException | IllegalAccessException ex) {
				throw new ProposalException("Unable to create an event of class " + proposal.eventClass().getSimpleName());
			}
		}

		else if (proposal.isDataProposal() && (proposal.dataName() == null || (proposal.dataName().length() == 0 && proposal.data().startsWith("[")
				&& proposal.getRelationshipClass() != null))) {

			// simple, the single line text field has only one generic object (no named data)
			// the data String is expressed as in the object
			// the relationship class is also specified in the proposal, it is not implied

			try {
				RRObject proposer = proposal.getProposer();
				RRObject dataObject = proposal.dataAsObject();

				// The relationship class needs an accessible no-argument constructor. Each end is
				// linked with the link class the proposal assigns to that object, and then the
				// proposal's factoids are attached.
				Relationship r = proposal.getRelationshipClass().newInstance()
						.link(proposer, proposal.getRelationshipLinkClass(proposer))
						.link(dataObject, proposal.getRelationshipLinkClass(dataObject))
						.factoids(proposal.getFactoids());

				// The relationship is established at the proposal's date.
				RelationshipAssistant.establishRelationship(r, proposal.getProposalDate(), null);
			}
			catch (InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
				throw new ProposalException("Unable to create a relationship of class " + proposal.getRelationshipClass().getSimpleName());
			}
		}
	}



}
