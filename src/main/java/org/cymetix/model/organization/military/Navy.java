/*
 * Defines the single navy type, set up like the army and air force except that its forces are held
 * through Vessels and drawn with the vessel renderer instead of units. Vessels carries Organized
 * on one association and Surrendered, Disbanded, Captured and Destroyed on a second. Surrendered
 * is the military event, while the other three come from the vehicle events.
 */
package org.cymetix.model.organization.military;

import org.cymetix.api.data.Color;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.organization.government.relationship.Governed;
import org.cymetix.model.organization.military.event.Surrendered;
import org.cymetix.model.organization.military.relationship.Engagements;
import org.cymetix.model.organization.military.relationship.Leader;
import org.cymetix.model.organization.military.relationship.Vessels;
import org.cymetix.model.organization.military.relationship.VesselsRenderer;
import org.cymetix.model.technology.vehicle.event.Captured;
import org.cymetix.model.technology.vehicle.event.Destroyed;
import org.cymetix.model.technology.vehicle.event.Disbanded;
import org.cymetix.model.technology.vehicle.event.Organized;
import org.cymetix.model.world.location.relationship.Movement;

/**
 * A type of object that represents a navy.
 */
public class Navy extends RRObjectType {

  public static final Navy TYPE = new Navy();

  private Navy() {
    description("A type of object that represents a navy.");
    icon(Source.getIcon("/org/cymetix/model/organization/military/Navy.png"));
    color(Color.black);
    renderer(new VesselsRenderer());
    pluralName("Navies");
    // Unlike Battle and War, the estimator here is built with one argument rather than two.
    setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(1));
    associateWith(Movement.class);
    associateWith(Governed.class);
    associateWith(Leader.class);
    associateWith(Vessels.class).add(Organized.class);
    associateWith(Vessels.class).add(Surrendered.class).add(Disbanded.class).add(Captured.class).add(Destroyed.class);
    // Named in full because Battle alone names the object type in this package.
    associateWith(Engagements.class).add(org.cymetix.model.organization.military.event.Battle.class);
    setAllowedLocationRelationshipClass(Movement.class);
  }

}
