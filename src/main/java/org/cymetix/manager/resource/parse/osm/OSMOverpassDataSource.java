/*
 * Registers an OpenStreetMap Overpass entry as a data source that can create factoids for a
 * coordinate area. It sets a fixed display name and, for any bounds, returns a publisher whose
 * callback produces nothing.
 */
package org.cymetix.manager.resource.parse.osm;

import java.io.IOException;

import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.type.BasicSource;

/**
 * Map vector data source backed by the OSM Overpass service.
 */
@DataSource.Icon("org/cymetix/manager/palette/feather/map_icon.svg")
@DataSource.Cite("OpenStreetMap")
public class OSMOverpassDataSource extends BasicSource implements DataSource.ThatCanCreateFactoidsInALocation {

  public OSMOverpassDataSource() {
    super(null);
    name("Map vector data (via OSM 'Overpass' service)");
  }

  /**
   * Nothing here throws, despite the declared IOException.
   */
  @Override
  public ParsePublisher.FactoidPublisher toFactoids(CoordinateBounds bounds) throws IOException {
    // Publishes no factoids for now
    return new ParsePublisher.FactoidPublisher(parser -> {

    });
  }

}
