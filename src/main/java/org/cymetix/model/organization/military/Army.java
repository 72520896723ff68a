/*
 * Defines the single army object type, set up like the air force but with a duration estimator, a
 * surrender event on its units and a combatant engagement link. It implements the marker for types
 * that allow subtypes. Units carries Organized on one association and Surrendered, Disbanded,
 * Captured and Destroyed on a second. Disbanded here is the military event, not the vehicle one.
 */
package org.cymetix.model.organization.military;

import org.cymetix.api.data.Color;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.organization.government.relationship.Governed;
import org.cymetix.model.organization.military.event.Disbanded;
import org.cymetix.model.organization.military.event.Surrendered;
import org.cymetix.model.organization.military.relationship.Combatants;
import org.cymetix.model.organization.military.relationship.Engagements;
import org.cymetix.model.organization.military.relationship.Leader;
import org.cymetix.model.organization.military.relationship.Units;
import org.cymetix.model.organization.military.relationship.UnitsRenderer;
import org.cymetix.model.technology.vehicle.event.Captured;
import org.cymetix.model.technology.vehicle.event.Destroyed;
import org.cymetix.model.technology.vehicle.event.Organized;
import org.cymetix.model.world.location.relationship.Movement;

/**
 * A type of object that represents an army.
 */
public class Army extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {

  public static final Army TYPE = new Army();

  private Army() {
    description("A type of object that represents an army.");
    icon(Source.getIcon("/org/cymetix/model/organization/military/Army.png"));
    color(Color.black);
    pluralName("Armies");
    // The estimator is built and adjusted in one chain, and the value returned by the adjustment
    // is what gets installed.
    setDurationEstimator(new StateTimelineDurationEstimator.NameDataEstimator(30, 1).adjustAnonymousDurationBeforeYear(1700, 365));
    renderer(new UnitsRenderer());
    associateWith(Movement.class);
    associateWith(Governed.class);
    associateWith(Leader.class);
    associateWith(Units.class).add(Organized.class);
    associateWith(Units.class).add(Surrendered.class).add(Disbanded.class).add(Captured.class).add(Destroyed.class);
    // Links through Combatants.Engagement, the same link War uses, while Battle links through
    // Combatants.Combatant.
    associateWithLink(Combatants.Engagement.class);
    associateWith(Engagements.class).add(org.cymetix.model.organization.military.event.Battle.class);
    setAllowedLocationRelationshipClass(Movement.class);
  }

}
