/*
 * Wraps one submission stored as an XML factoid file, whose path is built from the world's
 * persistence directory, the submission's status and its ID. The first constructor wraps a source
 * that already exists and takes the ID from its filename. The second fetches the submission data
 * from the web site, records the user and a CRC32 checksum as source properties, and writes the
 * data to a new file. setStatus moves the file to the folder for the new status and rewrites the
 * status attribute inside it. The read methods open an XMLFactoidReader on the shared source.
 */
package org.cymetix.kernal.io.file;

import java.io.File;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.openide.util.Exceptions;
import org.cymetix.api.world.Submission;
import org.cymetix.api.world.World;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.operation.XMLContentBlock;
import org.cymetix.kernal.io.operation.XMLFactoidReader;
import org.cymetix.kernal.io.operation.XMLFactoidRepair.XMLFactoidFileNeedsRepairException;
import org.cymetix.kernal.io.operation.XMLFactoidWriter_RAF;
import org.cymetix.kernal.io.operation.XMLRawContentSnippet;
import org.cymetix.kernal.server.WebSite;

public class SubmissionFile
extends WorldXMLFile
implements Submission
{
    /**
     * The ID is parsed from the source value as a filename. initSourceProperties runs after id and
     * status are assigned because it reads both.
     */
    public SubmissionFile(World world, Status status, Source source)
    throws IOException
    {
        super(world, source);
        
        this.id = Submission.ID.parseFilename(source.getValue());
        this.status = status;

        initSourceProperties();
    }

    /**
     * The path comes from world, status and ID. Properties are set before the writer is opened.
     * The writer then clears the file, initializes it, writes the fetched data as raw XML and
     * closes, in that order.
     */
    public SubmissionFile(World world, Status updatedstatus, ID id)
    throws IOException
    {
        super(world, createSourceNameForSubmission(world, updatedstatus, id));

        this.id = id;
        this.status = updatedstatus;

        initSourceProperties(); 

        String data = WebSite.getSubmissionData(id);
        
        getSource().setProperty("user", System.getProperty("user.name", "User"));
        // The checksum is taken from the data as fetched; getRecordedChecksum later parses this
        // property back. Empty or null data records 0.
        getSource().setProperty("checksum", "" + calculateChecksum(data));
        
        XMLFactoidWriter_RAF writer = new XMLFactoidWriter_RAF(getSource());
        
        writer.clear();
        writer.initialize();
        writer.writeOtherXML(new XMLRawContentSnippet(data));
        writer.close();
    }

    @Override
    public World getWorld()
    {
        return this.world;
    }

    private ID id = null;
    private Status status = null;
    private String user = null;
    private String date = null;
    
    @Override
    public synchronized ID getID()
    {
        return id;
    }

    /**
     * When no status was given, it is parsed lazily from the source's string form and cached.
     */
    @Override
    public synchronized org.cymetix.api.world.Submission.Status getStatus()
    {
        if (status == null && source != null)
            status = Status.parse(source.toString());
        return status;
    }
    
    /**
     * Returns an empty string when no user was recorded, or when the recorded user matches the
     * current system user. The comparison uses the same "User" default as the constructor, so a
     * name is only returned when it differs from the local user.
     */
    public String getUser()
    {
        if (getSource() != null && getSource().getProperty("user") != null)
        {
            if (getSource().getProperty("user").equals(
                    System.getProperty("user.name", "User")))
            {
                return "";
            }
            else
            {
                return getSource().getProperty("user");
            }
        }
        else
        {
            return "";
        }
    }
    
    public String getSubmissionDate()
    {
        if (getSource() != null && getSource().getProperty("submissiondate") != null)
        {
            return getSource().getProperty("submissiondate");
        }
        else
        {
            return "";
        }
    }
    
    @Override
    public String toString()
    {
        return "Submission [" + id + "] @ " + source;
    }
    
    public synchronized XMLFactoidReader getReader()
    throws IOException
    {
        return new XMLFactoidReader(source);
    }
    
    public synchronized XMLContentBlock getContentAsBlock()
    throws IOException
    {
        XMLFactoidReader reader = new XMLFactoidReader(source);
        return reader.readFactoidsAsBlock();
    }

    /**
     * Reads only the first factoid, with listeners that discard citations, voids, subtypes and
     * type links. A repair-needed error is printed, not thrown.
     */
    public synchronized void readHeader()
    throws IOException
    {
        try (XMLFactoidReader reader = new XMLFactoidReader(source))
        {
            reader.addCitationReadListener(cite -> {});
            reader.addVoidReadListener(v -> {});
            reader.addSubTypeReadListener(ost -> {});
            reader.addTypeLinkReadListener(link -> {});
            try
            {
                reader.readFactoid();
            }
            catch (XMLFactoidFileNeedsRepairException ex)
            {
                Exceptions.printStackTrace(ex);
            }
        }
    }
    
    /**
     * An unchanged status returns early. Otherwise the file is moved first, and then the text
     * after the first status=" is replaced up to the next quote. For example, status="A" becomes
     * status="B". If no such attribute exists, the file is moved but its text is left as it was.
     */
    public void setStatus(Submission.Status newStatus)
    throws IOException
    {
        if (status == newStatus)
            return;
        
        status = newStatus;
        
        Source newLocationForNewStatus = createSourceNameForSubmission(world, newStatus, id);
        
        source.moveTo(newLocationForNewStatus);
        
        String content = IOUtilities.loadFileAsString(newLocationForNewStatus);
        
        int valueStart = content.indexOf("status=\"");
        
        if (valueStart >= 0)
        {
            valueStart += "status=\"".length();
            
            int valueEnd = content.indexOf('"', valueStart);
            
            content = content.substring(0, valueStart) + newStatus + content.substring(valueEnd);
            
            IOUtilities.writeStringToFile(newLocationForNewStatus, content);
        }
    }

    public boolean isContentInNeedOfResync()
    {
        return false;
    }

    public void syncContent() 
    {
    }

    public void removeContentFromMyFactoids(MyFactoidsFile myFactoids) 
    {
    }

    /**
     * One factoid is read from the file before the "checksum" property is parsed. A missing or
     * non-numeric property throws NumberFormatException.
     */
    public long getRecordedChecksum()
    throws IOException, NumberFormatException, XMLFactoidFileNeedsRepairException
    {
        new XMLFactoidReader(getSource()).readFactoid();
        return Long.parseLong(getSource().getProperty("checksum"));
    }
    
    /**
     * Null or empty input returns 0. Otherwise the trimmed text is encoded with the platform
     * default charset and run through CRC32, which gives a value from 0 to 2^32-1.
     */
    public final long calculateChecksum(String block)
    throws IOException
    {
        if (block == null || block.length() == 0)
            return 0L;

        byte[] b = block.trim().getBytes();

        Checksum checksum = new CRC32();
        checksum.update(b, 0, b.length);
        return checksum.getValue();
    }

    /**
     * Only USERHOME and FILE protocols are supported; any other protocol throws. The path is the
     * world source string, then "factoids", the lower-cased status and the ID filename, with no
     * separator added after the world source.
     */
    private static Source createSourceNameForSubmission(World world, Status status, ID id)
    {
        switch (world.persistence().source().getProtocol())
        {
            case USERHOME:
            case FILE:
            {
                Source source = new Source(world.persistence().source() + 
                        "factoids" + File.separator + status.toString().toLowerCase() +
                        File.separator + id.toFilename());
                return source;
            }
        }
        
        throw new IllegalArgumentException("Can not create a submission file source. (" + 
                world.persistence().source().getProtocol() + ")");
    }
    
    /**
     * Requires non-null id and status, since both are turned into strings here.
     */
    private void initSourceProperties()
    {
        source.setProperty("world", world.name());
        source.setProperty("generated", "sync");
        source.setProperty("submissionid", id.toString());
        source.setProperty("status", status.toString());
    }
}
