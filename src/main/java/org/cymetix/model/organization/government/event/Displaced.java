/*
 * Records that the people of a settlement were forced out, leaving it with no population. The of
 * factory wraps the settlement, and by and to add the displacing party or the destination while
 * the event is unlocked. The nested Handler adds a dated factual event to the proposer state and
 * then sets population to zero on the proposer's PopulationData relationship.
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

@MetaDataAnnotations.HistoricalMeaning("The people of a settlement have been forced out.")
@MetaDataAnnotations.WhenToUse("Use to indicate the displacement of the people by some entity to some other location, " +
    "abandoning the settlement.")
@RREvent.AssociatedWithModelData("population = 0")
@RREvent.Data(handler = Displaced.Handler.class)
public class Displaced extends RREvent {

  public static Displaced of(RRObject structure) {
    Displaced e = new Displaced();
    e.setObject1(structure);
    return e;
  }

  /**
   * Throws IllegalArgumentException once the event is locked; otherwise it stores the party as
   * object2 and returns this for chaining.
   */
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If the person, people, or organization displacing is known")
  @MetaDataAnnotations.MaxUsage(count = 1)
  public Displaced by(RRObject nationGovernmentArmyOrPerson) {
    if (isLocked()) {
      throw new IllegalArgumentException();
    }
    setObject2(nationGovernmentArmyOrPerson);
    return this;
  }

  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If the destination of the displacement is known")
  @MetaDataAnnotations.MaxUsage(count = 1)
  public Displaced to(RRObject nationGovernmentArmyOrPerson) {
    if (isLocked()) {
      throw new IllegalArgumentException();
    }
    setObject2(nationGovernmentArmyOrPerson);
    return this;
  }

  public static class Handler implements ProposalHandler {

    @Override
    public void handleProposal(Proposal proposal,
        ProposalListener cascadingAccumulator) throws ProposalException {
      // Non-event proposals are rejected before any state is touched.
      if (!proposal.isEventProposal()) {
        throw new IllegalArgumentException();
      }

      RREvent e = Displaced.of(proposal.getProposer()).on(
          proposal.getProposalDate()).assertAsFact(
              proposal.getFactoids());
      proposal.getProposerState().add(e);

      // The cast requires the proposer relationship to be PopulationData. The event has already
      // been added when this runs, so a failed cast leaves the event in place without the
      // population change.
      PopulationData d = (PopulationData)proposal.getProposerRelationship();
      d.population(0L);
      d.addFactoids(proposal.getFactoids());
    }
  }
}
