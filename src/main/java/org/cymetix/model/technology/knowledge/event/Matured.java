/*
 * Ends the visible span of a document or idea without claiming it ceased to exist. Handler, named
 * in the Data annotation, caps the proposer's timeline at the proposal date and re-estimates its
 * span. It then asserts a Matured event from the proposal's factoids and adds it to the proposer's
 * state; no BY party is read from the proposal.
 */
package org.cymetix.model.technology.knowledge.event;

import org.cymetix.api.agent.MetaDataAnnotations.Featured;
import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
import org.cymetix.api.agent.MetaDataAnnotations.Preposition;
import org.cymetix.api.agent.MetaDataAnnotations.WhenToUse;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.DataException;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.event.RREvent.Data;
import org.cymetix.api.event.RREvent.Termination;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.StateTimeline;
import org.cymetix.kernal.engine.tools.InjectorAssistant;

@HistoricalMeaning("A document or idea becomes so mature, pervasive, or commonplace that it is no longer historically noteworthy.")
@WhenToUse("Use this event to no longer show a document or idea, though it might still exist.")
@Featured
@Data(handler = Matured.Handler.class)
public class Matured extends RREvent implements Termination {

  public static Matured of(RRObject documentOrIdea) {
    Matured e = new Matured();
    e.setObject1(documentOrIdea);
    return e;
  }

  @Preposition
  @WhenToUse("If the person's name or organization is known.")
  public Matured by(RRObject person) {
    if (isLocked()) throw new IllegalArgumentException();
    setObject2(person);
    return this;
  }

  public static class Handler implements ProposalHandler {

    @Override
    public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
      // Non-event proposals are a caller error.
      if (!proposal.isEventProposal()) throw new IllegalArgumentException();
      RRObject me = proposal.getProposer();
      StateTimeline timeline = proposal.getProposer().timeline();
      try {
        try {
          // If the latest date is rejected, the remaining timeline steps are skipped but the event
          // is still recorded below.
          timeline.setLatestDate(proposal.getProposalDate());
          proposal.getProposerState().revalidateFidelity();
          InjectorAssistant.estimateObjectDuration(proposal.getProposer());
        } catch (IllegalArgumentException e) {}
        // A DataException from building, asserting or adding the event ends the handler quietly,
        // without a ProposalException.
        RREvent e = Matured.of(me).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
        proposal.getProposerState().add(e);
      } catch (DataException e) {
        // do nothing
      }
    }
  }

}
