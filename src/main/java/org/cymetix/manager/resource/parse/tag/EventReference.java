/*
 * Marks a word as a verb-labelled event reference, optionally tied to an event class and citation,
 * and renders each whole-word occurrence as a link inside a bordered span.
 */
package org.cymetix.manager.resource.parse.tag;

import org.cymetix.api.data.Citation;
import org.cymetix.api.event.RREvent;

public class EventReference extends PartOfSpeech {

	public final Class<? extends RREvent> eclass;
	public final Citation cite;
	public final String cite_catalogid;

	public EventReference(String word)
	{
		super(word, "VERB");

		this.eclass = null;
		this.cite = null;
		this.cite_catalogid = null;
	}

	public EventReference(String word, Class<? extends RREvent> eclass)
	{
		super(word, "VERB");

		this.eclass = eclass;
		this.cite = null;
		this.cite_catalogid = null;
	}

	public EventReference(String word, Class<? extends RREvent> eclass, Citation cite)
	{
		super(word, "VERB");

		this.eclass = eclass;
		this.cite = cite;
		this.cite_catalogid = null;
	}

	@Override
	public String apply(String s)
	{
		// The lookahead skips text already inside a link or font element. The span's class is
		// VERB, so color() gives a translucent red border; on any exception s is returned
		// unchanged.
		try { return s.replaceAll("\\b%s\\b(?![^<]*<\\/(a|font)>)".formatted(word),
						          "<span class=\"%s\" style=\"border-style:solid; border-width: 1px; border-radius: 2px; border-color: %s; padding-left:2px; padding-right: 2px;\"><a href=\"%s%s\">%s</a></span>"
						          .formatted(partOfSpeech, color(), urlprefix, word, word)); }

		catch(Exception regexException) { regexException.printStackTrace(); }

		return s;
	}

}
