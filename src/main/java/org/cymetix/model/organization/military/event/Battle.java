package org.cymetix.model.organization.military.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateVector;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Fidelity;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.tools.InjectorAssistant;
import org.cymetix.model.world.location.relationship.MovementData;

/**
 * The (first date) of a battle between two opposing forces. The details of the second battle
 * participant can be given separately or added in at another event date.
 */
@RREvent.Icon(value = "/org/cymetix/model/organization/military/Battle.png", showInMap = true)
@RREvent.Data(handler = Battle.Handler.class)
@MetaDataAnnotations.HistoricalMeaning(value = "The (first day) of a battle between two armies (or navies).")
@MetaDataAnnotations.WhenToUse(value = "Use to mark the beginning of a battle, link the armies, and set the location.")
@MetaDataAnnotations.Featured
@MetaDataAnnotations.Aggressive
public class Battle extends RREvent
    implements RREvent.HasEventLocation, RREvent.HasOtherParties {

  /**
   * Stays null until at(Coordinate) sets it, and at() returns null until then.
   */
  private Coordinate atLocation = null;
  /**
   * Created on the first non-null addParty call, and stays null while there are no other parties.
   */
  private ArrayList<RRObject> others = null;

  /**
   * Create the first association with the battle.
   *
   * @param armyOrWar the (first) army, navy, or war involved with this engagement
   * @return the engagement
   */
  public static Battle of(RRObject armyOrWar) {
    // Only the first object is set here. The opponent, location, name and date are left to the
    // chained setters.
    Battle e = new Battle();
    e.setObject1(armyOrWar);
    return e;
  }

  /**
   * Set the first object associated with this battle. This is most likely an army (or navy).
   *
   * @param army the first army (or navy)
   */
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse(value = "The name of the first army/navy, needed only if this battle is part of a named war.")
  @MetaDataAnnotations.MaxUsage(count = 1)
  public Battle by(RRObject army) {
    // Once the event is locked, every setter refuses changes with IllegalArgumentException.
    if (isLocked())
      throw new IllegalArgumentException();
    setObject1(army);
    return this;
  }

  /**
   * Set the other object that should be associated with this battle. This is most likely another army (or navy).
   *
   * @param army the opposing army (or navy? asymetric warfare?)
   */
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.Important
  @MetaDataAnnotations.WhenToUse(value = "The name of the opposing army/navy. If not included, other army will be anoymous and inferred.")
  @MetaDataAnnotations.MaxUsage(count = 1)
  public Battle against(RRObject army) {
    if (isLocked())
      throw new IllegalArgumentException();
    setObject2(army);
    return this;
  }

  /**
   * Set the location of the battle.
   *
   * @param c the location of battle
   */
  @Override
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.Important
  @MetaDataAnnotations.WhenToUse(value = "The latitude and longitude of the battle.")
  @MetaDataAnnotations.MaxUsage(count = 1)
  public Battle at(Coordinate c) {
    if (isLocked())
      throw new IllegalArgumentException();
    atLocation = c;
    return this;
  }

  @Override
  public Coordinate at() {
    return atLocation;
  }

  /**
   * Use to add another party to the battle.
   *
   * @param o the object to add
   * @param factoids all of the facts related to this information
   * @return this object
   */
  @Override
  public Battle addParty(RRObject o, Iterable<Factoid> factoids) {
    // A null party is ignored, leaving both the list and the lock state untouched.
    if (o != null) {
      if (others == null)
        others = new ArrayList<>();
      others.add(o);
      // Adding a party unlocks the event before its factoids are asserted again.
      unlock();
      assertAsFact(factoids);
    }
    return this;
  }

  @Override
  public Object clone() {
    // The copy gets its own list of other parties, so adding one to either leaves the other alone.
    Battle clone = (Battle) super.clone();
    clone.others = others == null ? null : new ArrayList<>(others);
    return clone;
  }

  @Override
  public List<RRObject> getOtherParties() {
    // Callers get an empty list when there are no parties. Otherwise they get a read-only view
    // that reflects later additions.
    if (others == null)
      return Collections.EMPTY_LIST;
    return Collections.unmodifiableList(others);
  }

  /**
   * Set the name of the battle, if it has one.
   *
   * @param eventName the name of the battle of engagement
   */
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.Important
  @MetaDataAnnotations.WhenToUse(value = "The name of the battle, if it has one.")
  @MetaDataAnnotations.MaxUsage(count = 1)
  public Battle knownAs(Name eventName) {
    if (isLocked())
      throw new IllegalArgumentException();
    setName(eventName);
    return this;
  }

  public static class Handler implements ProposalHandler {

    /**
     * Both handleProposal and handleProposal_OldStyle place the armies with these two values.
     */
    static final double lineOfBattle = Math.PI / 2;
    static final double distanceOfBattle = 0.2;

    @Override
    public void handleProposal(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
      // Only event proposals are accepted.
      if (!proposal.isEventProposal())
        throw new IllegalArgumentException();
      // A KNOWNAS phrase selects the old style, where the proposal itself supplies the opponent,
      // location and name. Otherwise AT must name an existing battle object.
      if (proposal.phraseAsName(Proposal.Preposition.KNOWNAS).isPresent())
        handleProposal_OldStyle(proposal, cascadingAccumulator);
      else {
        // all four of these are required: thisarmy, battle, thisarmy_state, & battle_state
        RRObject thisarmy = proposal.getProposer();
        State thisarmy_state = thisarmy.stateOn(proposal.getProposalDate());
        RRObject battle = proposal.phraseAsObject(Proposal.Preposition.AT).orElseThrow(()
            -> new ProposalException.CascadableProposalException(proposal, "Battle has not been created yet."));
        State battle_state = battle.stateOn(proposal.getProposalDate());
        // A battle without a real coordinate cannot place the army, so the proposal fails before
        // anything is added.
        if (battle_state.coordinate() == null || battle_state.coordinate() == Coordinate.NOWHERE)
          throw new ProposalException.CascadableProposalException(proposal, "Can not determine location of this battle.");
        try {
          RREvent e = Battle.of(thisarmy).assertAsFact(proposal.getFactoids());
          // provide the success event to the timelines
          InjectorAssistant.clearEstimatedObjectDuration(thisarmy);
          thisarmy_state.add(e);
          // The same event goes on both the army's timeline and the battle's timeline.
          battle_state.add(e);
          InjectorAssistant.estimateObjectDuration(thisarmy);
          // update the army location
          MovementData thisarmy_movement = thisarmy_state.location(MovementData.class);
          // Only a position with FULLY_INTERPOLATED fidelity is moved. Any other fidelity keeps
          // its recorded location.
          if (thisarmy_movement.fidelity() == Fidelity.FULLY_INTERPOLATED) {
            // The army is placed distanceOfBattle (0.2) from the battle coordinate along
            // lineOfBattle. The old-style path puts the opponent at -0.2 on the same line.
            Coordinate thislocation = new Coordinate(battle_state.coordinate(), distanceOfBattle, lineOfBattle);
            thisarmy_state.coordinate(thislocation);
            thisarmy_movement.location(thislocation);
            // Velocity is reset to unknown along with the new position.
            thisarmy_movement.velocity(CoordinateVector.UNKNOWN);
            thisarmy_movement.addFactoids(proposal.getFactoids());
            // update caches
            InjectorAssistant.updateWorldCaches(thisarmy, Coordinate.NOWHERE, thislocation);
          }
        } catch (DataException ex) {
          ex.printStackTrace();
        }
      }
    }

    public void handleProposal_OldStyle(Proposal proposal, ProposalListener cascadingAccumulator) throws ProposalException {
      if (!proposal.isEventProposal())
        throw new IllegalArgumentException();
      try {
        // thisarmy and location are required; the name and otherarmy are optional
        Name ename = proposal.phraseAsName(Proposal.Preposition.KNOWNAS).orElse(null);
        RRObject thisarmy = proposal.getProposer();
        RRObject otherarmy = proposal.phraseAsObject(Proposal.Preposition.AGAINST).orElse(null);
        Coordinate location = proposal.phraseAsCoordinate(Proposal.Preposition.AT).orElse(Coordinate.NOWHERE);
        if (location == null || location == Coordinate.NOWHERE) {
          // Unlike the new-style path, this throws a plain ProposalException rather than a
          // cascadable one.
          throw new ProposalException(proposal, "Can not determine location of this battle.");
        }
        // otherarmy and ename are passed through even when they are null.
        RREvent e = Battle.of(thisarmy).against(otherarmy).at(location).knownAs(ename).
            on(proposal.getProposalDate()).assertAsFact(proposal.getFactoids());

        // Each army is updated in its own try block, so a failure for one still lets the other
        // army and the world addition go ahead.
        try {
          Coordinate thislocation = new Coordinate(location, distanceOfBattle, lineOfBattle);
          InjectorAssistant.clearEstimatedObjectDuration(thisarmy);
          State thisarmy_state = thisarmy.stateOn(proposal.getProposalDate());
          thisarmy_state.add(e);
          MovementData thisarmy_movement = thisarmy_state.location(MovementData.class);
          if (thisarmy_movement.fidelity() == Fidelity.FULLY_INTERPOLATED) {
            thisarmy_state.coordinate(thislocation);
            thisarmy_movement.location(thislocation);
            thisarmy_movement.velocity(CoordinateVector.UNKNOWN);
            thisarmy_movement.addFactoids(proposal.getFactoids());
          }
          InjectorAssistant.estimateObjectDuration(thisarmy);
          // On this path the world caches are updated even when the position was not moved.
          InjectorAssistant.updateWorldCaches(thisarmy, Coordinate.NOWHERE, thislocation);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        if (otherarmy != null)
          try {
            // The negative distance puts the opponent on the opposite side of the battle
            // coordinate from the proposer, e.g. -0.2 against 0.2.
            Coordinate otherlocation = new Coordinate(location, -distanceOfBattle, lineOfBattle);
            InjectorAssistant.clearEstimatedObjectDuration(otherarmy);
            State otherarmy_state = otherarmy.stateOn(proposal.getProposalDate());
            otherarmy_state.add(e);
            MovementData otherarmy_movement = otherarmy_state.location(MovementData.class);
            if (otherarmy_movement.fidelity() == Fidelity.FULLY_INTERPOLATED) {
              otherarmy_state.coordinate(otherlocation);
              otherarmy_movement.location(otherlocation);
              otherarmy_movement.velocity(CoordinateVector.UNKNOWN);
              otherarmy_movement.addFactoids(proposal.getFactoids());
            }
            InjectorAssistant.estimateObjectDuration(otherarmy);
            InjectorAssistant.updateWorldCaches(otherarmy, Coordinate.NOWHERE, otherlocation);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        // Only named battles are added to the world. Unnamed ones exist only on the armies'
        // timelines.
        if (ename != null) {
          // named battles are added to the world
          Directory.getCurrentWorld().add(e);
        }

      } catch (DataException ex) {
        ex.printStackTrace();
      }
    }
  }

}
