package org.cymetix.manager.resource.collection;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;

/**
 * The base for map collections. Subclasses fill collection() in scan(), and report failures or
 * truncated results through the protected flags.
 */
public abstract class GeoCollection {
    private static Logger log = Logger.getLogger(GeoCollection.class.getName());

	private static FlatSVGIcon icon_default = new FlatSVGIcon("org/cymetix/manager/palette/feather/map_icon.svg");

	/**
	 * Failure takes precedence over an empty result. The capped note is appended to either
	 * message, so a failed and capped search shows both sentences.
	 */
	public record SearchResult(List<DataSource> data, boolean failed, boolean capped) {

		public String status() {
			String message = this.failed
					? "Search failed or incomplete. Reopen this collection to retry."
					: (this.data.isEmpty() ? "No maps found near this location."
					: "Search complete.");
			if (this.capped) {
				message += " Results may be capped; zoom in to narrow the search.";
			}
			return message;
		}
	}

	/**
	 * Per-instance state, cleared only when a rescan starts in data(bounds).
	 */
	private boolean searchFailed;
	private boolean searchCapped;

	/**
	 * Synchronized, so scans and flag updates do not interleave. The copy gives the caller an
	 * immutable snapshot. Any RuntimeException marks the search failed, so the next call rescans,
	 * while a capped flag set before the error is kept.
	 */
	public final synchronized SearchResult search(CoordinateBounds bounds) {
		try {
			return new SearchResult(List.copyOf(this.data(bounds)), this.searchFailed, this.searchCapped);
		} catch (RuntimeException ex) {
			log.log(Level.WARNING, "Could not search " + this.name(), ex);
			this.reportSearchError();
			return new SearchResult(List.of(), true, this.searchCapped);
		}
	}

	protected final void resetSearchStatus() {
		this.searchFailed = false;
		this.searchCapped = false;
	}

	/**
	 * Set from scan() so that the next data(bounds) call rescans instead of trusting partial
	 * results.
	 */
	protected final void reportSearchError() {
		this.searchFailed = true;
	}

	protected final void reportSearchCapped() {
		this.searchCapped = true;
	}

	protected final boolean searchFailed() {
		return this.searchFailed;
	}
	
	/**
	 * @return the registered name of this collection
	 */
	public abstract String name();

	/**
	 * @return the citation backing this collection
	 */
	public abstract Citation citation();

	public ImageIcon icon() {
		return icon_default;
	}
	
	/**
	 * @return the URL for this collection when requested globally (no bounds
	 * selected)
	 */
	public Optional<URL> url() {
		return Optional.empty();
	}
	
	/**
	 * @return the contextual URL for this collection when the selected 
	 * bounds are known
	 */
	public Optional<URL> url(CoordinateBounds bounds) {
		// Defaults to the global URL when no contextual one exists.
		return this.url();
	}
	
	public Optional<String> description() {
		return Optional.empty();
	}
	
	/**
	 * @return the raw contents of this collection, without any cache
	 * or union filtering
	 */
	public List<DataSource> data() {
		return Collections.EMPTY_LIST;
	}

	public List<DataSource> alternatives(DataSource source) {
		return List.of();
	}

	/**
	 * @return the actual contents of this collection for the relevant 
	 * bounds
	 */
	public List<DataSource> data(CoordinateBounds bounds) {
		// Any (incomplete) attempt at searching this data should be rerun when
		// user reopens it (not the first search).
		// But when panning/zooming the history view, don't search for anything.
		// So reset the search status *and* do the search for the very 1st view.
		if (this.searchFailed || this.needsScan(bounds)) {
			this.resetSearchStatus();
			this.scan(bounds);
		}

		// Keeps maps with bounds that intersect the view and are under ten times its width. A
		// 2-degree-wide view admits maps narrower than 20 degrees. Sorting relies on the elements'
		// natural ordering.
		return this.collection().stream()
				.filter(e -> e instanceof MapDataSource
						&& ((MapDataSource) e).bounds != null
						&& ((MapDataSource) e).bounds.getWidth() < (bounds.getWidth() * 10)
						&& ((MapDataSource) e).bounds.intersects(bounds))
				.sorted()
				.toList();
	}

	/**
	 * By default a scan runs only while the collection is empty, so once filled it is not
	 * rescanned for new bounds unless overridden.
	 */
	protected boolean needsScan(CoordinateBounds bounds) {
		return this.collection().isEmpty();
	}
	
	/**
	 * Scan for available data within the bounds
	 * @param bounds 
	 */
	protected abstract void scan(CoordinateBounds bounds);
	
	protected abstract List<DataSource> collection();
	
	/**
	 * Groups maps under a title and date. It has no source, its name and date are read-only, and
	 * other setters are ignored.
	 */
	public static class GeoSubCollection implements DataSource {

		public final String title;
		public final String date;
		public final List<DataSource> maps;
		
		public GeoSubCollection(String title, String date, List<DataSource> maps) {
			this.title = title;
			this.date = date;
			this.maps = maps;
		}
		
		@Override
		public String name() {
			return this.title;
		}

		@Override
		public Optional<CalendarDate> date() {
			// The date string is parsed on every call.
			return CalendarDate.fromString(this.date);
		}

		@Override
		public Source source() {
			throw new UnsupportedOperationException(this.getClass() + " Not supported yet1.");
		}

		@Override
		public JsonObjectBuilder toSummaryJSON() {
			return Json.createObjectBuilder();
		}

		@Override
		public void name(String name) {
			throw new UnsupportedOperationException(this.getClass() + " Not supported yet2.");
		}

		@Override
		public void date(CalendarDate date) {
			throw new UnsupportedOperationException(this.getClass() + " Not supported yet3.");
		}

		@Override
		public Optional<String> description() {
			return Optional.empty();
		}

		@Override
		public void description(String description) {
		}

		@Override
		public JsonObject metadata() {
			return null;
		}

		@Override
		public void metadata(JsonObject metadata) {
		}

		@Override
		public boolean isPinned() {
			return false;
		}
		
		@Override
		public void pinned(boolean isPinned) {
		}
	}
}
