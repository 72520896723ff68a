/*
 * Records the end of a war or battle as a Concluded event on the proposing object. Its Handler
 * accepts only event proposals. It tries to move the proposer's timeline end to the proposal date
 * and to refresh fidelity and duration, then asserts the event with the proposal's factoids and
 * adds it to the proposer's state.
 */
package org.cymetix.model.organization.military.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.StateTimeline;
import org.cymetix.kernal.engine.tools.InjectorAssistant;

@MetaDataAnnotations.HistoricalMeaning("A war or battle is concluded by the last of the combatants.")
@MetaDataAnnotations.WhenToUse("Use to mark the end of a war or battle. Do not use to indicate a combatant drops out.")
@RREvent.Data(handler = Concluded.Handler.class, count = RREvent.Count.ONE_EVER)
public class Concluded extends RREvent implements RREvent.Termination {

  public static class Handler implements ProposalHandler {
    @Override
    public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
      if (!proposal.isEventProposal()) {
        throw new IllegalArgumentException();
      }//end if

      //all proposals within dates of origin
      RRObject government = proposal.getProposer();
      StateTimeline timeline = proposal.getProposer().timeline();
      try {
        // If the new end date is refused with IllegalArgumentException, fidelity and duration are
        // not refreshed, yet the Concluded event is still added below.
        timeline.setLatestDate(proposal.getProposalDate());//works if late enough
        proposal.getProposerState().revalidateFidelity();
        InjectorAssistant.estimateObjectDuration(proposal.getProposer());
      } catch (IllegalArgumentException ex) {
        //nothing to do
      }//end try/catch

      // The proposer becomes the first object, and the proposal's date and factoids make the event
      // a dated, asserted fact before it joins the proposer's state.
      RREvent e = Concluded.of(government).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
      proposal.getProposerState().add(e);
    }//end handleProposal
  }//end Handler

  public static Concluded of(RRObject government) {
    Concluded e = new Concluded();
    e.setObject1(government);

    return e;
  }//end of

  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If the nation, person, or treaty is known.")
  @MetaDataAnnotations.MaxUsage(count = 3)
  public Concluded by(RRObject personNationOrTreaty) {
    // A locked event rejects further changes with IllegalArgumentException; otherwise the given
    // person, nation or treaty becomes the second object.
    if (this.isLocked()) {
      throw new IllegalArgumentException();
    }//end if

    setObject2(personNationOrTreaty);

    return this;
  }//end by

}//end class Concluded
