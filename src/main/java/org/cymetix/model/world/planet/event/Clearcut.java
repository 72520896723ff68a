/*
 * Defines a termination event, allowed at most once ever, for vegetation that is cut down. The
 * method of stores the feature as the first object, and by optionally names the cutter as the
 * second. The Handler accepts only event proposals: it caps the proposer's timeline at the
 * proposal date, revalidates fidelity and re-estimates duration. It then records a new Clearcut
 * event, dated to the proposal and asserted from its factoids, on the proposer's state.
 */
package org.cymetix.model.world.planet.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.StateTimeline;
import org.cymetix.kernal.engine.tools.InjectorAssistant;

@MetaDataAnnotations.HistoricalMeaning("A vegitation feature is clearcut and ceases to exist.")
@MetaDataAnnotations.WhenToUse("Use to indicate the date by which someone has cut all the vegitation.")
@RREvent.Data(
  handler           = Clearcut.Handler.class,
  count             = RREvent.Count.ONE_EVER
)
public class Clearcut extends RREvent implements RREvent.Termination {
  
  public static Clearcut of(RRObject geographicFeature) {
    Clearcut e = new Clearcut();
    e.setObject1(geographicFeature);
    return e;
  }
  
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If cutter's name or organization is known.")
  @MetaDataAnnotations.MaxUsage(count = 3)
  public Clearcut by(RRObject personNationOrCity) {
    // A locked event cannot be changed. The cutter goes into the second object slot, so a repeated
    // call replaces the earlier value.
    if(isLocked()) throw new IllegalArgumentException();
    setObject2(personNationOrCity);
    return this;
  }
  
  public static class Handler implements ProposalHandler {
    @Override public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
      // Non-event proposals throw before anything is changed.
      if(!proposal.isEventProposal()) throw new IllegalArgumentException();
      RRObject geographicFeature = proposal.getProposer();
      StateTimeline timeline = proposal.getProposer().timeline();

      //constraints downstream of this event
      try {
        //The feature cannot exist after this date.
        timeline.setLatestDate(proposal.getProposalDate());
        // If any step in this try throws IllegalArgumentException, the rest is skipped and the
        // exception is dropped, so the event is still recorded below.
        proposal.getProposerState().revalidateFidelity();
        
        //Don't allow exist state stretching out to "ever" anymore.
        InjectorAssistant.estimateObjectDuration(proposal.getProposer());
      } catch(IllegalArgumentException ex) { }

      // The recorded event is built fresh on the proposer and does not carry any cutter set
      // through by.
      RREvent e = Clearcut.of(geographicFeature).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
      proposal.getProposerState().add(e);
    }
  }
  
}
