/*
 * Labels a word with a part of speech and renders each whole-word occurrence outside an existing
 * link or font element as a bordered span. The span's class is the label, and its border color
 * comes from color().
 */
package org.cymetix.manager.resource.parse.tag;

import org.cymetix.api.data.Citation;

public class PartOfSpeech extends Tag {

	public final String partOfSpeech;
	public final Citation cite;
	public final String cite_catalogid;

	// TODO PartOfSpeech isnt a real thing change this class
	public PartOfSpeech(String word)
	{
		super(word);

		// An empty label matches no case in color(), so the border falls back to black.
		this.partOfSpeech = "";
		this.cite = null;
		this.cite_catalogid = null;
	}

	/**
	 *
	 * @param pos PROPN, NOUN, VERB
	 */
	public PartOfSpeech(String word, String pos)
	{
		super(word);

		this.partOfSpeech = pos;
		this.cite = null;
		this.cite_catalogid = null;
	}

	public PartOfSpeech(String word, String pos, Citation cite)
	{
		super(word);

		this.partOfSpeech = pos;
		this.cite = cite;
		this.cite_catalogid = null;
	}

	@Override
	public String apply(String s)
	{
		try { return s.replaceAll("\\b%s\\b(?![^<]*<\\/(a|font)>)".formatted(word),
				  "<span class=\"%s\" style=\"border-style:solid; border-width: 1px; border-radius: 2px; border-color: %s; padding-left:2px; padding-right: 2px;\">%s</span>"
				  .formatted(partOfSpeech, color(), word)); }

		catch(Exception regexException) { regexException.printStackTrace(); }

		// Reached only when the replacement threw; the input is returned unchanged.
		return s;
	}

	public String color()
	{
		final String c;

		switch(partOfSpeech)
		{
			// PROPN gets a stronger blue than NOUN (alpha .5 against .2); VERB gets red at .2.
			case "PROPN": c = "rgba(  0, 0, 255, .5)"; break;
			case "NOUN":  c = "rgba(  0, 0, 255, .2)"; break;
			case "VERB":  c = "rgba(255, 0,   0, .2)"; break;
			default:      c =               "#000000"; break;
		}

		return c;
	}
}
