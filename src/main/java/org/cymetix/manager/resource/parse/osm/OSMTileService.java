/*
 * Fetches map tiles by filling a URL template, taken from the source's text, with the tile's x, y
 * and zoom, then loading the image with the shared user agent and timeout. The constructor caps
 * zoom at 19.
 */
package org.cymetix.manager.resource.parse.osm;

import java.io.IOException;
import java.net.URL;

import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.util.BufferedImageWrapper;
import org.cymetix.manager.display.render2d.TileService;

/**
 * Tiles from the OpenStreetMap tile servers, addressed by a {z}/{x}/{y} URL template. Like
 * TileService.XYZStyle, with the OpenStreetMap zoom limit.
 */
public class OSMTileService extends TileService {

	private final Source source;
	private final String tileURL_pattern;

	public OSMTileService(Source source) {
		this.source = source;
		this.tileURL_pattern = source.toString();
		maxzoom(19);
	}

	@Override
	protected BufferedImageWrapper load(int x, int y, int z) throws IOException {
		// Zoom outside 1 to maxzoom() is refused before any request; with the cap of 19, z = 20
		// throws.
		if (z > maxzoom() || z < 1) throw new IllegalArgumentException();
		// Each placeholder becomes decimal text; for example, "{z}/{x}/{y}" with x=3, y=5 and z=4
		// becomes "4/3/5".
		URL tileURL = new URL(tileURL_pattern
				.replace("{x}", Integer.toString(x))
				.replace("{y}", Integer.toString(y))
				.replace("{z}", Integer.toString(z)));
		return IOUtilities.loadURLAsImage(tileURL, TILEUSERAGENT, TILESERVERTIMEOUT);
	}

	@Override
	public Source getSource() {
		return source;
	}
}
