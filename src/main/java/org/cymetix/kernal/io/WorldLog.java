package org.cymetix.kernal.io;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;

public class WorldLog
{
	
	/** The world for which this object is logging messages and events. */
	private final World world;


	/** Its purpose is to log a simple record of events occurring in the world engine. */
	private final Logger logger;
	
	
	/** The list of world events held by this log. */
	private final List<WorldEvent> eventList = new ArrayList<>();
	
	 /** For plain text formatting of a log event. */
	private SimpleFormatter eventFormat = new SimpleFormatter()
	{
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	 	
		@Override public String format(LogRecord record)
		{
			// Each record becomes one line: the short date and time, a space, the message, then a
			// newline.
			return df.format(new Date(record.getMillis())) + " " + record.getMessage() + "\n" ;
		}
	};

	private Source source = null;

	/** Constructs a log for the given world that writes to a file with the given
	 * file name inside the world's directory. The baseline world gets no log file. */
	public WorldLog(World world, String logFileName)
	{
		this.world = world;
		// Create a logger that writes to a file
		this.logger = Logger.getLogger("org.cymetix.kernal.world.World [" 
				+ world + "][" + logFileName.substring(logFileName.indexOf('/')+1) + "]");

		// Set it to the lowest severity. Write everything unconditionally.
        this.logger.setLevel(Level.ALL);

        // Don't write to a file for the baseline world
        if(world.isBaseline())
        	return;
        
        // Reached only for non-baseline worlds. For the baseline world, source stays null and no
        // file handler is added.
        try
        {
        	this.source = createValidSource(logFileName);

			// The pattern has no %g and the count is 5, so FileHandler appends the generation. It
			// writes source.0 through source.4, rotating at about 400,000 bytes each and appending
			// across runs. That is why getEventsAsText also tries ".0" and ".1".
			final Handler handler = new FileHandler(this.source.toString(), 
					400000, 5, true);
			handler.setFormatter(eventFormat);
			this.logger.addHandler(handler);
        }
        catch (Exception e) 
        {
        	// On failure the logger has no file handler, and messages go only to parent handlers.
        	this.logger.severe(() -> "Unable to create a file log to record" 
    				+ " the actions of the world engine for [" + world + "].");
    		e.printStackTrace();
        }
	}

	/** Builds the source of the log file inside the world's directory, creating
	 * the world's directory structure first if it doesn't exist.
	 * @throws IOException */
	private Source createValidSource(String logFileName) throws IOException
	{
        // If there were issues with making the path, try again now.
		if(!world.persistence().source().exists())
        	WorldManagementUtilities.validateWorldDirectoryStructure(world);
        
        String path = world.persistence().source().toString();
        // A leading slash before a drive letter is dropped, e.g. "/C:/worlds/Earth" becomes
        // "C:/worlds/Earth".
        if(path.startsWith("/C:"))
        	path = path.substring(1);
        if(!path.endsWith(File.separator))
        	path = path+File.separator;
        path += logFileName;
        return new Source(path);
	}
	
	/** Writes an info message to the log. This method is synchronized so that
	 * concurrent threads writing to the log never intermingle.  */
	public synchronized void logEvent(String m)
	{
		this.logger.info(m);
	}
	
	/** Writes the string representation of the indicated event to the log. This 
	 * method is synchronized so that concurrent threads writing to the log never 
	 * intermingle. */
	public synchronized void logEvent(WorldEvent e)
	{
		
        // World event loading-related exceptions
        if(e instanceof WorldEvent.WorldInjectionExceptionEvent || 
          e instanceof WorldEvent.WorldLoadedExceptionEvent)
        {
    		this.logger.severe(e.toString());
    		this.eventList.add(e);
        }

        // Otherwise, info where the WorldEvent toString() is useful
    	// Skip over high volume events with messages not amenable to
    	// readable delineation in the log by event type (progress events
    	// and object injection events, for now).
        else
        {
            // Progress and injection events are skipped entirely, not even logged at a finer
            // level.
            if(!(e instanceof WorldEvent.WorldProgressEvent || 
            		e instanceof WorldEvent.WorldInjectionEvent))
        	{
        		this.logger.info(e.toString());
        		this.eventList.add(e);
        	}
        }
 	}
	
	/** Returns the list of events held by this log. */
	public synchronized List<WorldEvent> getEvents()
	{
		return this.eventList;
	}

	/** Gets a string representing what's been recorded in the log file. If the
	 * file can't be read, the rotated files ending in .0 and then .1 are tried.
	 * @throws IOException
	 * @see #logEvent(String) */
	public synchronized String getEventsAsText() throws IOException
	{
		// Each read falls back to the next file. Only the last attempt's IOException reaches the
		// caller.
		try
		{
			return IOUtilities.loadFileAsString(this.source);
		} 
		catch (IOException firstException)
		{
			try
			{
				return IOUtilities.loadFileAsString(new Source(source + ".0"));
			}
			catch(IOException secondException)
			{
				return IOUtilities.loadFileAsString(new Source(source + ".1"));
			}
		}
	}

	public synchronized Source getSource()
	{
		return this.source;
	}
	
	@Override
	public String toString()
	{
		return "Log for world [" + this.world.name() + "]";
	}
	
}
