/*
 * Collects search results for a text from named objects, events and highlights of the baseline
 * world, and merges them into one sorted stream. Separate entry points run a geocoder lookup
 * asynchronously and list objects near a display position. Object and event matching is lazy, so
 * it runs only when the caller consumes the returned stream. Highlights, however, are fetched from
 * WebSite as soon as the search is made.
 */
package org.cymetix.kernal.engine;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.world.Highlight;
import org.cymetix.api.world.SearchResult;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.display.DisplayPosition;

public class Search
{
	public static Stream<? extends SearchResult> using(String searchtext)
	{
		final Stream<? extends SearchResult> objects = Search.fromObjects(searchtext);
		final Stream<? extends SearchResult> events = Search.fromEvents(searchtext);
		final Stream<? extends SearchResult> highlights = Search.fromHighlights(searchtext);
		
		// Highlights are placed ahead of objects and events before sorting, because sorted() on an
		// ordered stream is stable and keeps that order among results that compare as equal.
		Stream<? extends SearchResult> partialResults = Stream.concat(objects, events);
		Stream<? extends SearchResult> integratedResults = Stream.concat(highlights, partialResults);
		
		// sorted() uses SearchResult's natural ordering; if a result is not Comparable, it fails
		// when the stream is consumed.
		return integratedResults.sorted();
	}
	
	private static Stream<SearchResult.RRObjectResult> fromObjects(String searchtext)
	{
		// Anonymous objects are skipped, and a name matches the text within a tolerance of 1. The
		// two flags record whether the name equals the text and whether its spelling starts with
		// it.
		return RRObject.all()
				.filter( o -> !o.name().isAnonymous() )
				.filter( o -> o.name().equalsWithinTolerance(searchtext, true, 1) )
				.map( o -> new SearchResult.RRObjectResult(o,
						o.name().equals(searchtext),
						o.name().toString().startsWith(searchtext)) );
	}
	
	private static Stream<SearchResult.RREventResult> fromEvents(String searchtext)
	{
		// The text is lower-cased once so matching is a case-insensitive substring test on each
		// event's reference spelling; "war" matches "World War".
		String ev_potentialname = searchtext.toLowerCase();
		return RREvent.all()
				.filter(ev -> ev.getName().getReferenceSpelling().toLowerCase().contains(ev_potentialname))
				.map(ev -> new SearchResult.RREventResult(ev));
	}
	
	private static Stream<SearchResult.HighlightResult> fromHighlights(String searchtext)
	{
		// The adjusted text drives every test below. "#highlights", "highlights", "highlight" or
		// "hilights" selects every highlight. Otherwise a highlight needs a matching tag or the
		// text inside its title or description. Matches are ordered oldest date first.
		String searchtext_adjusted = searchtext.toLowerCase().trim();
		
		List<Highlight> highlights = WebSite.getHighlights(Directory.getBaselineWorld(), null);
		
		return highlights.stream()
				.filter(h  -> "#highlights".equals(searchtext_adjusted) || "highlights".equals(searchtext_adjusted)
						|| "highlight".equals(searchtext_adjusted) || "hilights".equals(searchtext_adjusted)
						|| h.hasTag(searchtext_adjusted) || ((h.title != null) && (h.title.toLowerCase().contains(searchtext_adjusted)))
						|| ((h.description != null) && (h.description.toLowerCase().contains(searchtext_adjusted))))
				.sorted((h1, h2) -> (h1.date.before(h2.date)) ? -1 : ((h2.date.before(h1.date)) ? 1 : 0))
				.map( h -> new SearchResult.HighlightResult(h, (h.title == null)? false : h.title.toLowerCase().contains(searchtext_adjusted)) );
	}
	
	@SuppressWarnings("unused")
	private static Stream<SearchResult.RRObjectResult> fromType(String searchtext)
	{
		if (!searchtext.toLowerCase().startsWith("type:")
				&& !searchtext.toLowerCase().startsWith("type=")
				&& !searchtext.toLowerCase().startsWith("type = ") ) return Stream.empty();
		
		String type_candidate = searchtext.substring("type:".length()).trim();
		
		RRObjectType type = Directory.ObjectTypes.get(type_candidate);
		
		return Directory.getCurrentWorld().objects(type)
				.filter( o -> !o.name().isAnonymous() )
				.map( o -> new SearchResult.RRObjectResult(o) );
	}
	
	public static CompletableFuture<Stream<? extends SearchResult>> usingGeoCoder(String searchtext)
	{
		//eligible text is geocoded asynchronously; anything else completes at once with no results
		if (isGeoCoderEligible(searchtext))
		{ return CompletableFuture.supplyAsync(() -> fromGeoCoder(searchtext)); }
		else
		{ return CompletableFuture.completedFuture(Stream.of()); }
	}
	
	private static Stream<SearchResult.LocationResult> fromGeoCoder(String searchtext)
	{ return WebSite.search(searchtext).stream(); }
	
	private static boolean isGeoCoderEligible(String text)
	{
		// Text shorter than three characters, or starting with "#", is not sent to the geocoder,
		// so the future completes empty.
		if (text == null || text.isEmpty() || text.length() < 3) return false;
		if (text.startsWith("#")) return false;
		
		return true;
	}
	
	public static Stream<? extends SearchResult> at(DisplayPosition dp, String searchtext)
	{
		// Only text containing "nearby", in any case, triggers this search. The third coordinate
		// value is 40 times the zoom, so zoom 3 gives 120. The flag marks objects that exist on
		// the displayed date, and at most 80 results are returned.
		if (!searchtext.toLowerCase().contains("nearby")) return Stream.empty();
		
		Coordinate c = new Coordinate(dp.getLocation().latitude, dp.getLocation().longitude,
				40f * (float)dp.getZoom());
		CalendarDate date = dp.getCalendarDate();
		
		return RRObject.all()
				.filter( o -> o.type().renderer().isWithin(c, o) )
				.filter( o -> !o.name().isAnonymous() )
				.map( o -> new SearchResult.RRObjectResult(o, false, o.existsOn(date)) )
				.limit(80);
	}
}
