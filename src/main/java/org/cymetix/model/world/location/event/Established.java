/*
 * Records the date a route was established, as a creation event allowed once ever. Its Handler
 * turns an event proposal into this event. It first moves the start of the proposer's timeline to
 * the proposal date, revalidates the proposer state and re-estimates the object's duration. It
 * then builds the event on that date, asserts it with the proposal's factoids and adds it to the
 * proposer state.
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

@MetaDataAnnotations.HistoricalMeaning("The establishment of a route.")
@MetaDataAnnotations.WhenToUse("Use to indicate the date a route has been established without building anything new.")
@RREvent.Data(handler = Established.Handler.class, count = RREvent.Count.ONE_EVER)
public class Established extends RREvent implements RREvent.Creation {

  public static Established of(RRObject route) {
    Established e = new Established();
    e.setObject1(route);
    return e;
  }

  // component objects
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If establisher's name or organization is known.")
  @MetaDataAnnotations.MaxUsage( count = 2 )
  public Established by(RRObject personNationOrCity) {
    if(isLocked()) throw new IllegalArgumentException();
    setObject2(personNationOrCity);
    return this;
  }

  public static class Handler implements ProposalHandler {
    @Override
    public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
      // Only event proposals are accepted; any other kind fails before the timeline is touched.
      if (!proposal.isEventProposal()) throw new IllegalArgumentException();
      RRObject route = proposal.getProposer();

      StateTimeline timeline = proposal.getProposer().timeline();
      try { // just update the earliest date, so lifetime is consistent
        // If any of these three calls throws IllegalArgumentException the rest of the block is
        // skipped, so a rejected earliest date leaves fidelity and duration unrevalidated.
        timeline.setEarliestDate(proposal.getProposalDate());
        proposal.getProposerState().revalidateFidelity();
        InjectorAssistant.estimateObjectDuration(proposal.getProposer());
      }catch (IllegalArgumentException e){
        // an invalid date is ignored; the event is still recorded
      }
      // Built after the try block, so the event is recorded even when the timeline update failed.
      RREvent e = Established.of(route).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
      proposal.getProposerState().add(e);
    }
  }


}
