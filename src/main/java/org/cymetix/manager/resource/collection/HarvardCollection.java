/*
 * Builds a list of historic map layers by querying a map-warper geosearch service for a bounding
 * box. scan turns the bounds from radians into a degree string and fetches every result page as
 * JSON. Each item becomes a MapDataSource with a tile URL template. The list is static, so all
 * instances share it through collection().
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
 * Collection of mainly historic maps contributed to the Harvard Geospatial 
 * Library (HGL).
 */
public class HarvardCollection extends GeoCollection {

	private static Logger log = Logger.getLogger(
		HarvardCollection.class.getName());
	
	@Override public String name() { return "Harvard Geospatial Library"; }

	@Override public Citation citation() {
		return Citation.lookup("Harvard Geospatial Library");
	}

	@Override public ImageIcon icon() {
		return new ImageIcon(Source.getIcon(
				"/org/cymetix/manager/resource/collection/hgl.png")
				.getScaledInstance(24, 24, 0));
	}

	@Override public Optional<String> description() {
		return Optional.of("The Harvard Geospatial Library has an extensive "
				+ "collection of historical maps.");
	}
	
	/**
	 * Shared by every instance; each scan clears it before refilling, so it holds only the latest
	 * scan's maps.
	 */
	private static final ArrayList<DataSource> collection = new ArrayList<>();
	@Override protected ArrayList<DataSource> collection() {
		return collection;
	}
	
	private boolean isScanning = false;
	
	@Override protected synchronized void scan(CoordinateBounds bounds) {
		// A call that finds a scan in progress returns at once and leaves the list as it is.
		if (isScanning) return;
		isScanning = true;
		log.info("Updating map list from HGL.");
		collection.clear();
		int pagecount = 1;
		// The query box is west,south,east,north in degrees, so radians -1.3, 0.7, -1.2, 0.8
		// become about -74.5,40.1,-68.8,45.8.
		String boundsAsString = new StringBuilder()
				.append(Math.toDegrees(bounds.westLongitude))
				.append(",")
				.append(Math.toDegrees(bounds.southLatitude))
				.append(",")
				.append(Math.toDegrees(bounds.eastLongitude))
				.append(",")
				.append(Math.toDegrees(bounds.northLatitude)).toString();
		// pagecount starts at 1 and is reset from each response's total_pages, so the loop runs to
		// the last reported page; a failed page is reported and logged, and the loop continues
		// with the last known count.
		for (int page = 1; page <= pagecount; page++) {
			try {
				String url = "http://maps.nypl.org/warper/layers/geosearch?"
					+ "page=" + page + "&"
					+ "bbox=" + boundsAsString + "&"
					+ "format=json&operation=intersect&from=1400&to=2020";
				JsonObject json = IOUtilities.loadURLAsJSON(new URL(url));
				pagecount = json.getInt("total_pages");
				JsonArray items = json.getJsonArray("items");
				for (int i = 0; i < items.size(); i++) {
					collection.add(create(items.getJsonObject(i)));
				}
			} catch (IOException | RuntimeException ex) {
				reportSearchError();
				log.log(Level.SEVERE, null, ex);
			}
		}
		log.info("Updated map list from HGL: " + collection.size() + " maps "
			+ "from " + pagecount + " pages within bbox " + boundsAsString);
		isScanning = false;
	}
	
	private MapDataSource create(JsonObject json) {
		// The item's bbox holds four comma-separated degree values, which are converted to radians
		// and passed in the order of indexes 0, 2, 3, 1.
		String[] bb = json.getString("bbox").split(",");
		return new MapDataSource(
				json.getInt("id"),
				"http://maps.nypl.org/warper/layers/tile/" 
					+ json.getInt("id") + "/{z}/{x}/{y}.png", 
				json.getString("name"),
				json.getString("depicts_year"),
				new CoordinateBounds(
					Math.toRadians(Double.valueOf(bb[0])),
					Math.toRadians(Double.valueOf(bb[2])),
					Math.toRadians(Double.valueOf(bb[3])),
					Math.toRadians(Double.valueOf(bb[1]))));
	}

	@Override public Optional<URL> url() {
		try {
			return Optional.of(new URL("http://maps.nypl.org/warper/"));
		} catch (MalformedURLException ex) {
			return Optional.empty();
		}
	}

	@Override public Optional<URL> url(CoordinateBounds bounds) {
		// TODO: Add boundaries.
		return url();
	}
	
}
