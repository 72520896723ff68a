/*
 * Records the founding of a government by declaring independence, a creation event. The by and
 * from prepositions fill in the founder or the prior nation before the event is locked, and the
 * nested Handler builds the factual event from an event proposal. Unlike the termination events,
 * the handler sets the proposal date as the earliest date of the proposer's timeline. It then
 * rechecks fidelity and re-estimates duration before adding the event to the proposer state.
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

@MetaDataAnnotations.HistoricalMeaning("The founding of a government for a nation by declaring independence from another nation..")
@MetaDataAnnotations.WhenToUse("Use to indicate that a governing body has been formed. This event is like the " +
    "founded event, but with a more specific reason for the founding.")
@RREvent.Data(handler = DeclaredIndependence.Handler.class, count = RREvent.Count.ONE_EVER)
public class DeclaredIndependence extends RREvent implements RREvent.Creation {

  /**
   * Wraps the newly governed entity as object1; further details go through the prepositions.
   */
  public static DeclaredIndependence of(RRObject government) {
    DeclaredIndependence e = new DeclaredIndependence();
    e.setObject1(government);
    return e;
  }

  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If founder's name or organization is known.")
  @MetaDataAnnotations.MaxUsage(count = 2)
  public DeclaredIndependence by(RRObject personNationOrCity) {
    if (isLocked()) {
      throw new IllegalArgumentException();
    }
    setObject2(personNationOrCity);
    return this;
  }

  /**
   * Writes object2, the same slot by uses, and throws IllegalArgumentException if the event is
   * already locked.
   */
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If the prior nation or government's name is known.")
  @MetaDataAnnotations.MaxUsage(count = 1)
  public DeclaredIndependence from(RRObject nationOrGovernment) {
    if (isLocked()) {
      throw new IllegalArgumentException();
    }
    setObject2(nationOrGovernment);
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
      // An IllegalArgumentException from setting the start date or from the follow-up steps is
      // ignored, so the event is still added.
      try {
        timeline.setEarliestDate(proposal.getProposalDate());
        proposal.getProposerState().revalidateFidelity();
        InjectorAssistant.estimateObjectDuration(proposal.getProposer());
      } catch (IllegalArgumentException e) {
      }

      RREvent e = DeclaredIndependence.of(government).on(
          proposal.getProposalDate()).assertAsFact(
              proposal.getFactoids());
      proposal.getProposerState().add(e);
    }
  }
}
