/*
 * Puts objects into one-degree latitude and longitude cells, using the coordinate of each object's
 * earliest state with real data, so callers can fetch nearby candidates without scanning every
 * object. Both constructors fill the same grid, and both lookups only read it.
 */
package org.cymetix.kernal.engine.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.stream.Stream;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.api.object.RRObject;

public class GeographicSearchGrid {
	/**
	 * Rows are latitude plus 90 and columns are longitude plus 180. A cell stays null until an
	 * object lands in it.
	 */
	ArrayList<RRObject>[][] grid = new ArrayList[181][361];

	public GeographicSearchGrid(Iterable<RRObject> objects) {
		for (RRObject o : objects) {
			try {
				if (!o.timeline().hasLocationData()) continue;

				Coordinate c = o.timeline().getEarliestStateWithRealData().coordinate();

				// The int cast truncates toward zero, so latitudes of 0.7 and -0.7 degrees both go
				// into row 90.
				int latitude = (int) Math.toDegrees(c.latitude);
				int longitude = (int) Math.toDegrees(c.longitude);

				if (grid[latitude + 90][longitude + 180] == null) {
					grid[latitude + 90][longitude + 180] = new ArrayList<RRObject>();
				}

				grid[latitude + 90][longitude + 180].add(o);
			} catch (Exception e) {
				/* objects without usable coordinates are skipped */
			}
		}
	}

	public GeographicSearchGrid(Stream<RRObject> objects) {
		// Objects without location data are dropped before the try block. The rest are placed
		// exactly as in the Iterable constructor.
		objects
				.filter(o -> o.timeline().hasLocationData())
				.forEach(o -> {
					try {
						Coordinate c = o.timeline().getEarliestStateWithRealData().coordinate();

						int latitude = (int) Math.toDegrees(c.latitude);
						int longitude = (int) Math.toDegrees(c.longitude);

						if (grid[latitude + 90][longitude + 180] == null) {
							grid[latitude + 90][longitude + 180] = new ArrayList<RRObject>();
						}

						grid[latitude + 90][longitude + 180].add(o);
					} catch (Exception e) {
						/* objects without usable coordinates are skipped */
					}
				});
	}

	public Iterable<RRObject> getObjects(Coordinate c) {
		int latitude = (int) Math.toDegrees(c.latitude);
		int longitude = (int) Math.toDegrees(c.longitude);

		// Only the one cell holding the point is returned, so objects just over a cell edge are
		// not found.
		if (grid[latitude + 90][longitude + 180] == null) {
			return Collections.EMPTY_LIST;
		} else {
			return grid[latitude + 90][longitude + 180];
		}
	}

	public Iterable<RRObject> getObjects(CoordinateBounds c) {
		if (c == null) return Collections.EMPTY_LIST;

		ArrayList<RRObject> gridboxesThatIntersect = new ArrayList<RRObject>();

		// North and east edges are rounded to the nearest degree, while south and west edges are
		// truncated. For example, a north edge of 10.6 degrees scans rows up to latitude 11.
		int lat_north = (int) (Math.toDegrees(c.northLatitude) + 0.5);
		int lat_south = (int) Math.toDegrees(c.southLatitude);

		int lon_east = (int) (Math.toDegrees(c.eastLongitude) + 0.5);
		int lon_west = (int) Math.toDegrees(c.westLongitude);

		// The loops stop at latitude 90 and longitude 180, so the scan never goes past the last
		// row or column.
		for (int lat = lat_south; lat <= lat_north && lat <= 90; lat++) {
			for (int lon = lon_west; lon <= lon_east && lon <= 180; lon++) {
				if (grid[lat + 90][lon + 180] != null) {
					gridboxesThatIntersect.addAll(grid[lat + 90][lon + 180]);
				}
			}
		}

		return gridboxesThatIntersect;
	}
}
