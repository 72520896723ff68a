/*
 * Defines the volcano object type as one shared instance. Its private constructor registers a
 * description, icon, VolcanoRenderer and geological duration estimator, and ties the type to
 * Location and Geology relationships, with geology also carrying eruption events. Location is the
 * only allowed location relationship.
 */
package org.cymetix.model.world.planet;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.world.location.relationship.Location;
import org.cymetix.model.world.planet.event.Erupted;
import org.cymetix.model.world.planet.relationship.Geology;

public class Volcano extends RRObjectType {
  
  public static final Volcano TYPE = new Volcano();
  
  private Volcano() {
    description("A mountain that is a volcano and can erupt.");
    icon(Source.getIcon("/org/cymetix/model/world/planet/Volcano.png"));
    renderer(new VolcanoRenderer());
    setDurationEstimator(new StateTimelineDurationEstimator.GeoDateEstimator());
    associateWith(Location.class);
    associateWith(Geology.class).add(Erupted.class);
    setAllowedLocationRelationshipClass(Location.class);
  }
  
}
