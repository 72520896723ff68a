/*
 * Defines the single air force object type. It sets the display text, icon, color and unit
 * renderer, then lists the relationships an air force may hold and the events each one carries.
 * Movement is both associated and set as the allowed location relationship, so position goes
 * through movement. Engagements carry the battle event.
 */
package org.cymetix.model.organization.military;

import org.cymetix.api.data.Color;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.organization.government.relationship.Governed;
import org.cymetix.model.organization.military.relationship.Engagements;
import org.cymetix.model.organization.military.relationship.Leader;
import org.cymetix.model.organization.military.relationship.Units;
import org.cymetix.model.organization.military.relationship.UnitsRenderer;
import org.cymetix.model.technology.vehicle.event.Captured;
import org.cymetix.model.technology.vehicle.event.Destroyed;
import org.cymetix.model.technology.vehicle.event.Disbanded;
import org.cymetix.model.technology.vehicle.event.Organized;
import org.cymetix.model.world.location.relationship.Movement;

/**
 * A type of object that represents an air force.
 */
public class AirForce extends RRObjectType {

  /**
   * The constructor is private, so this is the only instance the code creates, and callers refer
   * to the type through it.
   */
  public static final AirForce TYPE = new AirForce();

  private AirForce() {
    description("A type of object that represents an air force.");
    icon(Source.getIcon("/org/cymetix/model/organization/military/AirForce.png"));
    color(Color.black);
    pluralName("Air Forces");
    renderer(new UnitsRenderer());
    associateWith(Movement.class);
    associateWith(Governed.class);
    associateWith(Leader.class);
    associateWith(Units.class).add(Organized.class);
    associateWith(Units.class).add(Disbanded.class).add(Captured.class).add(Destroyed.class);
    // The event is named in full because the simple name Battle in this package means the Battle
    // object type.
    associateWith(Engagements.class).add(org.cymetix.model.organization.military.event.Battle.class);
    setAllowedLocationRelationshipClass(Movement.class);
  }

}
