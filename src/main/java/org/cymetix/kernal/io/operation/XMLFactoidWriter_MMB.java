package org.cymetix.kernal.io.operation;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.Note;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.file.Generation;

/**
 * Writes factoids straight into a memory-mapped view of the file. One "</Root>" is kept after the
 * last entry, and new entries go just before it.
 */
@Deprecated
public class XMLFactoidWriter_MMB extends XMLFactoidWriter implements AutoCloseable {

    private final Charset encoding = StandardCharsets.UTF_8;

    private final String indent = "    ";

    final Source source;

    MappedByteBuffer memorymappedbuffer;

    // the size by which we always increase the buffer in case
    // we need to add more to the file
    final int incrementofmargin = 15 * 1024;

    // the size of the minimal margin we want at the end of the file
    // if we have less than that then we will increase
    final int minimalmargin = 2 * 1024;

    public XMLFactoidWriter_MMB(Source source) throws IOException {
        super();
        this.source = source;
        RandomAccessFile raf = new RandomAccessFile(source.toFile(), "rw");
        // Mapping READ_WRITE past the end grows the file: a 100-byte file becomes 100 + 15360 =
        // 15460 bytes.
        memorymappedbuffer = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, raf.length() + incrementofmargin);
    }

    public void initialize() throws IOException {
        // clear() sets the position to 0 and the limit to the whole mapping, so the header
        // overwrites the file from its first byte.
        memorymappedbuffer.clear();
        String rrcontext = "";
        for(Object po : source.getPropertyNames()){
            String ps = (String)po;
            String pv = source.getProperty(ps);
            rrcontext += ps+"=\""+pv+"\" ";
        }
        memorymappedbuffer.put(("<?xml version=\"1.0\" encoding=\""+encoding+"\" ?>\n").getBytes(encoding));
        memorymappedbuffer.put(("<?rr-context "+rrcontext+" ?>\n").getBytes(encoding));
        memorymappedbuffer.put("<!--\n".getBytes(encoding));
        memorymappedbuffer.put("     These are the factoids that you have created.\n".getBytes(encoding));
        try{
            // A failure to classify the source is only printed, and the header is still finished
            // without the mode-specific lines.
            switch(Generation.parseSource(source)){
                case SYNC:{
                    memorymappedbuffer.put("     You can not edit these factoids directly because they are just a local copy of the version on\n".getBytes(encoding));
                    memorymappedbuffer.put("     the web site. You may check the status, edit, or withdraw these submissions at:\n".getBytes(encoding));
                    memorymappedbuffer.put("         http://www.factoid-portal.example/projects/submission.jsp\n".getBytes(encoding));
                }break;
                case MANUAL:{
                    memorymappedbuffer.put("     You can edit this file directly, but you must be careful to keep the format and encoding correct.\n".getBytes(encoding));
                }break;
                case AUTO:{
                    memorymappedbuffer.put("     You can edit this file directly, but you must be careful to keep the format and encoding correct.\n".getBytes(encoding));
                }break;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        memorymappedbuffer.put("     \n".getBytes(encoding));
        memorymappedbuffer.put("-->\n".getBytes(encoding));
        // The position ends after these bytes, past "</Root>", so the first write finds its
        // injection point by searching backward.
        memorymappedbuffer.put("<Root>\n\n\n</Root>\n          ".getBytes(encoding));
        memorymappedbuffer.force();
    }

    @Override
    public void close() throws IOException {
    }

    public void writeFactoid(final Factoid factoid) throws IOException {
        writeFactoid(factoid.object, factoid.date, factoid.content, factoid.citation.cite, factoid.notes);
    }

    public void writeFactoid(final Name object, final CalendarDate date, final String content, final String cite, final List<Note> notes) throws IOException {
        byte[] data = getXMLForFactoidPieces(object,date,content,cite,notes).getBytes(encoding);
        moveToInjectionPoint();
        ensureEnoughMargin(data.length);
        // The new content overwrites the old "</Root>" line in place, and a fresh closing tag is
        // written after it.
        memorymappedbuffer.put(data);
        memorymappedbuffer.put("\n".getBytes(encoding));
        int endPosition = memorymappedbuffer.position();
        memorymappedbuffer.put("\n</Root>\n          ".getBytes(encoding));
        // Leaving the position just before "\n</Root>" lets the next moveToInjectionPoint return
        // at once, so consecutive writes append in order.
        memorymappedbuffer.position(endPosition);
    }

    @Override
    public void writeOtherXML(XMLRawContentSnippet xml)throws IOException
    {
        moveToInjectionPoint();
        ensureEnoughMargin(xml.length());
        memorymappedbuffer.put(xml.indent(indent.length()).toString().getBytes(encoding));
        memorymappedbuffer.put("\n".getBytes(encoding));
        int endPosition = memorymappedbuffer.position();
        memorymappedbuffer.put("\n</Root>\n          ".getBytes(encoding));
        memorymappedbuffer.position(endPosition);
    }

    public void deleteFactoid(final Factoid factoid) throws IOException {
        // Built the same way writeFactoid builds it, then matched with whitespace ignored, so both
        // the one-line and the multi-line layouts are found.
        final String factoidXml = getXMLForFactoidPieces(factoid.object,factoid.date,factoid.content,factoid.citation.cite,factoid.notes).trim();
        int openFactoidTagLocation = seek(factoidXml, true);
        // The end is exclusive: the start of "</Factoid>" plus its 10 bytes.
        int closeFactoidTagLocation = seek("</Factoid>", openFactoidTagLocation) + "</Factoid>".getBytes(encoding).length;
        if(openFactoidTagLocation > -1 && closeFactoidTagLocation > -1 && closeFactoidTagLocation > openFactoidTagLocation){
            erase(openFactoidTagLocation, closeFactoidTagLocation);
        }else{
            throw new IOException("No factoid was found.");
        }
        // Position 0 makes the next write's isPositionFor check fail, so that write falls back to
        // the backward search for "</Root>".
        memorymappedbuffer.rewind();
        memorymappedbuffer.force();
    }

    /**
     * Moves the position to the start of the line holding the last "</Root>"
     * in the buffer, where new content is injected. Nothing moves if the
     * position already stands before "\n</Root>".
     *
     * If it can not find </Root> it writes one at the current position and
     * moves to just after the last line break.
     *
     * @throws IOException If it can not find either the </Root> or at least the \n
     */
    private void moveToInjectionPoint() throws IOException {
        if(isPositionFor("\n</Root>")) return;
        // The search starts at the limit, so it also covers margin bytes beyond the written XML.
        int injectionPoint = seekBackward("</Root>");
        if( injectionPoint > 0 ){
            // find the start of the line
            injectionPoint = seekBackward("\n",injectionPoint) + 1;
            memorymappedbuffer.position(injectionPoint);
        }else{
            // Offset just after the last newline; the closing tag goes at the current position
            // before the position moves there.
            injectionPoint = seekBackward("\n") + 1;
            if (injectionPoint > 0){
                memorymappedbuffer.put("</Root>\n          ".getBytes(encoding));
                memorymappedbuffer.position(injectionPoint);
            }else{
                throw new IOException("Corrupted file has major data problems.");
            }
        }
    }

    /**
     * It makes sure that their is more than a minimal margin left
     * before we get to the end of the file.
     *
     */
    private void ensureEnoughMargin(int sizeOfNewContent) throws IOException {
        // For position 10000, content 500 and limit 12000, 10000 + 500 + 2048 is not below 12000,
        // so the limit rises to 12000 + 500 + 15360 = 27860, and the file is mapped again that
        // long, as a mapping can not grow past its capacity.
        if(memorymappedbuffer.position() + sizeOfNewContent + minimalmargin < memorymappedbuffer.limit()) return;
        int position = memorymappedbuffer.position();
        try(RandomAccessFile raf = new RandomAccessFile(source.toFile(), "rw")){
            memorymappedbuffer = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, memorymappedbuffer.limit() + sizeOfNewContent + incrementofmargin);
        }
        memorymappedbuffer.position(position);
    }

    /**
     * Searches forward from the start of the buffer for the passed string.
     *
     * @param s the string or pattern to seek
     * @return the position where the match starts, else -1
     */
    private int seek(final String s){
        return seek(s,0,false);
    }

    private int seek(final String s,final boolean skipWhitespaceDuringSeekMatch){
        return seek(s,0,skipWhitespaceDuringSeekMatch);
    }

    /**
     * Searches forward from the given position for the passed string.
     *
     * @param s the string or pattern to seek
     * @return the position where the match starts, else -1
     */
    private int seek(final String s,int startingPosition){
        return seek(s, startingPosition,false);
    }

    private int seek(String s, int startingPosition,final boolean skipWhitespaceDuringSeekMatch){
        // A start of -1, as passed after a failed search, scans from offset 0.
        if(startingPosition < 0) startingPosition = 0;
        // Whitespace is removed from the pattern here and skipped in the buffer below, so only
        // non-whitespace bytes must agree.
        if(skipWhitespaceDuringSeekMatch) s = s.replace(" ","").replace("\t","").replace("\n","").replace("\r","");
        final byte[] sb = s.getBytes(encoding);
        int numOfBytesMatchedSoFar = 0;
        int positionWherePotentialMatchStarts = 0;
        // Relative gets move the position, which is left just past a match, or at the limit when
        // there is none.
        memorymappedbuffer.position(startingPosition);
        while(memorymappedbuffer.hasRemaining()){
            byte b = memorymappedbuffer.get();
            if(skipWhitespaceDuringSeekMatch && Character.isWhitespace(b)) continue;
            if(sb[numOfBytesMatchedSoFar] == b){
                // get() has already stepped past this byte, so the match start is one back.
                if(numOfBytesMatchedSoFar == 0) positionWherePotentialMatchStarts = memorymappedbuffer.position()-1;
                numOfBytesMatchedSoFar++;
                if(numOfBytesMatchedSoFar == sb.length) return positionWherePotentialMatchStarts;
            }else{
                numOfBytesMatchedSoFar = 0;
                positionWherePotentialMatchStarts = -1;
            }
            System.out.print("["+Character.toString(b & 0xFF)+"]"+numOfBytesMatchedSoFar+" ");
        }
        return -1;
    }

    /**
     * Searches backward from the end of the buffer for the passed string.
     * The position of the buffer is not changed.
     *
     * @param s the string or pattern to seek
     * @return the position where the match starts (else -1)
     */
    private int seekBackward(String s){
        return seekBackward(s,memorymappedbuffer.limit()-1);
    }

    /**
     * Searches backward from the given point for the passed string.
     * The position of the buffer is not changed.
     *
     * @param s the string or pattern to seek
     * @param startingPoint the point in the file to start searching backwards from
     * @return the position where the match starts (else -1)
     */
    private int seekBackward(String s, int startingPoint){
        final byte[] sb = s.getBytes(encoding);
        int numOfBytesMatchedSoFar = 0;
        int indexWherePotentialMatchConcludes = 0;
        // Compares against the pattern's last byte first and walks toward 0, returning the offset
        // of the pattern's first byte. Absolute get leaves the position untouched.
        for(int position=startingPoint;position>=0;position--){
            final byte b = memorymappedbuffer.get(position);
            if(sb[sb.length-1-numOfBytesMatchedSoFar] == b){
                if(numOfBytesMatchedSoFar == 0) indexWherePotentialMatchConcludes = position;
                numOfBytesMatchedSoFar++;
                if(numOfBytesMatchedSoFar == sb.length) return position; // found it
            }else{
                // failed condition stays where it is
                numOfBytesMatchedSoFar = 0;
                indexWherePotentialMatchConcludes = -1;
            }
        }
        return -1;
    }

    /**
     * This method will erase everything in the file from start to
     * up until end.  The file length does not change.
     *
     * @param start the beginning of the data to erase
     * @param end the very next byte after the data to be erased
     */
    private void erase(int start, final int end){
        // erase(100, 110) writes ten spaces over offsets 100 to 109, and nothing is shifted.
        memorymappedbuffer.position(start);
        while(memorymappedbuffer.position() < end){
            memorymappedbuffer.put(" ".getBytes(encoding));
        }
    }

    /**
     * Takes a string to match against the current position of the memorymappedbuffer
     * and tries to match it up to that position.
     *
     * @param s the String to match
     * @return true if the string s matches the content immediately after the current position, else false
     */
    private boolean isPositionFor(final String s){
        int numOfBytesMatchedSoFar = 0;
        int initialPosition = memorymappedbuffer.position();
        // Position 0 never counts as a match.
        if(initialPosition == 0) return false;
        final byte[] sb = s.getBytes(encoding);
        // The position is restored only on a full match; on a mismatch it stays past the compared
        // bytes.
        while(sb[numOfBytesMatchedSoFar] == memorymappedbuffer.get() && memorymappedbuffer.hasRemaining()){
            numOfBytesMatchedSoFar++;
            if(numOfBytesMatchedSoFar == sb.length){
                memorymappedbuffer.position(initialPosition);
                return true;
            }
        }
        return false;
    }

    private String getXMLForFactoidPieces(final Name object, final CalendarDate date, String content, final String cite, final List<Note> notes){
        // Entities are escaped only for content starting with "[Text]", ignoring leading
        // whitespace; other content is written as given.
        if(content.trim().startsWith("[Text]")) content = content.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
        String xmlObject = "";
        String xmlDate = "";
        String xmlCite = "";
        String xmlNote = "";
        if(object != null) xmlObject = "object=\""+object+"\" ";
        if(date != null) xmlDate = "date=\""+date.toString()+"\" ";
        if(cite != null) xmlCite = "cite=\""+cite+"\" ";
        // Only the first note is written.
        if(notes != null && !notes.isEmpty()) xmlNote = " "+notes.get(0).toXMLFormat();
        // Content under 75 characters stays on one line. Longer content goes on its own line
        // indented eight spaces, with the close tag indented four.
        if(content.length() < 75){
            return indent+"<Factoid "+xmlObject+xmlDate+xmlCite+"> "+content+xmlNote+" </Factoid>";
        }else{
            return indent+"<Factoid "+xmlObject+xmlDate+xmlCite+">\n        "+content+xmlNote+"\n    </Factoid>";
        }
    }
}
