/*
 * Records when an invention was made, and optionally by whom. Its Handler, named in the Data
 * annotation, first moves the proposer's timeline to begin at the proposal date and re-estimates
 * the object's span. It then builds an Invented event with of, by and on, asserts it from the
 * proposal's factoids, and stores it in the proposer's state and, if a BY party was given, in that
 * party's state on the same date.
 */
package org.cymetix.model.technology.knowledge.event;

import org.cymetix.api.agent.MetaDataAnnotations.Featured;
import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
import org.cymetix.api.agent.MetaDataAnnotations.Preposition;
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

@HistoricalMeaning("The date on which an idea or technology is invented.")
@WhenToUse("Use when the specific invention date is known, otherwise use an 'exists' or 'known' factoid.")
@Featured
@Data(handler = Invented.Handler.class, count = Count.ONE_EVER)
public class Invented extends RREvent implements Creation {

  public static Invented of(RRObject invention) {
    Invented e = new Invented();
    e.setObject1(invention);
    return e;
  }

  @Preposition
  @WhenToUse("If the inventor's name or organization is known.")
  public Invented by(RRObject person) {
    if (isLocked()) throw new IllegalArgumentException();
    setObject2(person);
    return this;
  }

  public static class Handler implements ProposalHandler {

    @Override
    public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
      // Only event proposals are accepted.
      if (!proposal.isEventProposal()) throw new IllegalArgumentException();
      RRObject me = proposal.getProposer();
      StateTimeline timeline = proposal.getProposer().timeline();
      try {
        timeline.setEarliestDate(proposal.getProposalDate());
        proposal.getProposerState().revalidateFidelity();
        InjectorAssistant.estimateObjectDuration(proposal.getProposer());
      } catch (IllegalArgumentException e) {
        // Reached when setting the date or re-estimating fails: with no real-data earliest state
        // or no earliest date there is nothing to fall back on, so the proposal is refused.
        if (timeline.getEarliestStateWithRealData() == null || timeline.getEarliestDate() == null) {
          throw new ProposalException(proposal, "Can not establish creation date: " + proposal.getProposalDate());
        }
        // Example: earliest date 1800 whose state holds a Written event, proposal 1850, gives
        // Multiple creation dates; a proposal of 1750 passes on to recording the event.
        if (timeline.getEarliestStateWithRealData().events().stream().anyMatch(ev -> ev.getClass() == Written.class) && timeline.getEarliestDate().before(proposal.getProposalDate())) {
          throw new ProposalException(proposal, "Multiple creation dates: " + timeline.getEarliestDate() + " & " + proposal.getProposalDate());
        }
      }
      // phraseAsObject yields an Optional; with no BY phrase other is null, so by receives null
      // and the party-side add below is skipped.
      RRObject other = proposal.phraseAsObject(Proposal.Preposition.BY).orElse(null);
      RREvent e = Invented.of(me).by(other).on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());
      proposal.getProposerState().add(e);
      if (other != null) {
        other.stateOn(proposal.getProposalDate()).add(e);
      }
    }
  }

}
