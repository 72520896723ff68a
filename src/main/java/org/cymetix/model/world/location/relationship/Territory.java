/*
 * Declares a relationship describing a territory on a planet's surface, and it can be used
 * wherever a Location is expected. An Of link ties the territory to a nation, province, cultural
 * group, city or neighborhood. A Surface link ties it to the Planet it lies on. Aggregate
 * territory data is kept in TerritoryData and managed by the handler, editor and view named in the
 * class annotation.
 */
package org.cymetix.model.world.location.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.api.data.view.DataGraph;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.demography.ethnicity.CulturalGroup;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.government.Province;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.Neighborhood;
import org.cymetix.model.world.planet.Planet;

/**
 * TerritoryHandler serves as both handler and interpolator for the aggregate data. TerritoryEditor
 * edits that data, and DataGraph displays it.
 */
@MetaDataAnnotations.HistoricalMeaning("A geographic territory covering an area of a planet's surface.")
@MetaDataAnnotations.Featured
@Relationship.Icon("/org/cymetix/model/world/location/relationship/Location.png")
@Relationship.Individual
@Relationship.Aggregate(data = TerritoryData.class,
                        handler = TerritoryHandler.class,
                        interpolator = TerritoryHandler.class,
                        editor = TerritoryEditor.class,
                        view = DataGraph.class)
public class Territory extends Relationship implements org.cymetix.api.data.Location
{
  /**
   * The far end of an Of link must be one of the five classes listed here.
   */
  @RelationshipLink.AllowedObjects(
          {
                  Nation.class,
                  Province.class,
                  CulturalGroup.class,
                  City.class,
                  Neighborhood.class
          })
  public static class Of extends RelationshipLink {
  }
  /**
   * Associates the territory with the surface of a Planet
   */
  @RelationshipLink.AllowedObjects(Planet.class)
  public static class Surface extends RelationshipLink {
  }
  @Override
  public CoordinateBounds getBounds()
  {
    throw new UnsupportedOperationException(getClass() + " Not supported yet.");
  }

  @Override
  public Coordinate getCenter()
  {
    throw new UnsupportedOperationException(getClass() + " Not supported yet.");
  }
}
