/*
 * Records the outright destruction of a nation, city or province, which terminates it. A Destroyed
 * event is created by of and may name the destroyer through by while unlocked. The nested Handler
 * caps the proposer's timeline at the proposal date, rechecks fidelity, re-estimates duration and
 * then adds the dated factual event to the proposer state.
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

@MetaDataAnnotations.HistoricalMeaning("The outright destruction of a nation, city, or province.")
@MetaDataAnnotations.WhenToUse("Use to indicate that a nation or province was destroyed.")
@RREvent.Data(handler = Destroyed.Handler.class, count = RREvent.Count.ONE_EVER)
public class Destroyed extends RREvent implements RREvent.Termination {

  public static Destroyed of(RRObject government) {
    Destroyed e = new Destroyed();
    e.setObject1(government);
    return e;
  }

  /**
   * Locked events reject changes with IllegalArgumentException; otherwise the destroyer is stored
   * as object2 and the same event is returned for chaining.
   */
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If the destroyer's name or organization or nation is known.")
  @MetaDataAnnotations.MaxUsage(count = 2)
  public Destroyed by(RRObject personNationOrCity) {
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
      // If any of these three steps throws IllegalArgumentException, the steps after it are
      // skipped and the event is still recorded.
      try {
        timeline.setLatestDate(proposal.getProposalDate());
        proposal.getProposerState().revalidateFidelity();
        InjectorAssistant.estimateObjectDuration(proposal.getProposer());
      } catch (IllegalArgumentException e) {
      }

      RREvent e = Destroyed.of(government).on(
          proposal.getProposalDate()).assertAsFact(
              proposal.getFactoids());
      proposal.getProposerState().add(e);
    }
  }
}
