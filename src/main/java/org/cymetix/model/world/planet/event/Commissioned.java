/*
 * Defines a featured creation event, allowed at most once ever, for a geographic feature coming
 * into existence. The method of stores the feature as the first object, and by optionally names a
 * person, nation or city as the second. The Handler accepts only event proposals: it sets the
 * proposer's earliest timeline date to the proposal date, revalidates the state's fidelity and
 * re-estimates the object's duration. It then records a new Commissioned event, dated to the
 * proposal and asserted from its factoids, on the proposer's state.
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

@MetaDataAnnotations.HistoricalMeaning("A field feature is created by being cleared.")
@MetaDataAnnotations.WhenToUse("Use to indicate the date by which someone has done the clearing.")
@MetaDataAnnotations.Featured
@RREvent.Data(
  handler           = Commissioned.Handler.class,
  count             = RREvent.Count.ONE_EVER
)
public class Commissioned extends RREvent implements RREvent.Creation {
  
  public static Commissioned of(RRObject geographicFeature) {
    Commissioned e = new Commissioned();
    e.setObject1(geographicFeature);
    return e;
  }
  
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If clearer's name or organization is known.")
  @MetaDataAnnotations.MaxUsage(count = 2)
  public Commissioned by(RRObject personNationOrCity) {
    // A locked event cannot be changed. The named party goes into the second object slot,
    // replacing any earlier value.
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
        //The feature cannot exist before this date.
        timeline.setEarliestDate(proposal.getProposalDate());
        // If any step in this try throws IllegalArgumentException, the rest is skipped and the
        // exception is dropped, so the event is still recorded.
        proposal.getProposerState().revalidateFidelity();
        
        //Don't allow exist state stretching out to "ever" anymore.
        InjectorAssistant.estimateObjectDuration(proposal.getProposer());
      } catch(IllegalArgumentException ex) { }

      // The recorded event is built fresh on the proposer and does not carry any value set through
      // by.
      RREvent e = Commissioned.of(geographicFeature).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
      proposal.getProposerState().add(e);
    }
  }
  
}
