package org.cymetix.kernal.io.operation;

/** Char string that is essentially tagged as XML-interpretable, i.e. it is written into the XML file as it is. **/
public class XMLRawContentSnippet {
	String s;
	public int length() { return s.length(); }
	public XMLRawContentSnippet(String s) { this.s = s; }
	public String toString() { return s; }
	public XMLRawContentSnippet indent(final int indent) { 
		// A leading space counts as already indented, so repeated calls indent only once. The
		// snippet itself is changed and returned.
		if (!s.startsWith(" ")) this.s = " ".repeat(indent) + this.s; // Only indent once, if not already indented.
		return this;
	}
}
