/*
 * Declares a relationship that ties an object to roads, buildings and cities through two link
 * kinds. Each link kind is limited by its annotation to the object classes allowed on its far end.
 * The builder methods each add one link and return the same instance, so several links can be
 * chained in a single expression.
 */
package org.cymetix.model.world.location.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.route.Road;
import org.cymetix.model.world.route.relationship.StreetMapData;
import org.cymetix.model.world.route.relationship.StreetMapHandler;
import org.cymetix.model.world.structure.Building;

/**
 * Individual records of this relationship propagate indefinitely. Aggregate data is stored as
 * StreetMapData, and StreetMapHandler serves as both the handler and the interpolator.
 */
@MetaDataAnnotations.HistoricalMeaning("A geographic relationship to roads, buildings and other structures.")
@Relationship.Icon("/org/cymetix/model/world/structure/Building.png")
@Relationship.Individual(propagation = Relationship.PropagationBehavior.PROPAGATE_INDEFINITELY)
@Relationship.Aggregate(data = StreetMapData.class,
                        handler = StreetMapHandler.class,
                        interpolator = StreetMapHandler.class)
public class Structures extends Relationship
{

  /**
   * An
   * <em>address</em> linking a person or object to a road or building
   */
  @RelationshipLink.AllowedObjects(
          {
                  Road.class,
                  Building.class
          })
  public static class Address extends RelationshipLink {
  }

  /**
   * Associates a geographic structure or map with a city
   */
  @RelationshipLink.AllowedObjects(City.class)
  public static class Of extends RelationshipLink {
  }

  /**
   * Wraps the object in a new Of link, adds it to this relationship and returns this, so calls
   * chain, as in new Structures().of(city).address(road).
   */
  public Structures of(RRObject object) {
    link(new Of().object(object));
    return this;
  }
  public Structures address(RRObject object) {
    link(new Address().object(object));
    return this;
  }
}
