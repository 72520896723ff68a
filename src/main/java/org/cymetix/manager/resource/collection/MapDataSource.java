/*
 * A map that is drawn as a georectified tile layer. The source string is either an {z}/{x}/{y}
 * tile template or a WMS address, and the two static tests tell which. Collections build these
 * with an id, a name, an optional year and the map's bounds; a year string is turned into a date
 * only when it can be read. Maps sort by date with undated ones last, and by name when dates are
 * equal or both missing. contains is true everywhere when the bounds are unknown.
 */
package org.cymetix.manager.resource.collection;

import java.util.Locale;
import java.util.Optional;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.layer.GeorectifiedTiledLayer;
import org.cymetix.manager.resource.layer.Layer;
import org.cymetix.manager.resource.type.BasicSource;

/**
 * A georectified map served as tiles, from a URL template with {z}, {x} and {y} placeholders
 * (or a WMS address). Collections list these with an id and the map's bounds; maps sort by date,
 * then by name.
 */
@DataSource.Icon("org/cymetix/manager/palette/feather/map_icon.svg")
public class MapDataSource extends BasicSource
implements DataSource.ThatCanCreateALayer, Comparable<MapDataSource> {

	/**
	 * The collection's own id for the map, 0 when it has none.
	 */
	protected final int id;

	/**
	 * Extent of the map in radians, or null when unknown.
	 */
	public final CoordinateBounds bounds;

	/**
	 * Leaves the id at 0 and the bounds null, so the map claims to contain every coordinate.
	 */
	public MapDataSource(Source source) {
		super(source);
		this.id = 0;
		this.bounds = null;
	}

	public MapDataSource(int id, String name, String url, String description, String year, CoordinateBounds bounds) {
		super(new Source(url), name);
		this.id = id;
		this.bounds = bounds;
		// A null or blank description leaves the one from BasicSource unchanged.
		if (description != null && !description.isBlank())
			description(description);
		year(year);
	}

	/**
	 * Takes a date that is already parsed, so no year string is read.
	 */
	public MapDataSource(String name, String url, CalendarDate.Fixed date) {
		super(new Source(url), name);
		this.id = 0;
		this.bounds = null;
		date(date);
	}

	/**
	 * The url comes before the name here, unlike the six-argument constructor; swapping them
	 * compiles but mixes the two values up.
	 */
	public MapDataSource(int id, String url, String name, String year, CoordinateBounds bounds) {
		super(new Source(url), name);
		this.id = id;
		this.bounds = bounds;
		year(year);
	}

	/**
	 * A blank or unreadable year leaves the map undated.
	 */
	private void year(String year) {
		if (year == null || year.isBlank())
			return;
		try {
			// The year is stripped first. A string that CalendarDate cannot parse, either by
			// returning empty or by throwing, leaves the map undated.
			CalendarDate.fromString(year.strip()).ifPresent(this::date);
		} catch (RuntimeException unreadable) {
			// undated
		}
	}

	/**
	 * @return whether the source is a tile URL template with {z}, {x} and {y} placeholders
	 */
	public static boolean isXYZTemplate(Source source) {
		if (source == null || source.toString() == null)
			return false;
		String value = source.toString();
		// All three placeholders must appear: "…/{z}/{x}/{y}.png" passes, but a template that
		// lacks {y} does not.
		return value.contains("{z}") && value.contains("{x}") && value.contains("{y}");
	}

	/**
	 * @return whether the source is a Web Map Service address
	 */
	public static boolean isWMSTemplate(Source source) {
		if (source == null || source.toString() == null)
			return false;
		// Lower-cased, so "SERVICE=WMS" and "Request=GetMap" also match. The address must still
		// use http or https.
		String value = source.toString().toLowerCase(Locale.ROOT);
		return (value.startsWith("http://") || value.startsWith("https://"))
				&& (value.contains("service=wms") || value.contains("request=getmap"));
	}

	@Override
	public Layer toLayer() {
		return new GeorectifiedTiledLayer(this);
	}

	@Override
	public boolean contains(Coordinate c) {
		// Unknown bounds count as covering every coordinate, so such maps are never filtered out
		// by location.
		return bounds == null || bounds.contains(c);
	}

	@Override
	public int compareTo(MapDataSource other) {
		// Undated maps come last; equal dates fall back to the name.
		Optional<CalendarDate> d1 = date(), d2 = other.date();
		if (d1.isPresent() && d2.isPresent()) {
			int c = d1.get().compareTo(d2.get());
			if (c != 0)
				return c;
		} else if (d1.isPresent() != d2.isPresent()) {
			// A dated map sorts before an undated one. For example, a map dated 1850 compared with
			// an undated map returns -1.
			return d1.isPresent() ? -1 : 1;
		}
		// Reached when the dates are equal or both are missing.
		return name().compareTo(other.name());
	}
}
