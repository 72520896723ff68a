/*
 * Defines the single Neighborhood object type for a named area of a city. It is drawn as a dark
 * gray dashed outline with a name label and placed through Territory. A neighborhood is owned by a
 * City through City.Neighborhoods rather than through Owner.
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
import org.cymetix.model.world.location.event.Established;
import org.cymetix.model.world.location.event.Retired;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.location.relationship.TerritoryRenderer;
import org.cymetix.model.world.planet.event.Abandoned;

public class Neighborhood extends RRObjectType {

  /*=========================================================================*
   * Static data
   *=========================================================================*/
  public static final Neighborhood TYPE = new Neighborhood();

  /*=========================================================================*
   * Construction
   *=========================================================================*/
  private Neighborhood() {
    this.description("A neighborhood or area within a city that has a "
      + "distinct name, land use pattern, or history.");

    this.icon(Source.getIcon(
      "/org/cymetix/model/world/location/Neighborhood.png"));
    // Uses the same dashed stroke as Lot, but the zoom threshold is about ten times Lot's. Unlike
    // Lot, the name label is on, and showNameLabelToZoom(1e-9) gives the label its own zoom bound.
    this.renderer(new TerritoryRenderer(
      new BasicStroke(1.0f,
        BasicStroke.CAP_ROUND,
        BasicStroke.JOIN_ROUND,
        1.0f,
        new float[]{6f, 3f},
        0f),
      Renderer.alpha15)
        .zoomThreshold(0.00020943951023931953)
        .showNameLabel()
        .showNameLabelToZoom(1e-9)
        .fillInterior(false)
        .colorOverride(Color.DARK_GRAY));
    // Matches Lot's 3D settings except that useObjectColor is never called, so the renderer's own
    // default applies.
    this.renderer3D(new Territory3DRenderer(
        org.cymetix.api.data.Color.fromHex("#777777"))
      .border(Renderer3D.BorderType.DASHED)
      .height(0.01f)
      .elevation(3f)
      .opacity(0f));
    // CityGrowthEstimator is built with no arguments, unlike the two numbers that Lot and Site
    // pass to SimpleDateEstimator.
    this.setDurationEstimator(
      new StateTimelineDurationEstimator.CityGrowthEstimator());
    
    this.pluralName("Neighborhoods");

    // Relationships
    this.associateWith(City.Neighborhoods.class);
    // Abandoned here is the planet.event class, the same one Lot and Site import.
    this.associateWith(Territory.class)
      .add(Established.class)
      .add(Retired.class)
      .add(Abandoned.class);

    // Restrictions
    this.setAllowedLocationRelationshipClass(Territory.class);
    // Ownership goes only through City.Neighborhoods, whose Member link accepts a Neighborhood. So
    // a neighborhood's owner comes from that relationship, not from Owner.
    this.setAllowedOwnerRelationshipClass(City.Neighborhoods.class);
  }
}
