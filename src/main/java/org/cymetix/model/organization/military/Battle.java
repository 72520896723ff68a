/*
 * Defines the single battle object type, drawn with a location renderer whose label is enlarged
 * and given a prominence factor. A battle links to wars, a campaign and its combatants, and the
 * combatant link carries Declared, Began, Ended and Concluded events. It is placed through
 * Location, which is also set as the allowed location relationship.
 */
package org.cymetix.model.organization.military;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.organization.military.event.Began;
import org.cymetix.model.organization.military.event.Concluded;
import org.cymetix.model.organization.military.event.Declared;
import org.cymetix.model.organization.military.event.Ended;
import org.cymetix.model.organization.military.relationship.Combatants;
import org.cymetix.model.organization.military.relationship.Engagements;
import org.cymetix.model.world.location.relationship.Location;
import org.cymetix.model.world.location.relationship.LocationRenderer;

/**
 * A military engagement between combatants.
 */
public class Battle extends RRObjectType {

  /**
   * Shares its simple name with the battle event, which is why the other military types name that
   * event in full.
   */
  public static final Battle TYPE = new Battle();

  private Battle() {
    description("A military engagement between combatants.");
    icon(Source.getIcon("/org/cymetix/model/organization/military/Battle.png"));
    renderer(new LocationRenderer(4, 6).labelAppearsBig(true).labelProminenceFactor(5));
    pluralName("Battles");
    setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(0, 0));
    // Battle links through Engagements.Wars, whereas War links through Engagements.Battles.
    associateWithLink(Engagements.Wars.class);
    associateWithLink(Engagements.Campaign.class);
    associateWithLink(Combatants.Combatant.class).add(Declared.class).add(Began.class).add(Ended.class).add(Concluded.class);
    associateWith(Location.class);
    setAllowedLocationRelationshipClass(Location.class);
  }

}
