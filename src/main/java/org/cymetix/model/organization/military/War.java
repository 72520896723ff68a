/*
 * Defines the single war type, a conceptual object placed through Location and drawn with a
 * location renderer at high label prominence. It reuses the battle icon and links to its battles
 * and campaign. It links combatants through an engagement carrying Declared, Began, Ended and
 * Concluded events, and can be associated with treaties.
 */
package org.cymetix.model.organization.military;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.organization.government.relationship.Treaties;
import org.cymetix.model.organization.military.event.Began;
import org.cymetix.model.organization.military.event.Concluded;
import org.cymetix.model.organization.military.event.Declared;
import org.cymetix.model.organization.military.event.Ended;
import org.cymetix.model.organization.military.relationship.Combatants;
import org.cymetix.model.organization.military.relationship.Engagements;
import org.cymetix.model.world.location.relationship.Location;
import org.cymetix.model.world.location.relationship.LocationRenderer;

/**
 * A conceptual object that represents a war.
 */
public class War extends RRObjectType {

  public static final War TYPE = new War();

  private War() {
    description("A conceptual object that represents a war.");
    icon(Source.getIcon("/org/cymetix/model/organization/military/Battle.png"));
    // Its label prominence factor is 100, twenty times the battle renderer's factor of 5.
    renderer(new LocationRenderer(0.006283185307179587, true, 1.0, true).labelProminenceFactor(100));
    pluralName("Wars");
    setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(1, 5));
    // War links through Engagements.Battles, whereas Battle links through Engagements.Wars.
    associateWithLink(Engagements.Battles.class);
    associateWithLink(Engagements.Campaign.class);
    associateWithLink(Combatants.Engagement.class).add(Declared.class).add(Began.class).add(Ended.class).add(Concluded.class);
    associateWith(Treaties.class);
    associateWith(Location.class);
    setAllowedLocationRelationshipClass(Location.class);
  }
  
}
