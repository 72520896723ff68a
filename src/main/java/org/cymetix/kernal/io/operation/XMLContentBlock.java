package org.cymetix.kernal.io.operation;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Wraps a string so that it may be treated as a block of XML.
 * <p>
 * XML elements can be examined, manipulated, and removed.
 */
public class XMLContentBlock implements Iterable<XMLRawContentSnippet> {

	String block;
	
	public XMLContentBlock(String block) {
		// All indexes used by this class refer to the trimmed string.
		this.block = block.trim();
	}
	
	/**
	 * Removes the given XML element string from the contained block if it is present.
	 * <p>
	 * This must be an exact matched string retrieved using {@link #iterator()} for instance.
	 * The character just before the element is removed as well.
	 * 
	 * @param snip The element to remove
	 * @return true if the element was found and removed
	 */
	public boolean remove(XMLRawContentSnippet snip) {
		// Only the first exact occurrence is found, so removing one of several identical elements
		// removes the earliest.
		int i_snippet = block.indexOf(snip.s);
		if(i_snippet < 0) {
			return false;
		}
		int snippetLength = snip.s.length();
		// The Math.max guard covers an element at index 0, where no preceding character exists.
		// For example, removing <b/> from "<a/>\n<b/>" leaves "<a/>".
		block = block.substring(0,Math.max(0, i_snippet-1))+block.substring(i_snippet+snippetLength);
		
		//Check for orphaned whitespace
		block = removeOrphanedWhitespace(i_snippet-5);
		return true;
	}
	
	private String removeOrphanedWhitespace(int searchindex) {
		String orphan = "\n   \n";
		int i_orphan = block.indexOf(orphan, searchindex);
		// Only a newline, three spaces and a newline starting within 10 characters of the search
		// start is collapsed to one newline.
		if(i_orphan < 0 || i_orphan > searchindex+10) {
			return block;
		}
		return block.substring(0,i_orphan)+"\n"+block.substring(i_orphan+orphan.length());
	}
	
	@Override
	public String toString() {
		return block;
	}

	/**
	 * @return Always null; use {@link #iterator()} to walk the elements.
	 */
	public Iterator<XMLRawContentSnippet> getContent() {
		return null;
	}
	
	/**
	 * @return The number of occurances of Factoid tags.
	 */
	public int getFactoidCount() {
		int count = 0;
		int lastpos = 0;
		while(lastpos >= 0) {
			// Counts every occurrence of the prefix, so tags whose name merely starts with Factoid
			// are counted too.
			lastpos = block.indexOf("<Factoid", lastpos);
			if(lastpos >= 0) { count += 1; lastpos += 1; }
		}
		return count;
	}
	
	@Override
	public Iterator<XMLRawContentSnippet> iterator() {
		return new XMLContentIterator();
	}
	
	/**
	 * A content iterator that returns top level XML blocks.
	 */
	private class XMLContentIterator implements Iterator<XMLRawContentSnippet> {
		
		/**
		 * Index one past the end of the last element returned; it starts at 0.
		 */
		private int i_current = 0;
		
		public XMLContentIterator() { }
		
		@Override
		public boolean hasNext() {
			// Only looks ahead; i_current is advanced by next() alone.
			int i_nextTag = getNextOpeningTag(i_current);
			return (i_nextTag >= 0);
		}

		@Override
		public XMLRawContentSnippet next() {
			int i_nextTag = getNextOpeningTag(i_current);
			if(i_nextTag < 0) {
				throw new NoSuchElementException();
			}
			int i_nextTagClose = getNextClosingTag(i_nextTag,getTagName(i_nextTag));
			if(i_nextTagClose < 0) {
				throw new IllegalStateException("Element at index " + i_nextTag + " has no closing tag");
			}
			XMLRawContentSnippet snip = new XMLRawContentSnippet(block.substring(i_nextTag, i_nextTagClose));
			i_current = i_nextTagClose;
			return snip;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
		/**
		 * Returns the next opening tag starting at the given index.
		 * 
		 * @param i_start The first index to search for an opening tag.
		 * @return The index of a non-closing tag starting at the first "<" encountered starting at the given index.
		 */
		private int getNextOpeningTag(int i_start) {
			int i_nextTag = block.indexOf('<', i_start);
			//No other tags found at all
			if(i_nextTag < 0) {
				return -1;
			//"</" found so increment at least one char forward and try again
			} else if(block.startsWith("</", i_nextTag)) {
				// A closing tag is stepped over once by moving to the next '<'.
				i_nextTag = block.indexOf('<', i_nextTag+1);
			}
			//The search hasn't run off yet, so we found a new opening tag
			if(i_nextTag < 0) {
				return -1;
			} else {
				return i_nextTag;
			}
		}
		
		/**
		 * Returns the index of the next closing tag starting at the given index.
		 * 
		 * @param i_start The first index to search for an closing tag.
		 * @return The index one past the closing ">", or -1 if no closing tag is found.
		 */
		private int getNextClosingTag(int i_start, String tagName) {
			String closeTag = "</"+tagName+">";
			//Find all candidate ends of the element
			int i_nextCloseTag = block.indexOf(closeTag, i_start);
			int i_nextSelfCloseTag = block.indexOf("/>", i_start);
			int i_nextOpenTag = block.indexOf('<', i_start+1);
			//Self-closing tag found before the next open tag or normal closing tag
			if(i_nextSelfCloseTag >= 0 && (i_nextSelfCloseTag < i_nextOpenTag || i_nextOpenTag == -1) && (i_nextSelfCloseTag < i_nextCloseTag || i_nextCloseTag == -1)) {
				return i_nextSelfCloseTag+2;
			//No normal closing tag was found
			} else if(i_nextCloseTag < 0){
				return -1;
			} else {
				return i_nextCloseTag+closeTag.length();
			}
		}
		
		/**
		 * Returns the name of the tag that begins at the first character after '<' and ends at the
		 * first space or '>'.
		 * 
		 * @param i_start The first index of the tag beginning with '<'
		 */
		private String getTagName(int i_start) {
			if(block.charAt(i_start) != '<') {
				throw new IllegalArgumentException("Tag name search must start at the index of the tag's <");
			}
			int i_nextSpace = block.indexOf(' ', i_start);
			int i_nextCloseTag = block.indexOf('>', i_start);
			
			// The name ends at whichever comes first, a space or '>'. For example, <Factoid
			// id="1"> gives Factoid, and <br/> gives "br/", which is then cut to br.
			if(i_nextSpace >= 0 && i_nextSpace < i_nextCloseTag) {
				i_nextCloseTag = i_nextSpace;
			}
			
			String tagName = block.substring(i_start+1,i_nextCloseTag);
			
			//Belt and suspenders for XML parsing
			if(tagName.endsWith("/")) {
				tagName = tagName.substring(0,tagName.length()-1);
			}
			return tagName;
		}
	}
}
