/*
 * Names Old Maps Online and links to it without listing any maps. The collection list stays empty
 * and scan does nothing. url gives the site's home page, while url(bounds) puts the viewed extent,
 * converted to degrees, into the address so the site's own search opens on that area.
 */
package org.cymetix.manager.resource.collection;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Optional;

import javax.swing.ImageIcon;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;

/**
 * Old Maps Online has no listing service here: the collection only names the site and links to
 * its map search for the viewed bounds.
 */
public class OldMapsOnlineCollection extends GeoCollection {

	@Override public String name() { return "Old Maps Online"; }

	@Override public Citation citation() {
		return Citation.lookup("Old Maps Online");
	}

	@Override public ImageIcon icon() {
		return new ImageIcon(Source.getIcon(
				"/org/cymetix/manager/resource/collection/omo.png")
				.getScaledInstance(24, 24, 0));
	}

	@Override public Optional<String> description() {
		return Optional.of("A search engine for historical maps held by libraries worldwide.");
	}

	/**
	 * Static and shared by every instance; never filled.
	 */
	private static final ArrayList<DataSource> collection = new ArrayList<>();
	@Override protected ArrayList<DataSource> collection() {
		return collection;
	}

	@Override protected void scan(CoordinateBounds bounds) {
		// Nothing is listed; url(bounds) links to the site's own search.
	}

	@Override public Optional<URL> url() {
		try {
			return Optional.of(new URL("https://www.oldmapsonline.org"));
		} catch (MalformedURLException ex) {
			return Optional.empty();
		}
	}

	/**
	 * Radians are converted to degrees and written in west, south, east, north order after
	 * "#bbox=". For example, a west edge of π/4 radians is written as about 45.
	 */
	@Override public Optional<URL> url(CoordinateBounds bounds) {
		try {
			return Optional.of(new URL("https://www.oldmapsonline.org/#bbox="
					+ Math.toDegrees(bounds.westLongitude) + "," + Math.toDegrees(bounds.southLatitude) + ","
					+ Math.toDegrees(bounds.eastLongitude) + "," + Math.toDegrees(bounds.northLatitude)));
		} catch (MalformedURLException ex) {
			return Optional.empty();
		}
	}
}
