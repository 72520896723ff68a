package org.cymetix.kernal.io.operation;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.Note;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.file.Generation;

/**
 * XMLFactoidWriter_RAF stores the user's factoids in an XML format on disk, using a RandomAccessFile.
 * 
 *  <P><b>FILE FORMAT</b></P>
    <PRE>
    &lt;?xml version="1.0" encoding="UTF-8" ?&gt;
    &lt;?rr-context generated="..."  ?&gt;
    &lt;!--
         These are the factoids that you have created.
         You can edit this file directly, but you must be careful to keep the format and encoding correct.
         
    --&gt;
    &lt;Root&gt;
        &lt;Factoid object="..." date="..." cite="..." &gt; Short content </Factoid>
        &lt;Factoid object="..." date="..." cite="..." &gt;
            Content of 75 characters or more ...
        &lt;/Factoid&gt;
    &lt;/Root&gt;
    </PRE>
 *  
 *   <P><b>ALGORITHM TO FIND FACTOIDS</b></P>
 *   
 *   Each factoid is represented by its XML string equivalent, converted into a byte[]. The RandomAccessFile
 *   steps forward through the file (a search start point may be preset) and checks for an exact match to
 *   the byte[]. This requires that the Factoid text is exactly as it was first written into the file.
 *   
 *   A factoid is deleted by replacing the bytes of its entire Factoid element with spaces, 0x20. (decimal:32)
 *   
 *   The search string is the factoid XML with its leading and trailing whitespace trimmed, so seek() is
 *   given the value of getXMLForFactoidPieces(...).trim().
 **/
public class XMLFactoidWriter_RAF extends XMLFactoidWriter implements AutoCloseable {
	
	// Configuration:												
	private final Charset encoding = StandardCharsets.UTF_8;		// Default encoding.
	private final String indent = "    ";							// Simpler to convert tabs to 4 spaces.
	
	// The Source being edited by this class.
	private Source source = null;
	
	// The writer used to write to the Source.
	private RandomAccessFile writer = null;
	
	// This writer requires the file to have three distinct sections.
	private enum Position { START, ENDOFHEADER, READYFORFACTOIDS, END }	// The three main blocks are the header, factoids, and root end.
	/**
	 * START means a blank file waiting for initialize(). READYFORFACTOIDS means the file pointer
	 * sits on the final "</Root>" tag, so the next write overwrites it. END means that insertion
	 * point must be found again by scanning back from the end of the file.
	 */
	Position writerPosition = Position.START;
	/**
	 * prepareForFactoids() compares this against the file's current modification time. Any later
	 * write, including one made through this object, makes the file look newer and causes a
	 * rescan.
	 */
	private long timeOfWriterPosition = 0;	// The last modification date of our File when we last set the writerPosition (so we can verify that nobody else played with the file since).

	
	/**
	 * Create a blank writer pointing to no file.
	 */
	public XMLFactoidWriter_RAF() {
		super();
	}
	
	/**
	 * Create a writer
	 *   a] set to the Factoid Source
	 *   b] confirm that it looks like a factoid source
	 *   c] opened to write
	 *   d] at an appropriate location in the file
	 * @param factoidFile
	 * @throws IOException if it's not in a valid position to write.
	 */
	public XMLFactoidWriter_RAF(final Source factoidFile) throws IOException {
		this.open(factoidFile);
	}
	
	/**
	 * Switches this XMLFactoidWriter to point to a factoid source file.
	 * Throws an IOException if it's not in a valid position to write.
	 * To save this Writer, call close(). (Just like all normal Streams in Java.)
	 */
	public final void open(final Source factoidFile) throws IOException {
		this.source = factoidFile;
		// The source is rejected before any file is opened if the "generated" property is missing
		// or empty.
		if (source.getProperty("generated") == null || source.getProperty("generated").length() == 0) throw new IOException("Source is not a factoid source because it does not have a \"generated\" property.");
		
		// Check if this factoid source file is likely empty.
		this.writer = new RandomAccessFile(source.toFile(), "rw");
		// An empty file stays at START, so initialize() must run before the first write, or
		// prepareForFactoids() throws.
		if (writer.length() == 0) {
			this.writerPosition = Position.START;
			this.timeOfWriterPosition = source.toFile().lastModified();
		} else {
			// Reposition the writer to a good insertion point.
			this.writerPosition = Position.END;
			// A non-empty file is scanned for its closing root tag now. This throws if no tag is
			// found within the last 1000 bytes and repair fails.
			this.prepareForFactoids();
		}
	}
	
	/**
	 * Flush the last bit of data (closing tag) to the source file if necessary 
	 * and close the RandomAccessFile.
	 */
	public void close() throws IOException {
		// A second close() returns here, because the first one sets writer to null.
		if (writer == null) return;
		// If this is an empty file, then properly close the root node.
		if (writerPosition == Position.ENDOFHEADER) writer.write("<Root>\n".getBytes(encoding));
		// In READYFORFACTOIDS the pointer is on the existing closing tag, so this rewrites the
		// same 8 bytes instead of adding a second tag.
		if (writerPosition != Position.END && writerPosition != Position.START) {
			writer.write("</Root>\n".getBytes(encoding));
			writerPosition = Position.END;
		}
		if (writer != null) writer.close();
		writer = null;
	}
	
	/**
	 * Sets this XMLFactoidWriter to a clean slate.
	 */
	public void clear() throws IOException {
		// This file, simply by starting to write to it, will get blanked out and start anew. 
		// We just need to reset its position.
		if (writer != null && writer.length() > 0) { writer.setLength(0); writer.seek(0); }	// We may have had our factoid source purged out from under us.
		// The file is truncated here and the state is reset, so initialize() can write the
		// header again from byte 0.
		this.writerPosition = Position.START;
		this.timeOfWriterPosition = source.toFile().lastModified();
	}

	
	/**
	 * Builds the skeleton in a blank file into which factoids can be written.
	 */
	public void initialize() throws IOException {
		
		if (this.writerPosition != Position.START) throw new IOException("Can only writeBytes header at the start of a file.");
		
		String rrcontext = "";	// rr-context
		// Each property becomes name="value" followed by a space. Property names must be Strings,
		// or the cast throws.
		for (Object po : source.getPropertyNames()) {
			final String ps = (String) po;
			final String pv = source.getProperty(ps);
			rrcontext += ps + "=\"" + pv + "\" ";
		}

		writer.write(("<?xml version=\"1.0\" encoding=\"" + encoding + "\" ?>\n").getBytes(encoding));
		writer.write(("<?rr-context " + rrcontext + " ?>\n").getBytes(encoding));
		writer.write("<!--\n".getBytes(encoding));				// XML Comments are used to discourage most human intervention to the file. 
		writer.write("     These are the factoids that you have created.\n".getBytes(encoding));	// (Although we allow people to intervene, we do *not* want them to do without knowing what they were doing.)
		
		// Add a message about whether they can alter the content here.
		try {
			switch (Generation.parseSource(source)) {
				case SYNC: {
					writer.write("     You can not edit these factoids directly because they are just a local copy of the version on\n".getBytes(encoding));
					writer.write("     the web site. You may check the status, edit, or withdraw these submissions at:\n".getBytes(encoding));
					writer.write("         http://www.history-portal.example/projects/submission.jsp\n".getBytes(encoding));
					break;
				}
				case MANUAL: {
					writer.write("     You can edit this file directly, but you must be careful to keep the format and encoding correct.\n".getBytes(encoding));
					break;
				}
				case AUTO: {
					writer.write("     You can edit this file directly, but you must be careful to keep the format and encoding correct.\n".getBytes(encoding));
					break;
				}
			}
		} catch (Exception e) { e.printStackTrace(); }	// We can continue. This is not a big deal anyway just because the comment isn't here.
		writer.write("     \n".getBytes(encoding));
		
		writer.write("-->\n".getBytes(encoding));
		// The closing tag is written before any factoid, so the file is well-formed even if
		// writing stops part way.
		writer.write("<Root>\n\n</Root>\n".getBytes(encoding));	// Add the root tag right away in case we crash while writing factoids. (Then as we write factoids, we'll have to edit out this closing element of the file.)
		// Forces content and metadata to disk before the pointer moves back into the file.
		if (writer != null) writer.getChannel().force(true);
		// "\n</Root>\n" is 9 ASCII bytes, so this lands on the blank line after "<Root>\n". The
		// first factoid then overwrites both the blank line and the tag.
		writer.seek(writer.length() - "\n</Root>\n".length());
		this.writerPosition = Position.READYFORFACTOIDS;
		this.timeOfWriterPosition = source.toFile().lastModified();
	}
	
	
	
	public void writeFactoid(final Factoid f) throws IOException {
		// f.citation must not be null.
		writeFactoid(f.object, f.date, f.content, f.citation.cite, f.notes);
	}
	
	
	
	/**
	 * Writes a factoid to this class's target file as XML. 
	 * If the XMLFactoidWriter is not at the proper position, it will be first moved to the correct position.
	 */
	public void writeFactoid(final Name object, final CalendarDate date, final String content, final String cite, final List<Note> notes) throws IOException {
		prepareForFactoids();
		writer.write(getXMLForFactoidPieces(object, date, content, cite, notes).getBytes(encoding));
		// The closing tag is rewritten after every factoid, and the pointer steps back 8 bytes
		// onto it. The file stays well-formed, and the next write overwrites the tag.
		writer.write("</Root>\n".getBytes(encoding));	// Everytime that we are adding a new factoid, we add the closing tag again and step back before it.
		writer.seek(writer.getFilePointer() - "</Root>\n".getBytes(encoding).length);
	}
	
	/**
	 * Writes bytes for other elements of XML into this file.
	 */
	public void writeOtherXML(final XMLRawContentSnippet xml) throws IOException {
		prepareForFactoids();
		if (xml != null && xml.length() > 0) writer.write(xml.indent(indent.length()).toString().getBytes(encoding));
		// Ends the snippet with a newline so the closing tag starts its own line, which the END
		// scan reads with readLine().
		if (!xml.s.endsWith("\n")) writer.write("\n".getBytes(encoding));
		writer.write("</Root>\n".getBytes(encoding));	// Everytime that we are adding new content, we add the closing tag again and step back before it.
		writer.seek(writer.getFilePointer() - "</Root>\n".getBytes(encoding).length);

	}
	
	/**
	 * Prepares the specified XML pieces as text for writeBytes into the XML file.
	 * Sample output value: <PRE>    &lt;Factoid object="lkjsd" date="iouiu" cite="" >\n        glakjsd lkjsdlkjsd lkjsdlkjsdyuklkjsdlkjsd\n    &lt;/Factoid>\n</PRE>
	 * The example string returned here is suitable for printing in the XML file.
	 */
	private String getXMLForFactoidPieces(final Name object, final CalendarDate date, String content, final String cite, final List<Note> notes) {
		
		// If the content starts with [Text], then it is fully escaped; otherwise only ampersands are escaped.
		if (content.trim().startsWith("[Text]")) content = content.trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		else content = escapeAmpersandsForXML(content.trim());
		
		// Convert object, date, and cite into XML attributes, ready for export.
		String xmlObject = "";
		String xmlDate = "";
		String xmlCite = "";
		String xmlNote = "";
		
		// Attribute: object
		if (object != null) xmlObject = "object=\"" + escapeAmpersandsForXML(object.toString()).replace("\"", "&quot;") + "\" ";	// Unescaped XML causes file read exceptions. (date is naturally safe). 
		// Attribute: date
		if (date != null) xmlDate = "date=\"" + date.toString() + "\" ";								// (The date is not validated.)
		// Attribute: cite
		if (cite != null) xmlCite = "cite=\"" + escapeAmpersandsForXML(cite).replace("\"", "&quot;") + "\" ";
		// Note: text
		if (notes != null && !notes.isEmpty()) xmlNote = " " + notes.get(0).toXMLFormat();
		
		// The 75-character limit applies to the escaped content. Shorter content goes on one line
		// with the tags; longer content goes on its own indented line.
		if (content.length() < 75) {
			return "    <Factoid " + xmlObject + xmlDate + xmlCite + ">" + " " + content + xmlNote + " " + "</Factoid>\n";
		} else {
			return "    <Factoid " + xmlObject + xmlDate + xmlCite + ">" + "\n        " + content + xmlNote + "\n" + "    </Factoid>\n";
		}
	}
	
	private String escapeAmpersandsForXML(String text) {
		// The second replace undoes double escaping of an existing "&amp;". For example, "a &amp;
		// b" becomes "a &amp;amp; b" and then "a &amp; b" again.
		return text.replace("&", "&amp;").replace("&amp;amp;", "&amp;");
	}
	
	/**
	 * Removes a particular factoid from the XMLFactoidWriter storage.
	 * @param f
	 * @throws IOException
	 */
	public void deleteFactoid(final Factoid f) throws IOException {
		System.out.println("Deleting factoid from MyFactoids file.");
		final long i0 = System.currentTimeMillis();
		// Just see if we can find a matching factoid in the stored file. Erase it as soon as we find it.
		final String s = getXMLForFactoidPieces(f.object, f.date, f.content, f.citation.cite, f.notes).trim();		// ... which will be suitable for printing in the XML file. (With a little extra tweak from trim().)
		final byte[] bytes = s.getBytes(encoding);	// ... from encoding them.
		// The search starts at byte 0, so with duplicates only the first copy is erased on each
		// call.
		final Optional<Long> position = seek(bytes, 0);
		final long i1 = System.currentTimeMillis();
		if (position.isPresent()) {
			// Erase it!
			eraseBytes(position.get(), bytes.length);
			// The pointer is now in the middle of the file, so END forces the next write to find
			// the closing tag again.
			writerPosition = Position.END;
			timeOfWriterPosition = source.toFile().lastModified();
			final long i2 = System.currentTimeMillis();
			System.out.println("    Seek time: " + (i1 - i0) + "ms and erase time: " + (i2 - i1) + "ms");
		} else {
			System.out.println("    Can not find that particular factoid.");
		}
	}
	
	/**
	 * Overwrites a sequence of bytes in the file with spaces.
	 * @param firstByteIndex
	 * @param byteLength
	 * @throws IOException
	 */
	private void eraseBytes(final long firstByteIndex, final int byteLength) throws IOException {
		// Zero-length and negative requests are rejected.
		if (firstByteIndex < 0 || byteLength <= 0) throw new IOException("Can not delete an invalid byte sequence.");
		byte[] blanks = new byte[byteLength];
		for (int i = 0; i < byteLength; i++) blanks[i] = (byte) ' ';
		writer.seek(firstByteIndex);
		writer.write(blanks);
	}
	
	/**
	 * Searches forward from a start position for a particular sequence of bytes.
	 * @param s text that will be converted to bytes.
	 * @param startingPosition start pointer, which is a byte index.
	 * @return Byte index where the search string is found.
	 * @throws IOException
	 */
	private Optional<Long> seek(final String s, long startingPosition)  throws IOException {
		if (s == null) return Optional.empty();
		return seek(s.getBytes(encoding), startingPosition);
	}
	
	/**
	 * Searches forward from a start position for a particular sequence of bytes.
	 * @param bytes search string, already encoded using the XMLFactoidWriter character set.
	 * @param startingPosition start pointer, which is a byte index.
	 * @return Byte index where the search string is found.
	 * @throws IOException
	 */
	private Optional<Long> seek(final byte[] bytes, long startingPosition)  throws IOException {
		
		final long filelength = writer.length();
		// Patterns of one byte or fewer never match.
		if (startingPosition < 0 || bytes == null || bytes.length <= 1 || filelength == 0) return Optional.empty();
		long guessedPosition = startingPosition;		// Start here.
		int b;											// Current byte being searched (stored as 4 bytes)
		int numOfBytesMatchedSoFar = 0;					// If this reaches the length of what we are seeking, then we found it. Because the matched bytes must have been sequential.
		
		while (guessedPosition < filelength) {
			writer.seek(guessedPosition);
			b = writer.read();
			if (b < 0) break;	// Guard against the Writer being positioned after the end of the file.
			
			if (bytes[numOfBytesMatchedSoFar] == (byte) b) {
				numOfBytesMatchedSoFar++;
				// Example: a 5-byte match whose last byte is at index 14 returns 10.
				if (numOfBytesMatchedSoFar == bytes.length) return Optional.of(guessedPosition - bytes.length + 1);	// Step back to the first byte of the match.
			} else {
				// Failed to match. These are no longer sequential. Step back to where we began.
				guessedPosition = guessedPosition - numOfBytesMatchedSoFar;
				numOfBytesMatchedSoFar = 0;
			}

			guessedPosition++;
		}
		
		// Failed to find it.
		return Optional.empty();
	}
	
	/**
	 * Pre-positions the writer to insert a new factoid.
	 */
	private void prepareForFactoids() throws IOException {
		
		// A file changed since the position was recorded may have been edited by hand, so the
		// insertion point is found again.
		if (writerPosition == Position.READYFORFACTOIDS && timeOfWriterPosition < source.toFile().lastModified()) {
			// The timestamp has expired! Assume that this may have been manually edited. We need to discover the END of the file again.
			// We don't need to do much else, except reset the writerPosition to be END.
			writerPosition = Position.END;
		}
		
		switch (writerPosition) {
			case START: {
				throw new IOException("Must write a header before writing factoids.");
			}
			case ENDOFHEADER: {
				// Pre-add the output tag writeBytes.
				writer.write("<Root>\n".getBytes(encoding));
				writerPosition = Position.READYFORFACTOIDS;
				break;
			}
			case READYFORFACTOIDS: {
				// Oops, we have no need to do anything here. That's easy.
				System.out.println("Pre-positioned to be ready for writing factoids.");
				
				// Doublecheck for position drift.
				if (writer.length() - writer.getFilePointer() > 100) {
					System.out.println("Position error. Resetting position.");
					writerPosition = Position.END;
					prepareForFactoids();
				}
				break;
			}
			case END: {
				// We need to position ourselves to overwrite the final "</Root>\n"
				String tagCheck;	// Reusable holder.
				
				// Check the line at the expected position of the end root tag first.
				// If it isn't there, step back in reverse a byte at a time, like seek(), until a '</Root>' tag is found or the limit is reached.
				long guessedRootTagLocation = writer.length() - "</Root>\n".length();
				// The backward scan covers at most the last 1000 bytes.
				final long guessedRootTagLimit = Math.max(0, writer.length() - 1000);	// Don't seek any further back than 1K, or then we probably have bigger problems (like a lost closing </Root> tag).
				writer.seek(guessedRootTagLocation);
				tagCheck = writer.readLine();
				if (!tagCheck.contains("</Root>")) System.out.println("Root tag not immediately found, having to seek now...");
				// readLine() from inside a line returns the rest of that line. Stepping back one
				// byte at a time therefore stops exactly on the '<' of the last "</Root>" within
				// reach.
				while (!tagCheck.contains("</Root>") && guessedRootTagLocation > guessedRootTagLimit) {
					if (tagCheck.contains("Factoid>") || tagCheck.contains("Void>")) System.out.println("Found a factoid or void tag before a root tag! @ %d".formatted(guessedRootTagLocation));
					guessedRootTagLocation -= 1;
					writer.seek(guessedRootTagLocation);
					tagCheck = writer.readLine();
				}
				if (guessedRootTagLocation <= guessedRootTagLimit) {
					System.out.println("No root tag was found before the limit. Attempting lite repair.");
					// After a repair the scan runs again through the END state.
					if (XMLFactoidRepair.repairLite(source)) {
						writer.seek(writer.length());		// Seek to the end in preparation for prepareForFactoids() to reposition us again.
						writerPosition = Position.END;
						prepareForFactoids();
						return;
					} else {
						throw new IOException("No closing root tag was found near the end of the factoid file.");
					}
				}
					
				writer.seek(guessedRootTagLocation);
				
				// Bytes from this point to the end of the file will be overwritten by the next
				// write.
				writerPosition = Position.READYFORFACTOIDS;					// The new cursor position, directly at the </Root> tag, is the place to insert factoids at now.
				break;
			}
		} // switch
		
		// Now, we're ready.
		this.timeOfWriterPosition = source.toFile().lastModified();
	}
}
