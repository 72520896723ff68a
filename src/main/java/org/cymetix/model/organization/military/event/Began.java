/*
 * Records the start of a war or battle as a Began event on the proposing object. Handler turns an
 * event proposal into such an event. It first tries to pull the proposer's timeline start back to
 * the proposal date and to refresh its fidelity and duration estimate. It then asserts the event
 * as fact with the proposal's factoids and adds it to the proposer's state. of and the preposition
 * methods build the event step by step until it is locked.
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

@MetaDataAnnotations.HistoricalMeaning("The initial declaration of war that begins the war or the start of a battle.")
@MetaDataAnnotations.WhenToUse("Use to mark the start of a war or battle. Do not use to join a combatant to an ongoing war.")
@RREvent.Data(handler = Began.Handler.class, count = RREvent.Count.ONE_EVER)
public class Began extends RREvent implements RREvent.Creation {

  public static class Handler implements ProposalHandler {
    @Override
    public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
      if (!proposal.isEventProposal()) {
        // Only event proposals are handled; anything else fails at once with
        // IllegalArgumentException.
        throw new IllegalArgumentException();
      }//end if

      //all proposals within dates of origin
      RRObject government = proposal.getProposer();
      StateTimeline timeline = proposal.getProposer().timeline();
      try {
        // If the date is refused with IllegalArgumentException, the fidelity check and duration
        // estimate are skipped, but the event below is still recorded.
        timeline.setEarliestDate(proposal.getProposalDate());//works if early enough
        proposal.getProposerState().revalidateFidelity();
        InjectorAssistant.estimateObjectDuration(proposal.getProposer());
      } catch (IllegalArgumentException ex) {
        //nothing to do
      }//end try/catch

      RREvent e = Began.of(government).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
      proposal.getProposerState().add(e);
    }//end handleProposal
  }//end Handler

  public static Began of(RRObject government) {
    Began e = new Began();
    e.setObject1(government);

    return e;
  }//end of

  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If the declaring person, nation, or city is known.")
  public Began by(RRObject personNationOrCity) {
    // Once locked, the event can no longer be changed, so both prepositions throw
    // IllegalArgumentException.
    if (this.isLocked()) {
      throw new IllegalArgumentException();
    }//end if

    setObject2(personNationOrCity);

    return this;
  }//end by

  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If a predecessor nation is known.")
  public Began against(RRObject personNationOrCity) {
    if (this.isLocked()) {
      throw new IllegalArgumentException();
    }//end if

    setObject2(personNationOrCity);

    return this;
  }//end against

}//end class Began
