/*
 * Records the annexation of a nation, province or city, which ends the annexed entity. The event
 * is built with of and may be filled in by the by and into prepositions before it is locked; the
 * nested Handler creates it for real. The handler first closes the proposer's timeline at the
 * proposal date, rechecks its state's fidelity and re-estimates its duration, then adds a dated
 * factual Annexed event to the proposer state.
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

@MetaDataAnnotations.HistoricalMeaning("The annexation of a nation, province, or city into another similar entity, ending this entity.")
@MetaDataAnnotations.WhenToUse("If there was a specific annexation event, e.g. [Nation] annexed into [Roman Empire] " +
    "by [Trajan] or [Brooklyn] annexed into [New York City]. If the reason was unknow, consider using a succeeded event.")
@RREvent.Data(handler = Annexed.Handler.class, count = RREvent.Count.ONE_EVER)
public class Annexed extends RREvent implements RREvent.Termination {

  public static Annexed of(RRObject government) {
    Annexed e = new Annexed();
    e.setObject1(government);
    return e;
  }

  /**
   * Both by and into write object2, and both work only while the event is unlocked; after locking
   * they throw IllegalArgumentException.
   */
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse(
      "If name of the person or organization initiating the annexation is known, " +
          "e.g. [Nation] annexed into [Roman Empire] by [Trajan].")
  @MetaDataAnnotations.MaxUsage(count = 2)
  public Annexed by(RRObject nationOrProvince) {
    if (isLocked()) {
      throw new IllegalArgumentException();
    }
    setObject2(nationOrProvince);
    return this;
  }

  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse(
      "If the annexing entity is known, " +
          "e.g. [Nation] annexed into [Roman Empire] by [Trajan].")
  @MetaDataAnnotations.MaxUsage(count = 1)
  public Annexed into(RRObject nationOrProvince) {
    if (isLocked()) {
      throw new IllegalArgumentException();
    }
    setObject2(nationOrProvince);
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
      // An IllegalArgumentException from any of these three steps is caught and ignored, so the
      // Annexed event below is still recorded even if the date could not be applied.
      try {
        // Fixes the proposal date as the latest date on the proposer's timeline before the
        // fidelity check and duration estimate run on it.
        timeline.setLatestDate(proposal.getProposalDate());
        proposal.getProposerState().revalidateFidelity();
        InjectorAssistant.estimateObjectDuration(proposal.getProposer());
      } catch (IllegalArgumentException e) {
      }

      RREvent e = Annexed.of(government).on(
          proposal.getProposalDate()).assertAsFact(
              proposal.getFactoids());
      proposal.getProposerState().add(e);
    }
  }
}
