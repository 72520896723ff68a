/*
 * Holds the common state of a data source: its underlying Source, an optional user name, date,
 * description, pinned flag and a JSON metadata object. name() falls back to the source's file name
 * without its path. toSummaryJSON writes these fields, and also a citation block when the subclass
 * requires a user citation. Equality goes by concrete class, name, source and date.
 */
package org.cymetix.manager.resource.type;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;

public abstract class BasicSource implements DataSource, Serializable {
	
	private final Source source;
	
	protected BasicSource(Source s) { source = s; }
	
	protected BasicSource(Source s, String name) { source = s; this.name = name; }

	@Override
	public final Source source() { return source; }

	/**
	 * Transient, so a deserialized source always reports false until a caller sets it again.
	 */
	private transient boolean initializedFromSummary = false;
	@Override
	public final boolean isInitializedFromSummary() { return initializedFromSummary; }
	@Override
	public final void initializedFromSummary(boolean initialized) { initializedFromSummary = initialized; }
	
	private String name = null;
	@Override
	public final String name() { 
		// An explicit name always wins over the name taken from the source.
		if (name != null) return name; // user labeled
		String shortname = source().toString(); // default to source filename (without path)
		try { // strip of path
			// Both separators are stripped so that Windows paths also work on other systems. For
			// example, "C:\maps\roads.csv" on a system whose separator is '/' gives lastIndexOf
			// -1, keeps the whole string, and the second step yields "roads.csv".
			shortname = shortname.substring(shortname.lastIndexOf(File.separatorChar)+1);
			if (shortname.contains("\\")) {
				shortname = shortname.substring(shortname.lastIndexOf('\\')+1);
			}
		} catch (Exception ignore) { }
		return shortname;
	}
	@Override
	public final void name(String name) { this.name = name; }

	private CalendarDate date = null;
	@Override
	public Optional<CalendarDate> date() { return Optional.ofNullable(date); }
	@Override
	public final void date(CalendarDate date) { this.date = date; }
	
	private String description = null;
	@Override
	public final Optional<String> description() { return Optional.ofNullable(description); }
	@Override
	public final void description(String description) { this.description = description; }
	
	private boolean isPinned = false;
	@Override
	public final boolean isPinned() { return isPinned; }
	@Override
	public final void pinned(boolean isPinned) { this.isPinned = isPinned; }
	
	/**
	 * Never null: it starts empty, and metadata(null) resets it to an empty object.
	 */
	private JsonObject metadata = Json.createObjectBuilder().build();
	@Override
	public final JsonObject metadata() { return metadata; }
	@Override
	public final void metadata(JsonObject json) { 
		if (json == null) metadata = Json.createObjectBuilder().build();
		else metadata = json;
	}

	@Override
	public JsonObjectBuilder toSummaryJSON() {
		// Name, source text, pinned flag and metadata are always written; date and description are
		// written only when set.
		JsonObjectBuilder json = Json.createObjectBuilder()
				.add("name", name())
				.add("src", source().toString())
				.add("isPinned", isPinned)
				.add("metadata", metadata);
		if (date != null)
			json.add("date", date.toString());
		if (description != null)
			json.add("description", description);
		
		// Only sources that require a user citation get a "citation" block, and only if the
		// citation and its cite text are non-null. Each other citation field is added only when
		// non-null, and enums are stored by name.
		if (this instanceof ThatRequiresUserCitation) {
			Citation citation = cite();
				if (citation != null && citation.cite != null) {
					JsonObjectBuilder citationJson = Json.createObjectBuilder()
						.add("cite", citation.cite);
					if (citation.name != null) citationJson.add("name", citation.name);
					if (citation.url != null) citationJson.add("url", citation.url);
					if (citation.publicationDate != null) citationJson.add("publicationDate", citation.publicationDate.toString());
					if (citation.type != null) citationJson.add("type", citation.type.name());
					if (citation.copyright != null) citationJson.add("copyright", citation.copyright.name());
					if (citation.author != null) citationJson.add("author", citation.author);
					if (citation.editor != null) citationJson.add("editor", citation.editor);
					if (citation.journal != null) citationJson.add("journal", citation.journal);
					if (citation.prominence != null) citationJson.add("prominence", citation.prominence.name());
					json.add("citation", citationJson);
				}
		}

		return json;
	}
	
	@Override
	public String toString() { return name(); }

	@Override
	public int hashCode() { return Objects.hash(source, name, date); }

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// An exact class match is required, so a subclass instance never equals a parent instance
		// with the same fields.
		if (getClass() != obj.getClass()) return false;
		
		BasicSource other = (BasicSource)obj;
		// Names are compared through name(), so an unnamed source and one explicitly named with
		// the same file name compare equal here.
		if (!Objects.equals(name(), other.name())) return false;
		if (!Objects.equals(source, other.source)) return false;

		return Objects.equals(date, other.date);
	}

}
