/*
 * Defines the single Site object type for land set aside for a purpose. It is drawn with a
 * thicker, sparse dashed outline and a name label. A site is owned through Owner and placed
 * through Territory, and like Lot it implements TypeThatAllowsSubTypes.
 */
package org.cymetix.model.world.location;

import java.awt.BasicStroke;

import org.cymetix.api.data.Color;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.manager.display.render3d.Renderer3D;
import org.cymetix.manager.display.render3d.Territory3DRenderer;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.world.location.event.Established;
import org.cymetix.model.world.location.event.Retired;
import org.cymetix.model.world.location.relationship.Structures;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.planet.event.Abandoned;
import org.cymetix.model.world.structure.event.Destroyed;

public class Site extends RRObjectType
implements RRObjectType.TypeThatAllowsSubTypes {

  /*=========================================================================*
   * Static data
   *=========================================================================*/
  public static final Site TYPE = new Site();

  /*=========================================================================*
   * Construction
   *=========================================================================*/
  private Site() {
    this.description(
      "A piece of land designated for a specific purpose, such as a campus or base.");
    this.icon(Source.getIcon(
      "/org/cymetix/model/world/location/Site.png"));
    // Width 2 with dash array {2, 10} gives short 2-unit dashes separated by 10-unit gaps, a
    // sparser pattern than Lot's {6, 3}. With alpha40 and no fillInterior or colorOverride call,
    // fill and color are left to the renderer's defaults.
    this.renderer(new TerritoryRenderer(
      new BasicStroke(2.0f,
        BasicStroke.CAP_ROUND,
        BasicStroke.JOIN_ROUND,
        1.0f,
        new float[]{2f, 10f},
        0f),
      Renderer.alpha40)
        .zoomThreshold(0.00020943951023931953)
        .showNameLabel()
        .showNameLabelToZoom(1e-9));
    this.renderer3D(new Territory3DRenderer(Color.fromHex("#777777"))
      .border(Renderer3D.BorderType.DASHED)
      .height(0.01f)
      .elevation(3f)
      .opacity(0f)
      .useObjectColor(true));
    // Uses the same estimator class as Lot, but with 10 in place of Lot's 5 as the first argument.
    this.setDurationEstimator(
      new StateTimelineDurationEstimator.SimpleDateEstimator(10, 50));

    this.pluralName("Sites");

    // Relationships
    this.associateWith(Structures.class);
    // Owner is associated with no events here, while Lot files Sold under it.
    this.associateWith(Owner.class);
    // Destroyed, from the structure event package, is the one Territory event Site adds beyond the
    // Established, Retired and Abandoned set that Lot and Neighborhood use.
    this.associateWith(Territory.class)
      .add(Established.class)
      .add(Retired.class)
      .add(Destroyed.class)
      .add(Abandoned.class);

    // Restrictions
    this.setAllowedLocationRelationshipClass(Territory.class);
    this.setAllowedOwnerRelationshipClass(Owner.class);
  }
}
