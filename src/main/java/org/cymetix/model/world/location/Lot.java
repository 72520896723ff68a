/*
 * Defines the single Lot object type for a privately owned land parcel, drawn as a faint gray
 * dashed outline in 2D and 3D. A lot is owned through Owner and placed through Territory. It
 * implements TypeThatAllowsSubTypes, which City and Neighborhood do not.
 */
package org.cymetix.model.world.location;

import java.awt.BasicStroke;
import java.awt.Color;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.manager.display.render3d.Renderer3D;
import org.cymetix.manager.display.render3d.Territory3DRenderer;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.organization.business.event.Sold;
import org.cymetix.model.world.location.event.Established;
import org.cymetix.model.world.location.event.Retired;
import org.cymetix.model.world.location.relationship.Structures;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.planet.event.Abandoned;

public class Lot extends RRObjectType
implements RRObjectType.TypeThatAllowsSubTypes {

  /*=========================================================================*
   * Static data
   *=========================================================================*/
  public static final Lot TYPE = new Lot();

  /*=========================================================================*
   * Construction
   *=========================================================================*/
  private Lot() {
    this.description(
      "A land lot with a specific, legal private owner in a town, city, or settlement.");

    this.icon(Source.getIcon(
      "/org/cymetix/model/world/location/Lot.png"));
    // The BasicStroke has width 1, round caps and joins, and dash array {6, 3}: 6 units are drawn,
    // then 3 skipped, starting at phase 0. The zoom threshold is about one tenth of the one
    // Neighborhood and Site use. Lots draw with no name label, no fill and a fixed gray.
    this.renderer(new TerritoryRenderer(
      new BasicStroke(1.0f,
        BasicStroke.CAP_ROUND,
        BasicStroke.JOIN_ROUND,
        1.0f,
        new float[]{6f, 3f},
        0f),
      Renderer.alpha15)
        .zoomThreshold(2.0943951023931954e-05)
        .showNameLabel(false)
        .fillInterior(false)
        .colorOverride(Color.GRAY));
    // The 3D outline has opacity 0 and a height of 0.01, raised to elevation 3.
    // useObjectColor(true) is set here as in Site, but not in Neighborhood.
    this.renderer3D(new Territory3DRenderer(
        org.cymetix.api.data.Color.fromHex("#777777"))
      .border(Renderer3D.BorderType.DASHED)
      .height(0.01f)
      .elevation(3f)
      .opacity(0f)
      .useObjectColor(true));
    this.setDurationEstimator(
      new StateTimelineDurationEstimator.SimpleDateEstimator(5, 50));

    this.pluralName("Lots");

    // Relationships
    this.associateWith(Structures.class);
    this.associateWith(Owner.class)
      .add(Sold.class);
    // Abandoned here is the planet.event class from the import, not location.event.Abandoned,
    // whose handler writes a Structure condition.
    this.associateWith(Territory.class)
      .add(Established.class)
      .add(Retired.class)
      .add(Abandoned.class);

    // Restrictions
    this.setAllowedLocationRelationshipClass(Territory.class);
    this.setAllowedOwnerRelationshipClass(Owner.class);
  }
}
