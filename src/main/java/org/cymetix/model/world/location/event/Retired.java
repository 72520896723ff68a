/*
 * Records the peaceful retirement of a route, as a termination event allowed once ever. Its
 * Handler turns an event proposal into this event. It first moves the end of the proposer's
 * timeline to the proposal date, revalidates the proposer state and re-estimates the object's
 * duration. It then builds the event on that date, asserts it with the proposal's factoids and
 * adds it to the proposer state.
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

@MetaDataAnnotations.HistoricalMeaning("A route is retired, intentionally and peacefully, because it is no longer needed.")
@MetaDataAnnotations.WhenToUse("Use to indicate that a route has been retired, dismantled, and not longer exists.")
@RREvent.Data(handler = Retired.Handler.class, count = RREvent.Count.ONE_EVER)
public class Retired extends RREvent implements RREvent.Termination {

  public static Retired of(RRObject route) {
    Retired e = new Retired();
    e.setObject1(route);
    return e;
  }

  // component objects
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If dissolver's name or organization is known.")
  @MetaDataAnnotations.MaxUsage( count = 3 )
  public Retired by(RRObject personNationOrCity) {
    if(isLocked()) throw new IllegalArgumentException();
    setObject2(personNationOrCity);
    return this;
  }

  public static class Handler implements ProposalHandler {
    @Override
    public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
      // Any proposal that is not an event proposal is rejected before changes are made.
      if (!proposal.isEventProposal()) throw new IllegalArgumentException();
      RRObject route = proposal.getProposer();

      StateTimeline timeline = proposal.getProposer().timeline();
      try { // just update the latest date, so lifetime is consistent
        // An IllegalArgumentException here skips revalidation and duration estimation, and one
        // from revalidation skips the estimate.
        timeline.setLatestDate(proposal.getProposalDate());
        proposal.getProposerState().revalidateFidelity();
        InjectorAssistant.estimateObjectDuration(proposal.getProposer());
      }catch (IllegalArgumentException e){
        // an invalid date is ignored; the event is still recorded
      }
      // Created outside the try block, so a rejected latest date still leaves the event recorded
      // on the proposal date.
      RREvent e = Retired.of(route).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
      proposal.getProposerState().add(e);
    }
  }
}
