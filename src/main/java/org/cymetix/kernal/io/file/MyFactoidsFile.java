/*
 * Keeps the user's factoid file for one world and writes each edit straight into it. Every public
 * operation holds this object's lock and opens a fresh XMLFactoidWriter_RAF on the inherited
 * source, closing it before returning. Edits through one instance therefore never overlap. The
 * constructor makes sure the file exists and is initialized before any write. Drafts and syncing
 * read the whole content between the Root tags as one block, and syncing may rewrite the file from
 * scratch.
 */
package org.cymetix.kernal.io.file;

import java.io.File;
import java.io.IOException;

import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Style;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.world.World;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.WorldManagementUtilities;
import org.cymetix.kernal.io.operation.XMLContentBlock;
import org.cymetix.kernal.io.operation.XMLFactoidReader;
import org.cymetix.kernal.io.operation.XMLFactoidWriter_RAF;
import org.cymetix.kernal.io.operation.XMLRawContentSnippet;

/**
 * The user's own factoids for one world, kept in factoids/MyFactoids.xml under the world's
 * folder. Every edit is written forward into the file at once: factoids, voids, subtypes and
 * citations are appended before the closing Root tag, and a deleted factoid is blanked out.
 */
public class MyFactoidsFile
extends WorldXMLFile
{
    private static final String FILENAME = "MyFactoids.xml";

    /**
     * Opens the world's MyFactoids.xml, creating the world's folders and an empty file when they
     * are not there yet.
     */
    public MyFactoidsFile(World world)
    throws IOException
    {
        // The file's path is the world's persistence source followed by factoids/MyFactoids.xml.
        super(world, new Source(world.persistence().source() + "factoids" + File.separator + FILENAME));

        source.setProperty("world", world.name());
        source.setProperty("generated", "manual");

        if (!source.exists())
        {
            // The world's folders are checked before the writer creates the file, so the factoids
            // folder is there when it is opened.
            WorldManagementUtilities.validateWorldDirectoryStructure(world);

            try (XMLFactoidWriter_RAF writer = new XMLFactoidWriter_RAF(source))
            {
                // The file is cleared before initialize writes its opening content.
                writer.clear();
                writer.initialize();
            }
        }
    }

    /**
     * Writes the factoid forward into the file. With null nothing is added; the file is only
     * checked to be ready for the next write.
     */
    public synchronized void writeFactoid(Factoid factoid)
    throws IOException
    {
        // The writer is opened and closed even for null, which is how the file is checked.
        try (XMLFactoidWriter_RAF writer = new XMLFactoidWriter_RAF(source))
        {
            if (factoid != null)
                writer.writeFactoid(factoid);
        }
    }

    public synchronized void deleteFactoid(Factoid factoid)
    throws IOException
    {
        try (XMLFactoidWriter_RAF writer = new XMLFactoidWriter_RAF(source))
        {
            writer.deleteFactoid(factoid);
        }
    }

    /**
     * Voids, subtypes and citations are not factoids, so each goes in as raw XML through
     * writeOtherXML.
     */
    public synchronized void writeVoid(org.cymetix.api.data.Void factoidVoid)
    throws IOException
    {
        writeOtherXML(factoidVoid.toXMLFormat());
    }

    public synchronized void writeSubType(RRObjectSubType subtype)
    throws IOException
    {
        writeOtherXML(subtype.toXMLFormat());
    }

    public synchronized void writeSubType(RRObjectSubType subtype, Style style)
    throws IOException
    {
        writeOtherXML(subtype.toXMLFormat(style));
    }

    /**
     * A citation without a cite key can not be referred to by a factoid, so it is refused.
     */
    public synchronized void writeCitation(Citation citation)
    throws IOException, ProposalException
    {
        // Null citations and blank keys such as "  " are refused before anything is written.
        if (citation == null || citation.cite == null || citation.cite.isBlank())
            throw new ProposalException("A citation needs a cite key before it can be saved.");

        writeOtherXML(citation.toXMLFormat());
    }

    /**
     * This method is not synchronized itself; every caller shown holds the lock.
     */
    private void writeOtherXML(String xml)
    throws IOException
    {
        try (XMLFactoidWriter_RAF writer = new XMLFactoidWriter_RAF(source))
        {
            writer.writeOtherXML(new XMLRawContentSnippet(xml));
        }
    }

    /**
     * A draft holding a copy of everything between the Root tags.
     */
    public synchronized SubmissionDraft createDraftSubmission()
    throws IOException
    {
        // The draft takes the block as it stands in the file, so edits not yet written are not in
        // it.
        return new SubmissionDraft(world, new XMLFactoidReader(source).readFactoidsAsBlock());
    }

    /**
     * Removes from this file every element that the submission holds in the same form, and
     * rewrites the file with what is left.
     *
     * @return the number of elements removed
     */
    public synchronized int syncWithSubmission(SubmissionFile submission)
    throws IOException
    {
        XMLContentBlock mine = new XMLFactoidReader(source).readFactoidsAsBlock();

        int removed = 0;
        for (XMLRawContentSnippet snippet : submission.getContentAsBlock())
        {
            // Each snippet of the submission removes at most one equal snippet from the local
            // block, and only successful removals are counted.
            if (mine.remove(snippet))
                removed++;
        }

        // When nothing matched, the file is left as it is.
        if (removed > 0)
        {
            // Empty the file, so the writer starts it again with a new header.
            IOUtilities.writeStringToFile(source, "");

            try (XMLFactoidWriter_RAF writer = new XMLFactoidWriter_RAF(source))
            {
                // initialize comes first, so the remaining elements follow a fresh header. When
                // none remain, the file holds only that start.
                writer.initialize();
                if (mine.toString().length() > 0)
                    writer.writeOtherXML(new XMLRawContentSnippet(mine.toString()));
            }
        }

        return removed;
    }
}
