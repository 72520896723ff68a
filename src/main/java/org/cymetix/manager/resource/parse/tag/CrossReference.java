package org.cymetix.manager.resource.parse.tag;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.SearchResult;

public class CrossReference extends Tag {

	public final Coordinate coord; // TODO decouple these
	public final RRObject object;
	public final String altnames;
	public final Citation cite;
	public final String cite_catalogid; // TODO how to represent Catalog ID?

	public CrossReference(String word)
	{
		super(word); // TODO TaggedValue b/c words are unique?

		this.coord = null;
		this.object = null;
		this.altnames = null;

		this.cite = null;
		this.cite_catalogid = null;
	}

	public CrossReference(String word, Coordinate coord)
	{
		super(word);

		this.coord = coord;
		this.object = null;
		this.altnames = null;
		this.cite = null;
		this.cite_catalogid = null;
	}

	public CrossReference(String word, Coordinate coord, Citation cite)
	{
		super(word);

		this.coord = coord;
		this.object = null;
		this.altnames = null;
		this.cite = cite;
		this.cite_catalogid = null;
	}

	public CrossReference(String word, RRObject o, Citation cite)
	{
		super(word);

		// The coordinate is taken from the object's earliest state with real data when its
		// timeline has location data; otherwise it stays null.
		this.coord = o.timeline().hasLocationData() ? o.timeline().getEarliestStateWithRealData().coordinate() : null;
		this.object = o;
		this.altnames = null;
		this.cite = cite;
		this.cite_catalogid = null;
	}

	public CrossReference(String word, Coordinate coord, RRObject o, Citation cite)
	{
		super(word);

		this.coord = coord;
		this.object = o;
		this.altnames = null;
		this.cite = cite;
		this.cite_catalogid = null;
	}

	public CrossReference(String word, SearchResult.LocationResult result, Citation cite)
	{
		super(word);

		this.coord = result.location;
		this.object = null;
		this.altnames = result.altnames;
		this.cite = cite;
		// The catalog id is the search result's source id as decimal text, so 42 becomes "42".
		this.cite_catalogid = Integer.toString(result.sourceid);
	}

	@Override
	public String apply(String s)
	{
		// The lookahead skips a match that reaches a closing a or font tag before any other '<',
		// so in "Rome <a href=x>Rome</a>" only the first Rome is linked. Any exception, such as a
		// regex error caused by characters in the word, is printed and s comes back unchanged.
		try { return s.replaceAll("\\b%s\\b(?![^<]*<\\/(a|font)>)".formatted(word),
				  "<a href=\"%s%s\">%s</a>".formatted(urlprefix, word, word)); }
		catch(Exception regexException) { regexException.printStackTrace(); }

		return s;
	}

}
