package org.cymetix.kernal.io.operation;

import java.io.IOException;
import java.util.List;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.Note;

/**
 * Base for writers that add, remove and pass through XML in a factoid file. Because close is
 * declared here, implementations fit try-with-resources.
 */
public abstract class XMLFactoidWriter implements AutoCloseable {

    public XMLFactoidWriter(){ }

    public abstract void initialize() throws IOException;

    @Override
    public abstract void close() throws IOException;

    public abstract void writeFactoid(Factoid factoid) throws IOException;

    public abstract void writeFactoid(Name object, CalendarDate date, String content, String cite, List<Note> notes) throws IOException;

    /**
     * Writes a raw XML snippet that is not a factoid into the output.
     *
     * @param xml the snippet to write
     * @throws IOException if the snippet can not be written
     */
    public abstract void writeOtherXML(XMLRawContentSnippet xml) throws IOException;

    public abstract void deleteFactoid(Factoid factoid) throws IOException;

}
