/*
 * Defines a termination event, allowed at most once ever, that ends a geographic feature's
 * existence. The method of stores the feature as the first object. The Handler accepts only event
 * proposals: it caps the proposer's timeline at the proposal date, revalidates the proposer
 * state's fidelity and re-estimates the object's duration. It then records a new Abandoned event,
 * dated to the proposal and asserted from its factoids, on that state.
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

@MetaDataAnnotations.HistoricalMeaning("A man-made geographic feature is abandoned and ceases to exist.")
@MetaDataAnnotations.WhenToUse("Use to indicate the date by which the feature has vanished.")
@RREvent.Data(
  handler           = Abandoned.Handler.class,
  count             = RREvent.Count.ONE_EVER
)
public class Abandoned extends RREvent implements RREvent.Termination {
  
  public static Abandoned of(RRObject geographicFeature) {
    Abandoned e = new Abandoned();
    e.setObject1(geographicFeature);
    return e;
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
        // If any step in this try throws IllegalArgumentException, the remaining steps are skipped
        // and the exception is dropped, so the event below is still recorded.
        proposal.getProposerState().revalidateFidelity();
        
        //Don't allow exist state stretching out to "ever" anymore.
        InjectorAssistant.estimateObjectDuration(proposal.getProposer());
      } catch(IllegalArgumentException ex) { }

      // A fresh event is built on the proposer rather than reusing the proposal, then added to the
      // proposer's state.
      RREvent e = Abandoned.of(geographicFeature).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
      proposal.getProposerState().add(e);
    }
  }
  
}
