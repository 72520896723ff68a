/*
 * Defines the waterfall object type as one shared instance. It is drawn by a territory renderer
 * that fills its interior with the ice terrain renderer at a zoom threshold of 1e-07, uses
 * geological duration estimation, and allows only Territory as its location relationship.
 */
package org.cymetix.model.world.planet;

import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;

public class Waterfall extends RRObjectType {
  
  public static final Waterfall TYPE = new Waterfall();
  
  private Waterfall() {
    description("A waterfall");
    icon(Source.getIcon("/org/cymetix/model/world/planet/Waterfall.png"));
    renderer(
      new TerritoryRenderer(null)
        .fillInterior(Terrain.ICE.renderer())
        .zoomThreshold(1e-07));
    setDurationEstimator(new StateTimelineDurationEstimator.GeoDateEstimator());
    pluralName("Waterfalls");
    associateWith(Territory.class);
    setAllowedLocationRelationshipClass(Territory.class);
  }
  
}
