/*
 * Defines the single military zone type, drawn as a territory outline with its name label and
 * owned through Owner. It reuses the generic site icon, allows subtypes, and records its territory
 * with Established, Retired and Abandoned events. Territory and Owner are also set as the allowed
 * location and owner relationships.
 */
package org.cymetix.model.organization.military;

import java.awt.BasicStroke;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.world.location.event.Established;
import org.cymetix.model.world.location.event.Retired;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.planet.event.Abandoned;

/** 
 * A zone of land given a specific military purpose or military administration. 
 */
public class MilitaryZone extends RRObjectType implements RRObjectType.TypeThatAllowsSubTypes {

  public static final MilitaryZone TYPE = new MilitaryZone();

  private MilitaryZone() {
    description("A zone of land given a specific military purpose or military administration.");
    icon(Source.getIcon("/org/cymetix/model/world/location/Site.png"));
    // The stroke is 2 wide with round caps and joins and dash array {2, 10}. The outline is
    // therefore drawn as 2-unit dashes separated by 10-unit gaps, starting at phase 0.
    renderer(new TerritoryRenderer(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, new float[]{2, 10}, 0), Renderer.alpha40).showNameLabel().showNameLabelToZoom(1.0e-9));
    setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(10, 50));
    pluralName("Military Zones");
    associateWith(Owner.class);
    associateWith(Territory.class).add(Established.class).add(Retired.class).add(Abandoned.class);
    setAllowedLocationRelationshipClass(Territory.class);
    setAllowedOwnerRelationshipClass(Owner.class);
  }

}
