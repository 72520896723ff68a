/*
 * Records that a nation or province was dissolved with no successor, a termination event. Events
 * are built with of and by. The nested Handler applies an event proposal by capping the proposer's
 * timeline at the proposal date, rechecking fidelity, re-estimating duration and adding the dated
 * factual Dissolved event to the proposer state.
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

@MetaDataAnnotations.HistoricalMeaning("A nation or province is dissolved, with no successor entity.")
@MetaDataAnnotations.WhenToUse("Use to indicate that a government has been dissolved entirely, such as during a conquest.")
@RREvent.Data(handler = Dissolved.Handler.class, count = RREvent.Count.ONE_EVER)
public class Dissolved extends RREvent implements RREvent.Termination {

  public static Dissolved of(RRObject government) {
    Dissolved e = new Dissolved();
    e.setObject1(government);
    return e;
  }

  /**
   * Stores the dissolver as object2 and returns this for chaining; throws IllegalArgumentException
   * once the event is locked.
   */
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If dissolver's name or organization is known.")
  @MetaDataAnnotations.MaxUsage(count = 3)
  public Dissolved by(RRObject personNationOrCity) {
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
      // An IllegalArgumentException from any step here is ignored; later steps in the block are
      // left unrun, but the event is still recorded.
      try {
        timeline.setLatestDate(proposal.getProposalDate());
        proposal.getProposerState().revalidateFidelity();
        InjectorAssistant.estimateObjectDuration(proposal.getProposer());
      } catch (IllegalArgumentException e) {
      }

      // The proposer's state receives the event only after the timeline work above has been
      // attempted.
      RREvent e = Dissolved.of(government).on(
          proposal.getProposalDate()).assertAsFact(
              proposal.getFactoids());
      proposal.getProposerState().add(e);
    }
  }
}
