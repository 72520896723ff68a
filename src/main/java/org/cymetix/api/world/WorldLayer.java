/*
 * Names the map layers that world objects belong on. forType chooses a layer from an object type
 * and whether the object has a location, and objects streams the current world's objects on a
 * layer for a given date.
 */
package org.cymetix.api.world;

import java.util.stream.Stream;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.Directory;
import org.cymetix.model.demography.Person;
import org.cymetix.model.demography.ethnicity.CulturalGroup;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.government.Province;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.Neighborhood;
import org.cymetix.model.world.location.relationship.Movement;
import org.cymetix.model.world.planet.Plaza;
import org.cymetix.model.world.planet.TerrainAdjustment;
import org.cymetix.model.world.route.RailLine;
import org.cymetix.model.world.route.RailTracks;
import org.cymetix.model.world.route.Road;
import org.cymetix.model.world.route.UrbanArea;
import org.cymetix.model.world.structure.Building;
import org.cymetix.model.world.structure.Wall;

public enum WorldLayer
{
   TERRAINADJUSTMENT,
   
   URBAN,
   GEOGRAPHIC, //hills, mountains, coast, etc.
   POLITICAL,
   CITY,
   LOWZOOM,
   ROAD,
   RAIL,
   MIDSCALE,
   STRUCTURE,
   HIGHZOOM, //e.g. people with a location
   /**
    * Holds Person objects without a location, and any other type that matches no earlier check and
    * has no location.
    */
   NOLOCATION;
   
   /**
    * Return the map layer for objects of the given type.
    * 
    * @param type the object type
    * @param hasLocation whether the object has a location
    * @return the layer the object belongs on
    */
   public static WorldLayer forType(RRObjectType type, boolean hasLocation)
   {
      // The checks run in sequence and the first match wins, so their order settles overlaps. A
      // terrain adjustment or urban area that is also a geographic feature still gets its own
      // layer, and a geographic feature is never tested as a Person.
      if (type == TerrainAdjustment.TYPE)
      {
         return TERRAINADJUSTMENT;
      }
      
      if (type == UrbanArea.TYPE)
      {
         return WorldLayer.URBAN;
      }
      
      if (type.isGeographicFeature())
      {
         return WorldLayer.GEOGRAPHIC;
      }
      
      // Person is compared with equals while the other types are compared by identity. A located
      // Person always goes to HIGHZOOM, whatever the later tests would say.
      if (type.equals(Person.TYPE))
      {
         if (!hasLocation)
         {
            return WorldLayer.NOLOCATION;
         }
         
         else return WorldLayer.HIGHZOOM;
      }
      
      if (type == Nation.TYPE || type == Province.TYPE || type == CulturalGroup.TYPE)
      {
         return WorldLayer.POLITICAL;
      }
      
      if (type == City.TYPE)
      {
         return WorldLayer.CITY;
      }
      
      if (type == Road.TYPE)
      {
         return WorldLayer.ROAD;
      }
      
      if (type == RailLine.TYPE || type == RailTracks.TYPE)
      {
         return WorldLayer.RAIL;
      }
      
      // Besides the three named types, any type whose allowed location relationship class is
      // exactly Movement lands here, unless an earlier check has already matched.
      if (type == Neighborhood.TYPE || type == Wall.TYPE 
            || type == Plaza.TYPE || type.getAllowedLocationRelationshipClass() == Movement.class)
      {
         return WorldLayer.MIDSCALE;
      }
      
      if (type == Building.TYPE)
      {
         return WorldLayer.STRUCTURE;
      }
      
      // Fallback for unmatched types: a located type not listed above gets LOWZOOM, and an
      // unlocated one gets NOLOCATION.
      if (hasLocation)
      {
         return WorldLayer.LOWZOOM;
      }
      
      else return WorldLayer.NOLOCATION;
      
   }
   
   public Stream<RRObject> objects(CalendarDate date)
   {
      // Looks up the world through Directory at call time, so the result follows whichever world
      // is current when the stream is requested.
      return Directory.getCurrentWorld().objects(this, date);
   }
}
