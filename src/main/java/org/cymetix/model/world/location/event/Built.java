/*
 * Defines Built, the creation event for a route, which can be recorded only once, with an optional
 * builder and a proposal handler. The handler moves the route's timeline start to the proposal
 * date, revalidates fidelity and re-estimates the object's duration. It then records the event on
 * the proposer's state.
 */
package org.cymetix.model.world.location.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.StateTimeline;
import org.cymetix.kernal.engine.tools.InjectorAssistant;

@MetaDataAnnotations.HistoricalMeaning("The building of a route.")
@MetaDataAnnotations.WhenToUse("Use to indicate the date a route has been established through "
  + "construction.")
@MetaDataAnnotations.Featured
@RREvent.Data(
  handler=Built.Handler.class,
  count=RREvent.Count.ONE_EVER)
public class Built extends RREvent
implements RREvent.Creation {

  /*=========================================================================*
   * Static methods
   *=========================================================================*/
  public static Built of(RRObject route) {
    Built e = new Built();
    e.setObject1(route);
    return e;
  }

  /*=========================================================================*
   * Semantic methods
   *=========================================================================*/
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If builder's name or organization is known.")
  @MetaDataAnnotations.MaxUsage(count=2)
  public Built by(RRObject personNationOrCity) {
    // A locked event rejects the builder with IllegalArgumentException. MaxUsage allows this
    // preposition to be used twice.
    if (this.isLocked()) {
      throw new IllegalArgumentException();
    }
    this.setObject2(personNationOrCity);
    return this;
  }

  /*=========================================================================*
   * Must-be-implemented interface methods
   *=========================================================================*/
  public static class Handler implements ProposalHandler {
    @Override
    public void handleProposal(Proposal proposal,
        ProposalListener cascadingAccumulator)
        throws ProposalException {
      // Only event proposals are handled; any other kind is rejected before the timeline is
      // touched.
      if (!proposal.isEventProposal()) {
        throw new IllegalArgumentException();
      }

      RRObject route = proposal.getProposer();

      // Update the timeline to extend further and record the fact that we've
      // created the route
      StateTimeline timeline = proposal.getProposer().timeline();
      // An IllegalArgumentException from any of the three steps is caught and ignored. The Built
      // event is therefore still created and added below, even when the timeline update stops
      // partway.
      try {
        timeline.setEarliestDate(proposal.getProposalDate());

        // Runs after the earliest date has moved, so it works on the extended timeline.
        proposal.getProposerState().revalidateFidelity();

        InjectorAssistant
          .estimateObjectDuration(proposal.getProposer());
      } catch (IllegalArgumentException e) {
      }

      RREvent e = Built.of(route)
        .on(proposal.getProposalDate())
        .assertAsFact(proposal.getFactoids());

      // The event is added last, once the timeline has been extended.
      proposal.getProposerState().add(e);
    }
  }
}
