/*
 * Defines the single City object type. A private constructor runs once to build TYPE. It sets the
 * display text, icon, street-map renderer and duration estimator. It then lists which relationship
 * classes a city may take part in and, under each, which event classes belong to it. It ends by
 * making Territory the allowed location relationship and Governed the owner relationship. The
 * nested Neighborhoods relationship joins a City parent to Neighborhood elements through two link
 * classes, and its of and member methods build such a relationship by chaining.
 */
package org.cymetix.model.world.location;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.demography.Population;
import org.cymetix.model.demography.belief.Protested;
import org.cymetix.model.demography.belief.Rioted;
import org.cymetix.model.demography.health.Famine;
import org.cymetix.model.demography.health.HeldCelebration;
import org.cymetix.model.demography.health.HeldFair;
import org.cymetix.model.demography.health.HeldGames;
import org.cymetix.model.demography.health.HeldParade;
import org.cymetix.model.demography.health.PlagueAbates;
import org.cymetix.model.demography.health.PlagueArrived;
import org.cymetix.model.demography.labor.GeneralStrike;
import org.cymetix.model.economy.macro.Economy;
import org.cymetix.model.economy.micro.HeldMarketFair;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.government.Province;
import org.cymetix.model.organization.government.event.Abandoned;
import org.cymetix.model.organization.government.event.Displaced;
import org.cymetix.model.organization.government.event.Founded;
import org.cymetix.model.organization.government.event.Refounded;
import org.cymetix.model.organization.government.event.Resettled;
import org.cymetix.model.organization.government.relationship.Governed;
import org.cymetix.model.world.location.event.AerialBombardment;
import org.cymetix.model.world.location.event.Attacked;
import org.cymetix.model.world.location.event.Captured;
import org.cymetix.model.world.location.event.ChangedHands;
import org.cymetix.model.world.location.event.Excavated;
import org.cymetix.model.world.location.event.GreatFire;
import org.cymetix.model.world.location.event.Incorporated;
import org.cymetix.model.world.location.event.IsIn;
import org.cymetix.model.world.location.event.IsNoLongerIn;
import org.cymetix.model.world.location.event.Sacked;
import org.cymetix.model.world.location.event.SiegeLaid;
import org.cymetix.model.world.location.event.SiegeLifted;
import org.cymetix.model.world.location.relationship.Structures;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.route.relationship.StreetMapRenderer;
import org.cymetix.model.world.structure.event.Earthquake;
import org.cymetix.model.world.structure.event.Flooded;

public class City extends RRObjectType {

  /*=========================================================================*
   * Static data
   *=========================================================================*/
  public static final City TYPE = new City();

  /*=========================================================================*
   * Construction
   *=========================================================================*/
  private City() {
    // Runs once, while the class initializes TYPE. Because the constructor is private, no code
    // outside this class can make a second City type, so every city shares this configuration.
    this.description("A type of object that represents a city.");

    // The icon is looked up by this resource path, so moving or renaming City.png means changing
    // this string as well.
    this.icon(Source.getIcon(
      "/org/cymetix/model/world/location/City.png"));
    this.renderer(new StreetMapRenderer());
    // Unlike Lot and Site, which pass two numbers to SimpleDateEstimator, a city uses
    // PopulationEstimator, which is built with no arguments.
    this.setDurationEstimator(
      new StateTimelineDurationEstimator.PopulationEstimator());

    this.pluralName("Cities");

    // Relationships
    this
      .associateWith(Governed.class)
      .add(Attacked.class)
      .add(Sacked.class)
      .add(Captured.class)
      .add(ChangedHands.class)
      .add(Sacked.class)
      .add(Refounded.class)
      .add(SiegeLaid.class)
      .add(SiegeLifted.class)
      .add(AerialBombardment.class)
      .add(Incorporated.class);
    // Nation.Cities, Province.Cities and Neighborhoods are associated with no events attached,
    // unlike the chained groups around them. A city can join these relationships, but no event
    // classes are filed under them here.
    this.associateWith(Nation.Cities.class);
    this.associateWith(Province.Cities.class);
    this.associateWith(Neighborhoods.class);
    // Each add files one event class under the association that associateWith returns, here
    // Population. Adding another population event means adding one more call to this chain.
    this
      .associateWith(Population.class)
      .add(Abandoned.class)
      .add(Resettled.class)
      .add(Displaced.class)
      .add(Rioted.class)
      .add(Protested.class)
      .add(Founded.class)
      .add(Famine.class)
      .add(PlagueArrived.class)
      .add(PlagueAbates.class)
      .add(GeneralStrike.class);
    this.associateWith(Structures.class)
      .add(Flooded.class)
      .add(Excavated.class)
      .add(GreatFire.class)
      .add(Earthquake.class);
    this.associateWith(Economy.class)
      .add(HeldGames.class)
      .add(HeldFair.class)
      .add(HeldParade.class)
      .add(HeldCelebration.class)
      .add(HeldMarketFair.class);
    // Territory appears twice: here with its IsIn and IsNoLongerIn events, and below as the one
    // allowed location relationship.
    this.associateWith(Territory.class)
      .add(IsIn.class)
      .add(IsNoLongerIn.class);

    // Restrictions
    this.setAllowedLocationRelationshipClass(Territory.class);
    // A city's owner is set through Governed, the first relationship associated above, rather than
    // through Owner as Lot and Site use.
    this.setAllowedOwnerRelationshipClass(Governed.class);
  }

  /*=========================================================================*
   * Relationships
   *=========================================================================*/
  @MetaDataAnnotations.HistoricalMeaning("The neighborhoods of a city.")
  @Relationship.Icon(
    "/org/cymetix/model/world/location/Neighborhood.png")
  @Relationship.Individual(
    propagation = Relationship.PropagationBehavior.PROPAGATE_INDEFINITELY)
  public static class Neighborhoods extends Relationship {

    /*=======================================================================*
     * Sub-Types
     *=======================================================================*/
    @RelationshipLink.AllowedObjects(Neighborhood.class)
    @RelationshipLink.Element
    @RelationshipLink.DisplayAs("has neighborhood")
    @RelationshipLink.Icon(
      "/org/cymetix/model/world/location/Neighborhood.png")
    public static class Member extends RelationshipLink {}

    /**
     * The links are asymmetric. Member accepts only a Neighborhood and is the element side; Of
     * accepts only a City and is the parent side. Swapping the allowed classes would invert "has
     * neighborhood" and "is neighborhood of".
     */
    @RelationshipLink.AllowedObjects(City.class)
    @RelationshipLink.Parent
    @RelationshipLink.DisplayRelationshipAsLinkName
    @RelationshipLink.DisplayAs("is neighborhood of")
    @RelationshipLink.Icon(
      "/org/cymetix/model/world/location/City.png")
    public static class Of extends RelationshipLink {}

    /*=======================================================================*
     * Semantic data methods
     *=======================================================================*/
    public Neighborhoods of(RRObject object) {
      // Adds an Of link, which accepts only a City, and returns this so that of and member calls
      // can be chained in one expression to build both sides.
      this.link(new Of().object(object));
      return this;
    }

    public Neighborhoods member(RRObject object) {
      // Adds a Member link, which accepts only a Neighborhood, and returns this for further
      // chaining.
      this.link(new Member().object(object));
      return this;
    }
  }
}
