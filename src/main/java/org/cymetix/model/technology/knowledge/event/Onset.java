/*
 * Sets the starting date of an idea or document whose cause is unknown. Unlike Invented, it offers
 * no by, and its Handler only adjusts the proposer's timeline. It sets the earliest date to the
 * proposal date, revalidates fidelity and re-estimates the span, and adds no event to any state.
 */
package org.cymetix.model.technology.knowledge.event;

import org.cymetix.api.agent.MetaDataAnnotations.Featured;
import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
import org.cymetix.api.agent.MetaDataAnnotations.WhenToUse;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.event.RREvent.Count;
import org.cymetix.api.event.RREvent.Creation;
import org.cymetix.api.event.RREvent.Data;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.StateTimeline;
import org.cymetix.kernal.engine.tools.InjectorAssistant;

@HistoricalMeaning("The time at which an idea or document begins.")
@WhenToUse("Use when there isn't a specfic reason known for initiation, but the date is known.")
@Featured
@Data(handler = Onset.Handler.class, count = Count.ONE_EVER)
public class Onset extends RREvent implements Creation {

  public static Onset of(RRObject ideaOrDocument) {
    Onset e = new Onset();
    e.setObject1(ideaOrDocument);
    return e;
  }

  public static class Handler implements ProposalHandler {

    @Override
    public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
      // Only event proposals are handled.
      if (!proposal.isEventProposal()) throw new IllegalArgumentException();
      proposal.getProposer();
      StateTimeline timeline = proposal.getProposer().timeline();
      try {
        timeline.setEarliestDate(proposal.getProposalDate());
        proposal.getProposerState().revalidateFidelity();
        InjectorAssistant.estimateObjectDuration(proposal.getProposer());
      } catch (IllegalArgumentException e) {
        // If the earliest date is rejected and the timeline has no real-data earliest state or no
        // earliest date, no birth date can be set.
        if (timeline.getEarliestStateWithRealData() == null || timeline.getEarliestDate() == null) {
          throw new ProposalException(proposal, "Can not establish birth date: " + proposal.getProposalDate());
        }
        // Example: earliest date 1800 with an Onset already there, proposal 1850, throws Multiple
        // birth dates; a proposal of 1750 just returns.
        if (timeline.getEarliestStateWithRealData().events().stream().anyMatch(ev -> ev.getClass() == Onset.class) && timeline.getEarliestDate().before(proposal.getProposalDate())) {
          throw new ProposalException(proposal, "Multiple birth dates: " + timeline.getEarliestDate() + " & " + proposal.getProposalDate());
        }
      }
    }
  }

}
