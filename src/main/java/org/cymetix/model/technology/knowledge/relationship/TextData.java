/*
 * Holds the aggregate data for a Text relationship. This is the raw text string plus deprecated
 * format and language fields, with one Of link pointing at the object that carries the text. Both
 * clones build a new instance from this one's first link and copy the three fields.
 */
package org.cymetix.model.technology.knowledge.relationship;

import java.util.Objects;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.UnresolvedLinkException;

/** Aggregate data relationship. */
public class TextData extends Text implements AggregateRelationship {
	
	private static final long serialVersionUID = 8299478948917094664L;

	public enum Format {
		PLAIN, MARKDOWN, LEIDEN, EPIDOC, TEI
	}
	
	public TextData(RRObject object) {
		// Wraps the carrying object in a new Of link.
		this.link(new Of().object(object));
	}
	
	protected TextData(Of link) {
		this.link(link);
	}
	
	private String text;
	
	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.WhenToUse("The complete text value, stored without parsing. For example: [Text] has text = <text format=\"markdown\" language=\"French\">Bonjour.</text>. Sibling text elements represent the same text in different formats or languages. Unwrapped text is plain text; viewers also accept legacy EpiDoc and format prefixes.")
	public String text() {
		return text;
	}
	
	/** Sets the text and clears the format and language. */
	public TextData text(String text) {
		this.text = text;
		// A format or language set before the text is cleared here, so they must be set after it.
		this.format = null;
		this.language = null;
		return this;
	}
	
	private TextData.Format format;
	
	@Deprecated
	public TextData.Format format() {
		return format;
	}
	
	@Deprecated
	public TextData format(TextData.Format format) {
		// A null format throws NullPointerException, so setting the text is the only way to clear
		// it.
		this.format = Objects.requireNonNull(format);
		return this;
	}
	
	private String language;
	
	@Deprecated
	public String language() {
		return language;
	}
	
	/** Sets the language, stripped; blank or null clears it. */
	@Deprecated
	public TextData language(String language) {
		// For example, "  French " is stored as "French", and "   " is stored as null.
		this.language = (language == null || language.isBlank()) ? null : language.strip();
		return this;
	}
	
	
	@Override
	public TextData clone() {
		return cloneShallow();
	}
	
	@Override
	public TextData cloneShallow() {
		
		final TextData d = new TextData((Of) getRelationshipLink1());
		d.text = this.text;
		d.format = this.format;
		d.language = this.language;
		return d;
	}
	
	@Override
	public TextData cloneDeep() {
		
		// Strings and enum values are immutable, so copying the references gives the same result
		// as the shallow clone.
		final TextData d = new TextData((Of) getRelationshipLink1());
		d.text = this.text;
		d.format = this.format;
		d.language = this.language;
		return d;
	}
	
	@Override
	public RRObject getObject() {
		try {
			return getObject1();
		} catch (UnresolvedLinkException ex) {
			ex.printStackTrace();
			throw new NullPointerException();
		}
	}
	
	@Override
	public long getCountOfObjects() {
		return 0;
	}

	@Override
	public AggregateRelationship clone_2() {
		return clone();
	}

}
