/*
 * Offers the single OpenStreetMap world map. data returns it directly, bypassing the scanned list:
 * the list stays empty and scan does nothing, since one map covers every bounds.
 */
package org.cymetix.manager.resource.collection;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.ImageIcon;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.type.OSM;

/**
 * The OpenStreetMap world map: one map that covers everything, so there is nothing to scan.
 */
public class OSMCollection extends GeoCollection {

	/**
	 * The tile service behind View > Add an OpenStreetMap layer.
	 */
	public static final OSM OSMTileMap = new OSM();

	@Override public String name() { return "OpenStreetMap"; }

	@Override public Citation citation() {
		return Citation.lookup("OpenStreetMap");
	}

	@Override public ImageIcon icon() {
		return new ImageIcon(Source.getIcon(
				"/org/cymetix/manager/resource/collection/osm.png")
				.getScaledInstance(24, 24, 0));
	}

	@Override public Optional<String> description() {
		return Optional.of("The current world map from OpenStreetMap.");
	}

	/**
	 * Builds a new one-element, unmodifiable list with a fresh OSM on each call. It is not the
	 * shared OSMTileMap instance.
	 */
	@Override public List<DataSource> data() {
		return List.of(new OSM());
	}

	/**
	 * Stays empty: the single map is offered by data().
	 */
	private static final ArrayList<DataSource> collection = new ArrayList<>();
	/**
	 * Static and never filled; anything that reads collection() instead of data() sees no maps.
	 */
	@Override protected ArrayList<DataSource> collection() {
		return collection;
	}

	/**
	 * The world map needs no location search.
	 */
	@Override protected void scan(CoordinateBounds bounds) {
		// The world map covers every bounds; nothing to scan.
	}

	@Override public Optional<URL> url() {
		try {
			return Optional.of(new URL("https://www.openstreetmap.org"));
		} catch (MalformedURLException ex) {
			return Optional.empty();
		}
	}
}
