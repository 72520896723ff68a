/*
 * Defines the single minefield type, configured like a military zone with the same icon, dashed
 * territory outline and estimator, but without subtypes. Its territory events are Established,
 * Destroyed and Abandoned. The Destroyed used here is the structure event, not the vehicle one the
 * other military types use.
 */
package org.cymetix.model.organization.military;

import java.awt.BasicStroke;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.world.location.event.Established;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.planet.event.Abandoned;
import org.cymetix.model.world.structure.event.Destroyed;

/** 
 * A piece of land mined to form a minefield. 
 */
public class Minefield extends RRObjectType {

  public static final Minefield TYPE = new Minefield();

  private Minefield() {
    description("A piece of land mined to form a minefield.");
    icon(Source.getIcon("/org/cymetix/model/world/location/Site.png"));
    // Uses the same stroke as the military zone, with 2-unit dashes, 10-unit gaps and round ends,
    // passed together with Renderer.alpha40.
    renderer(new TerritoryRenderer(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, new float[]{2, 10}, 0), Renderer.alpha40).showNameLabel().showNameLabelToZoom(1.0e-9));
    setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(10, 50));
    pluralName("Minefields");
    associateWith(Owner.class);
    associateWith(Territory.class).add(Established.class).add(Destroyed.class).add(Abandoned.class);
    setAllowedLocationRelationshipClass(Territory.class);
    setAllowedOwnerRelationshipClass(Owner.class);
  }

}
