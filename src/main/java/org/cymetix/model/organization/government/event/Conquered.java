/*
 * Records a military conquest of a nation, city or province. Its Handler adds a dated factual
 * Conquered event to the proposer's state for every proposed conquest. It closes the timeline,
 * rechecks fidelity and re-estimates duration only when the proposer is not of the City type. The
 * by preposition names the conqueror and works only while the event is unlocked.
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
import org.cymetix.model.world.location.City;

@MetaDataAnnotations.HistoricalMeaning("A military conquest that eliminates a nation, city, or province.")
@MetaDataAnnotations.WhenToUse("Use to indicate that a nation or province was conquered militarily.")
@RREvent.Data(handler = Conquered.Handler.class, count = RREvent.Count.ONE_EVER)
public class Conquered extends RREvent implements RREvent.Termination {

  public static Conquered of(RRObject government) {
    Conquered e = new Conquered();
    e.setObject1(government);
    return e;
  }

  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If the conqueror's name or organization or nation is known.")
  @MetaDataAnnotations.MaxUsage(count = 2)
  public Conquered by(RRObject personNationOrCity) {
    if (isLocked()) {
      throw new IllegalArgumentException();
    }
    setObject2(personNationOrCity);
    return this;
  }

  /**
   * Requires an event proposal; a non-event proposal raises IllegalArgumentException before
   * anything changes.
   */
  public static class Handler implements ProposalHandler {

    @Override
    public void handleProposal(Proposal proposal,
        ProposalListener cascadingAccumulator) throws ProposalException {
      if (!proposal.isEventProposal()) {
        throw new IllegalArgumentException();
      }

      RRObject government = proposal.getProposer();

      StateTimeline timeline = proposal.getProposer().timeline();
      // For a city the try block does nothing, so its timeline is left unchanged. An
      // IllegalArgumentException from the non-city steps is caught and ignored.
      try {
        // A conquered city lives on, so only other entities end here
        if (government.type() != City.TYPE) {
          timeline.setLatestDate(proposal.getProposalDate());
          proposal.getProposerState().revalidateFidelity();
          InjectorAssistant.estimateObjectDuration(proposal.getProposer());
        }
      } catch (IllegalArgumentException e) {
      }

      // The event is recorded whichever branch ran above.
      RREvent e = Conquered.of(government).on(
          proposal.getProposalDate()).assertAsFact(
              proposal.getFactoids());
      proposal.getProposerState().add(e);
    }
  }
}
