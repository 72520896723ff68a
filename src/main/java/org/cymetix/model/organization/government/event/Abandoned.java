/*
 * Records that a settlement's population has fallen to nothing. The static factory builds the
 * event around one object. The nested Handler, named in the Data annotation, turns an event
 * proposal into a dated factual event on the proposer and then zeroes the population on the
 * proposer's relationship.
 */
package org.cymetix.model.organization.government.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.model.demography.PopulationData;

@MetaDataAnnotations.HistoricalMeaning("The abandonment of a city, which is abandoned long enough is just a ruin.")
@MetaDataAnnotations.WhenToUse("Use when the population is now effectively zero and the city is a ruin. This does " +
    "not preclude later settlement or re-establishment (e.g. Carthage).")
@RREvent.AssociatedWithModelData("population = 0")
@RREvent.Data(handler = Abandoned.Handler.class)
public class Abandoned extends RREvent {

  public static Abandoned of(RRObject city) {
    Abandoned e = new Abandoned();
    e.setObject1(city);
    return e;
  }

  public static class Handler implements ProposalHandler {

    @Override
    public void handleProposal(Proposal proposal,
        ProposalListener cascadingAccumulator) throws ProposalException {
      // Only event proposals are handled; anything else is rejected with IllegalArgumentException
      // before any state changes.
      if (!proposal.isEventProposal()) {
        throw new IllegalArgumentException();
      }

      RREvent e = Abandoned.of(proposal.getProposer()).on(
          proposal.getProposalDate()).assertAsFact(
              proposal.getFactoids());
      proposal.getProposerState().add(e);

      // The proposer relationship must be PopulationData or the cast throws ClassCastException.
      // The same factoids back both the event and the zero population.
      PopulationData d = (PopulationData)proposal.getProposerRelationship();
      d.population(0L);
      d.addFactoids(proposal.getFactoids());
    }
  }
}
