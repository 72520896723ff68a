/*
 * Records one organization entering or creating an alliance. The nested Handler reads the proposer
 * and the optional WITH phrase and builds a dated factual EnterAlliance event. It also creates an
 * Alliances relationship that links the proposer as an Ally, with the event as its initiating
 * event. When no partner is named the event is only added to the proposer's state; when one is
 * named the relationship is established at the proposal date through RelationshipAssistant.
 */
package org.cymetix.model.organization.government.event;

import org.openide.util.Exceptions;
import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.engine.tools.RelationshipAssistant;
import org.cymetix.model.organization.government.relationship.Alliances;

@MetaDataAnnotations.HistoricalMeaning("The entry into an alliance or creation of an alliance.")
@MetaDataAnnotations.WhenToUse("Use to create or join an organization into an alliance when the date of such an " +
    "action is known.")
@RREvent.Data(handler = EnterAlliance.Handler.class)
public class EnterAlliance extends RREvent {

  public static EnterAlliance of(RRObject person) {
    EnterAlliance e = new EnterAlliance();
    e.setObject1(person);
    return e;
  }

  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("The other organization.")
  @MetaDataAnnotations.MaxUsage(count = 1)
  public EnterAlliance with(RRObject nation) {
    if (isLocked()) {
      throw new IllegalArgumentException();
    }
    setObject2(nation);
    return this;
  }

  /**
   * Sets the event's own name; like the other prepositions it throws IllegalArgumentException
   * after locking.
   */
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If the specific act of joining has a historicalloy notable name.")
  public EnterAlliance knownAs(Name eventName) {
    if (isLocked()) {
      throw new IllegalArgumentException();
    }
    setName(eventName);
    return this;
  }

  public static class Handler implements ProposalHandler {

    @Override
    public void handleProposal(Proposal proposal,
        ProposalListener cascadingAccumulator) throws ProposalException {
      if (!proposal.isEventProposal()) {
        throw new IllegalArgumentException();
      }
      try {
        RRObject me = proposal.getProposer();
        // A missing WITH phrase yields null, which with stores as object2 and which later selects
        // the state-only branch.
        RRObject other = proposal.phraseAsObject(Proposal.Preposition.WITH).orElse(null);

        RREvent e = EnterAlliance.of(me).with(other).on(
            proposal.getProposalDate()).assertAsFact(
                proposal.getFactoids());

        // The relationship is built in both branches but is passed on only when a partner exists.
        Relationship r = new Alliances().link(me, Alliances.Ally.class).linkInitiatingEvent(e).
            factoids(proposal.getFactoids());

        if (other == null) {
          proposal.getProposerState().add(e);
        } else {
          RelationshipAssistant.establishRelationship(r, proposal.getProposalDate(), null);
        }

      } catch (DataException ex) {
      } catch (InstantiationException ex) {
        // DataException is ignored. Instantiation and access failures are printed through the
        // NetBeans Exceptions utility, and the proposal otherwise completes silently.
        Exceptions.printStackTrace(ex);
      } catch (IllegalAccessException ex) {
        Exceptions.printStackTrace(ex);
      }
    }
  }
}
