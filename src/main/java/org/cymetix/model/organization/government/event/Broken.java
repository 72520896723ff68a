/*
 * Records that an agreement has been broken, ending it. The of factory wraps the agreement, and by
 * names the breaking party while the event is unlocked. The nested Handler turns an event proposal
 * into a factual Broken event after capping the proposer's timeline at the proposal date and
 * re-running the fidelity check and duration estimate.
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

@MetaDataAnnotations.HistoricalMeaning("An agreement is broken.")
@MetaDataAnnotations.WhenToUse("Use to indicate that the end of an agreement by one or more of the signatory " +
    "parties.")
@RREvent.Data(handler = Broken.Handler.class, count = RREvent.Count.ONE_EVER)
public class Broken extends RREvent implements RREvent.Termination {

  public static Broken of(RRObject government) {
    Broken e = new Broken();
    e.setObject1(government);
    return e;
  }

  /**
   * Fails with IllegalArgumentException once the event is locked; otherwise it stores the party as
   * object2 and returns the same event for chaining.
   */
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If the name of the signatory party doing the breaking is known.")
  public Broken by(RRObject personNationOrCity) {
    if (isLocked()) {
      throw new IllegalArgumentException();
    }
    setObject2(personNationOrCity);
    return this;
  }

  public static class Handler implements ProposalHandler {

    @Override
    public void handleProposal(Proposal proposal,
        ProposalListener cascadingAccumulator) throws ProposalException {
      if (!proposal.isEventProposal()) {
        throw new IllegalArgumentException();
      }
      RRObject government = proposal.getProposer();

      StateTimeline timeline = proposal.getProposer().timeline();
      // An IllegalArgumentException from these steps is caught and ignored, so the event is added
      // even when the timeline could not be updated.
      try {
        timeline.setLatestDate(proposal.getProposalDate());
        proposal.getProposerState().revalidateFidelity();
        InjectorAssistant.estimateObjectDuration(proposal.getProposer());
      } catch (IllegalArgumentException e) {
      }

      RREvent e = Broken.of(government).on(
          proposal.getProposalDate()).assertAsFact(
              proposal.getFactoids());
      proposal.getProposerState().add(e);
    }
  }
}
