/*
 * Lists the georectified maps from the public Map Warper site that intersect the viewed bounds.
 * scan clears the shared list and requests the geosearch pages one by one, using the page count
 * reported in each reply. create turns each item into a MapDataSource whose source is the site's
 * {z}/{x}/{y} tile template for that layer. A failed page is reported and logged, and the scan
 * moves on to the next page.
 */
package org.cymetix.manager.resource.collection;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;

/**
 * Maps georectified by users of the public Map Warper site. The geosearch and tile addresses
 * follow the same Map Warper layout that HarvardCollection scans.
 */
public class MapWarperCollection extends GeoCollection {

	private static Logger log = Logger.getLogger(
		MapWarperCollection.class.getName());

	private static final String SERVER = "https://mapwarper.net/";

	@Override public String name() { return "Map Warper"; }

	@Override public Citation citation() {
		return Citation.lookup("Map Warper");
	}

	@Override public ImageIcon icon() {
		return new ImageIcon(Source.getIcon(
				"/org/cymetix/manager/resource/collection/mapwarper.png")
				.getScaledInstance(24, 24, 0));
	}

	@Override public Optional<String> description() {
		return Optional.of("Historical maps georectified by the Map Warper community.");
	}

	/**
	 * Static, so every instance fills and clears the same list.
	 */
	private static final ArrayList<DataSource> collection = new ArrayList<>();
	@Override protected ArrayList<DataSource> collection() {
		return collection;
	}

	/**
	 * Set while pages are being fetched, so a call that arrives during a scan returns at once
	 * instead of clearing the list midway.
	 */
	private boolean isScanning = false;

	@Override protected synchronized void scan(CoordinateBounds bounds) {
		if (isScanning) return;
		isScanning = true;
		// Cleared first, so only maps for these bounds remain.
		collection.clear();
		// west,south,east,north in degrees
		String boundsAsString = Math.toDegrees(bounds.westLongitude) + ","
				+ Math.toDegrees(bounds.southLatitude) + ","
				+ Math.toDegrees(bounds.eastLongitude) + ","
				+ Math.toDegrees(bounds.northLatitude);
		// Starts at 1 so the first page is always fetched, then takes the reply's total_pages. If
		// page 1 reports 3, pages 2 and 3 follow. If page 1 fails, the count stays 1 and the loop
		// ends.
		int pagecount = 1;
		for (int page = 1; page <= pagecount; page++) {
			try {
				JsonObject json = IOUtilities.loadURLAsJSON(new URL(SERVER + "layers/geosearch?"
						+ "page=" + page + "&bbox=" + boundsAsString
						+ "&format=json&operation=intersect"));
				pagecount = json.getInt("total_pages");
				JsonArray items = json.getJsonArray("items");
				for (int i = 0; i < items.size(); i++) {
					// Items are added as they are read, so a page that fails partway keeps the
					// items read before the failure.
					collection.add(create(items.getJsonObject(i)));
				}
			} catch (IOException | RuntimeException ex) {
				reportSearchError();
				log.log(Level.SEVERE, null, ex);
			}
		}
		isScanning = false;
	}

	private MapDataSource create(JsonObject json) {
		// The bbox text is split on commas. Fields 0, 2, 3 and 1 are passed in that order, each
		// converted from degrees to radians.
		String[] bb = json.getString("bbox").split(",");
		return new MapDataSource(
				json.getInt("id"),
				SERVER + "layers/tile/" + json.getInt("id") + "/{z}/{x}/{y}.png",
				json.getString("name"),
				json.containsKey("depicts_year") && !json.isNull("depicts_year") ? json.get("depicts_year").toString().replace("\"", "") : "",
				new CoordinateBounds(
					Math.toRadians(Double.valueOf(bb[0])),
					Math.toRadians(Double.valueOf(bb[2])),
					Math.toRadians(Double.valueOf(bb[3])),
					Math.toRadians(Double.valueOf(bb[1]))));
	}

	@Override public Optional<URL> url() {
		try {
			return Optional.of(new URL(SERVER));
		} catch (MalformedURLException ex) {
			return Optional.empty();
		}
	}
}
