package org.cymetix.manager.resource.parse.tag;

import org.cymetix.api.data.Citation;

public class Tag {

	public final static String urlprefix = "rrmap://";

	public final String word;

	public Tag()
	{
		this.word = null;
	}

	public Tag(String word)
	{
		this.word = word;
	}

	/**
	 * Fields resolve by static type, so through a Tag reference these always read null, even when
	 * a subclass declares its own.
	 */
	public final Citation cite = null;
	public final String cite_catalogid = null;

	/**
	 * The base tag leaves the text unchanged.
	 */
	public String apply(String s) { return s; }
}
