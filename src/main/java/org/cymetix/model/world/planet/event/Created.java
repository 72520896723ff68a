/*
 * Defines a featured creation event, allowed at most once ever, for a geographic feature that
 * comes into being. The method of stores the feature as the first object. Either by, naming a
 * creator, or from, naming a source feature such as a dam, fills the second object. The Handler
 * accepts only event proposals: it sets the proposer's earliest timeline date to the proposal
 * date, revalidates fidelity and re-estimates duration. It then records a new Created event, dated
 * to the proposal and asserted from its factoids, on the proposer's state.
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

@MetaDataAnnotations.HistoricalMeaning("A geographic feature is created.")
@MetaDataAnnotations.WhenToUse("Use to indicate that this feature was created from something else, e.g. by a lake being created from a newly built dam.")
@MetaDataAnnotations.Featured
@RREvent.Data(
  handler           = Created.Handler.class,
  count             = RREvent.Count.ONE_EVER
)
public class Created extends RREvent implements RREvent.Creation {
  
  public static Created of(RRObject geographicFeature) {
    Created e = new Created();
    e.setObject1(geographicFeature);
    return e;
  }
  
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If creator's name or organization is known.")
  @MetaDataAnnotations.MaxUsage(count = 2)
  public Created by(RRObject personNationOrCity) {
    // A locked event cannot be changed. The creator goes into the second object slot.
    if(isLocked()) throw new IllegalArgumentException();
    setObject2(personNationOrCity);
    return this;
  }
  
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If the other geographic feature, such as a dam, is known.")
  @MetaDataAnnotations.MaxUsage(count = 1)
  public Created from(RRObject geographicFeature) {
    // The method from writes the same second object slot as by, so calling both on one event keeps
    // only whichever ran last.
    if(isLocked()) throw new IllegalArgumentException();
    setObject2(geographicFeature);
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
        // If any step in this try throws IllegalArgumentException, the remaining steps are skipped
        // and the exception is dropped, so the event below is still recorded.
        proposal.getProposerState().revalidateFidelity();
        
        //Don't allow exist state stretching out to "ever" anymore.
        InjectorAssistant.estimateObjectDuration(proposal.getProposer());
      } catch(IllegalArgumentException ex) { }

      // The recorded event is built fresh on the proposer, so any creator or source set through by
      // or from on the proposed event is not carried over.
      RREvent e = Created.of(geographicFeature).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
      proposal.getProposerState().add(e);
    }
  }
  
}
