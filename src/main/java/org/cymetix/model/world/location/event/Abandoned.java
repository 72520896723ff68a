/*
 * Declares the Abandoned termination event for a structure or route, allowed one at a time, with a
 * factory that sets the abandoned object and a proposal handler. The handler records the event on
 * the proposer's state. It then marks that state's Structure data as abandoned, copying the
 * proposal's factoids into both places.
 */
package org.cymetix.model.world.location.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.Condition;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.model.world.structure.relationship.Structure;
import org.cymetix.model.world.structure.relationship.StructureData;

@MetaDataAnnotations.HistoricalMeaning("A structure or route is abandoned.")
@MetaDataAnnotations.WhenToUse("Use when the date by which a structure or route is completely "
  + "abandoned is known, otherwise use a condition = abandoned data "
  + "factoid.")
@RREvent.AssociatedWithModelData("condition = abandoned")
@RREvent.Data(
  handler=Abandoned.Handler.class,
  count=RREvent.Count.ONE_AT_A_TIME)
public class Abandoned extends RREvent
implements RREvent.Termination {

  /*=========================================================================*
   * Static methods
   *=========================================================================*/
  public static Abandoned of(RRObject route) {
    Abandoned e = new Abandoned();
    e.setObject1(route);
    return e;
  }

  /*=========================================================================*
   * Must-be-implemented interface methods
   *=========================================================================*/
  public static class Handler implements ProposalHandler {
    @Override
    public void handleProposal(Proposal proposal,
        ProposalListener cascadingAccumulator)
        throws ProposalException {
      // Only event proposals are handled; any other kind is rejected with IllegalArgumentException
      // before anything is changed.
      if (!proposal.isEventProposal()) {
        throw new IllegalArgumentException();
      }

      RREvent e = Abandoned.of(proposal.getProposer())
        .on(proposal.getProposalDate())
        .assertAsFact(proposal.getFactoids());

      // The event is added to the state before the structure data is touched, so if the cast below
      // fails, the event is already recorded.
      proposal.getProposerState().add(e);

      // Also update the structure data object with the new condition
      StructureData d = (StructureData)proposal.getProposerState()
        .getAggregateRelationship(Structure.class);
      // The cast requires the aggregate Structure relationship to be a StructureData. Its
      // condition and factoids are then set from the same proposal as the event, so the data and
      // the event agree.
      d.condition(Condition.ABANDONED);
      d.addFactoids(proposal.getFactoids());
    }
  }
}
