/*
 * Tile-map data source named OpenStreetMap whose source is the TILEURL template; the no-argument
 * constructor builds that default source.
 */
package org.cymetix.manager.resource.type;

import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.collection.MapDataSource;

/**
 * The OpenStreetMap tile map. Its layer is served by an OSMTileService, and its "transform" opens
 * the importer by location.
 */
@DataSource.Icon("org/cymetix/manager/palette/feather/map_icon.svg")
@DataSource.Cite("OpenStreetMap")
public class OSM extends MapDataSource implements DataSource.ThatCanCreateALayer {

	public static final String TILEURL = "https://a.tile.openstreetmap.org/{z}/{x}/{y}.png";

	public OSM(Source source) {
		super(source);
		// Set explicitly, so any source passed in still shows as OpenStreetMap.
		name("OpenStreetMap");
	}

	public OSM() {
		this(new Source(TILEURL));
	}
}
