package org.cymetix.api.data;

import java.io.Serializable;

import org.cymetix.kernal.io.Source;

/**
 * Records that one factoid is voided. Object, date, checksum and snippet are read lazily from the
 * factoid to void and cached, unless they were set explicitly, for example when loaded from XML.
 */
public class Void implements Serializable 
{
	private Name factoidObject = null;
	private CalendarDate.Fixed factoidDate = null;
	private Factoid factoidToVoid = null;
	private long factoidToVoidChecksum = 0;
	private String factoidSnippet = null;
	private Note reason = null;
	public Source source = null;
	
	/** Empty constructor */
	public Void() { }
	
	/** 
	 * Create a null "factoid to void". e.g. there is a manual/baseline :delete for
	 * some named object.
	 */
	public Void(Source s) {
		this.source = s;
	}
	
	/**
	 * Create a Void with the specified factoid to void.
	 * 
	 * @param factoidToVoid
	 */
	public Void(Factoid factoidToVoid) {
		this.factoidToVoid = factoidToVoid;
	}
	
	/**
	 * Create a Void with the specified factoid to void and its source.
	 * 
	 * @param factoidToVoid
	 */
	public Void(Factoid factoidToVoid, Source s) {
		this.factoidToVoid = factoidToVoid;
		this.source = s;
	}
	
	public String toXMLFormat() {
		// This needs the factoid to void even when object, checksum and snippet were all set
		// explicitly.
		if (factoidToVoid == null) throw new IllegalStateException("There is no factoid to void yet.");
		String xml;
		String object = escapeXmlText(String.valueOf(getFactoidObject())).replace("\"", "&quot;");
		if (this.getFactoidDate() != null) {
			xml = "<Void object=\"" + object + "\" date=\"" + getFactoidDate() + "\" checksum=\"" + getFactoidToVoidChecksum() + "\" >";
		} else {
			xml = "<Void object=\"" + object + "\" checksum=\"" + getFactoidToVoidChecksum() + "\" >";
		}
		
		xml += escapeXmlText(getFactoidSnippet()) + "...";
		if (reason != null) xml += " " + reason.toXMLFormat() + " ";
		xml += "</Void>";
		return xml;
	}
	
	private static String escapeXmlText(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	public Name getFactoidObject() {
		if (this.factoidObject != null) return this.factoidObject;
		if (factoidToVoid == null) throw new IllegalStateException("There is no factoid to void yet.");
		this.factoidObject = factoidToVoid.object;
		return this.factoidObject;
	}
	
	public void setFactoidObject(Name newFactoidObject) {
		this.factoidObject = newFactoidObject;
	}
	
	public CalendarDate getFactoidDate() {
		if (this.factoidDate != null) return this.factoidDate;
		
		// getFactoidSnippet() runs first, so with no snippet and no factoid this throws before the
		// null check. Neither early return below caches its result.
		if (this.getFactoidSnippet().contains("displayname = ") && factoidToVoid != null && factoidToVoid.date != null) {
			return factoidToVoid.date;  /// Display names can set their own date and should overload the object's date. 
		}
		
		if (this.getFactoidSnippet() != null && MetaData.streamAsString().anyMatch(meta -> this.getFactoidSnippet().startsWith(meta))) {
			return null; /// All forms of metadata are treated as not having a date
		}
		
		if (factoidToVoid == null) throw new IllegalStateException("There is no factoid to void yet.");
		this.factoidDate = factoidToVoid.date;
		return this.factoidDate;
	}
	
	public void setFactoidDate(CalendarDate newFactoidDate) {
		// Stores the fixed form of the date. A null argument throws NullPointerException.
		this.factoidDate = newFactoidDate.toFixedDate();
	}
	
	public long getFactoidToVoidChecksum() {
		// Zero means "not yet computed", so a real checksum of 0 is fetched again on every call.
		if (this.factoidToVoidChecksum != 0) return this.factoidToVoidChecksum;
		if (factoidToVoid == null) throw new IllegalStateException("There is no factoid to void yet.");
		this.factoidToVoidChecksum = factoidToVoid.getContentChecksum();
		return this.factoidToVoidChecksum;
	}
	
	public void setFactoidToVoidChecksum(long newChecksum) {
		this.factoidToVoidChecksum = newChecksum;
	}

	public String getFactoidSnippet() {
		final int snippetLength = 100;
		if (this.factoidSnippet != null) return this.factoidSnippet;
		if (factoidToVoid == null){ 
			throw new IllegalStateException("There is no factoid to void yet.");
		}
		// The snippet is cached, so later edits to the factoid content are not reflected. For
		// example, 250 characters of content keep only the first 100.
		this.factoidSnippet = factoidToVoid.content;
		this.factoidSnippet = factoidSnippet.substring(0, Math.min(snippetLength, factoidSnippet.length())); /// snippet is at most 100 characters

		return this.factoidSnippet;
	}

	public void setFactoidSnippet(String snippet) {
		this.factoidSnippet = snippet;
	}
	
	/* Update the factoid snippet, does not replace existing content */
	public void addFactoidSnippet(String snippet){
		// Unlike the getter, appended text has no 100-character limit.
		if (factoidSnippet == null){
			factoidSnippet = snippet;
		} else {
			factoidSnippet += snippet;
		}
	}
	
	public Factoid getFactoidToVoid() {
		return factoidToVoid;
	}
	
	public void setFactoidToVoid(Factoid f) {
		if (f == null || f.object == null) throw new IllegalArgumentException("The factoid to void can not be null.");
		// An object name set earlier must equal the factoid's object name.
		if (this.factoidObject != null && !this.factoidObject.equals(f.object)) throw new IllegalArgumentException("The factoid to void must match on the object's name.");
		this.factoidToVoid = f;
		// Side effect: the voided factoid itself is flagged.
		factoidToVoid.isVoided = true;
	}
	
	public boolean isMetaData() {
		if (factoidToVoid == null) throw new IllegalStateException("There is no factoid to void yet.");
		
		/// A void without any date is treated as metadata.
		if (factoidDate == null && factoidToVoid.date == null) {
			return true;		
		}
		
		// Loads the snippet through the getter if it is not yet cached.
		if (getFactoidSnippet() == null) return false;
		
		if (MetaData.streamAsString().anyMatch(meta -> factoidSnippet.startsWith(meta))) {
			return true;
		}
		return false;
	}
	
	public boolean isUser() {
		if (source == null) return true;
		if (source.getProperty("baseline").equals("true")) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Uses the fields directly, so values not yet cached show as null or 0.
		return "Void: name=" + this.factoidObject + " date=" + factoidDate + " checksum=\"" + this.factoidToVoidChecksum + "\" " + 
				  ((this.factoidSnippet != null && this.factoidSnippet.length() > 0) ? "snippet=\"" + this.factoidSnippet + "\"" : "");
	}
}
