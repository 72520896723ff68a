package org.cymetix.kernal.io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.cymetix.api.world.Submission;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.api.world.WorldListener;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.file.CommandLineParameters;
import org.cymetix.manager.WorldTimelineManager;
import org.cymetix.manager.display.DisplayPositionAction;

public class WorldManagementUtilities
{
	
	private static final Logger log = 
			Logger.getLogger(WorldManagementUtilities.class.getName());

	/** User preferences for information about worlds. */
	private static final Preferences knownworlds = 
			IOUtilities.getPreferences(WorldManagementUtilities.class);

	/** Stores a reference to the request given when the program starts up,
	 * consumed by {@link #initialize(CommandLineParameters)}.
	 * @see #setStartupRequest(CommandLineParameters) */
	private static CommandLineParameters startupRequest = null;

	/** Indicates whether {@link #initialize(CommandLineParameters)} has started 
	 * at program startup. */
	private static boolean startupInitializationStarted = false;

	/** Sets the parameters provided to this method as the startup request. This
	 * method must be called before the {@link #initialize(CommandLineParameters)}
	 * method to take effect. */
	public static synchronized boolean setStartupRequest(CommandLineParameters args)
	{
		// If initialization has already started, ignore.
		if(startupInitializationStarted)
			return false;
		
		startupRequest = args;
		
		// Tell the caller the request was accepted.
		return true;
	}

	/** Creates a snapshot of the value for the command-line parameters for program
	 * startup and sets an indicator that later changes are too late. */
	private static synchronized CommandLineParameters consumeStartupRequest()
	{
		startupInitializationStarted = true;
		CommandLineParameters request = startupRequest;
		startupRequest = null;
		return request;
	}

	/** Registers the known worlds, selects the world to use and loads it.
	 * @param args - parameters whose world is used if the startup request
	 * 		doesn't name one; otherwise the most recently used world (if
	 * 		preferred) or the baseline world is used.*/
	public static Optional<CommandLineParameters> initialize(CommandLineParameters args)
	{
		// The request is consumed first, so any later setStartupRequest returns false and the
		// request is used only once.
		CommandLineParameters request = consumeStartupRequest();
		
		try
		{
			// args must be non-null, because args::world is bound in the chain below even when the
			// request names a world. The argument to the final orElse is evaluated every time, so
			// preferences are read even when a world was named.
			Directory.addWorlds(identifyKnownWorlds());
			
			// Prefer the startup request's world, then the argument's world, then
			// the most recently used world if preferred, then the baseline world.
			World best = Optional.ofNullable(request)
					.flatMap(CommandLineParameters::world)
					.or(args::world)
					.orElse(mostRecentWorldIfPreferred().orElse(Directory.getBaselineWorld()));
					
			Directory.setCurrentWorld(best);
			// The listener is registered before load() so the WorldLoadedEvent can't be missed,
			// and it removes itself on that event.
			best.addWorldListener(new WorldListener()
				{
					@Override public void worldChanged(WorldEvent e)
					{
						if(e instanceof WorldEvent.WorldLoadedEvent)
							best.removeWorldListener(this);
					}
				});
			best.persistence().load();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Return the command line arguments sent to the program to the top level
		// panel for later parsing as URL actions, if present
		return Optional.ofNullable(request);
	}

	/** Records in the Java preferences system the name and location of the world selected.
	 * @param w the world */
	public static void recordMostRecentWorld(World w)
	{
		// Record the name of the world most recently used
		try
		{
			knownworlds.put("MostRecentWorld", w.name());
			// Keys take the form "World [name]" or "World [name] project", and each maps to the
			// world's path. identifyKnownWorlds reads both by their "World [" prefix.
			knownworlds.put("World [" + w.name() + "]" 
					+ (w.isProject() ? " project" : ""), w.persistence().source().toString());
		}
		catch(Exception e)
		{
			// Preferences mechanism not working at all or expected value
			// 		not found, do nothing.
		}
	}

	/** Gets the World object for the user's most recently used world. If the
	 * user's preferences don't have a record of the world, the world named
	 * Reality is looked up; if none is found, an empty Optional is returned.
	 * @see #recordMostRecentWorld(World) */
	public static Optional<World> mostRecentWorld()
	{
		// Find the name of the world most recently used, otherwise use Reality.
		try
		{
			// Use Java preferences to determine what was last used.
			String name = knownworlds.get("MostRecentWorld", "Reality");
			// When nothing was recorded, the name "Reality" is looked up.
			return Directory.getWorldForName(name);
		}
		catch(Exception e)
		{
			// Preferences mechanism not working at all or expected value
			// 		not found, do nothing.
		}

		return Optional.empty();
	}

	public static Optional<World> mostRecentWorldIfPreferred()
	{
		if(reloadMostRecentWorldUponStartup())
			return mostRecentWorld();
		else
			return Optional.empty();
	}

	public static boolean reloadMostRecentWorldUponStartup()
	{
		// When no policy has been stored, the default is to reload.
		return knownworlds.getBoolean("reloadMostRecentWorld", true);
	}

	public static void reloadMostRecentWorldUponStartup(boolean newPolicy)
	{
		knownworlds.putBoolean("reloadMostRecentWorld", newPolicy);
	}

	public static Optional<DisplayPositionAction> mostRecentDisplayPosition()
	{
		try
		{
			String urlQuery = IOUtilities.getPreferences(WorldTimelineManager.class)
					.get("displayPosition", null);
			// A null query is passed when no position is stored. Any exception from parsing yields
			// an empty Optional.
			return Optional.ofNullable(DisplayPositionAction.fromURLQuery(urlQuery));
		}
		catch(Exception e)
		{}
		
		return Optional.empty();
	}

	public static Optional<DisplayPositionAction> mostRecentDisplayPositionIfPreferred()
	{
		try
		{
			boolean reloadRecentDP = IOUtilities.getPreferences(WorldTimelineManager.class)
					.getBoolean("reloadMostRecentDisplayPosition", true);
			if(!reloadRecentDP)
				return Optional.empty();
			else
				return mostRecentDisplayPosition();
		}
		catch(Exception e)
		{
			return Optional.empty();
		}
	}
	
	/** Scans the Java preferences system for the list of worlds that were open
	 * previously and the standard worlds directory for installed worlds.
	 * Creates a list of those worlds so that they can be accessed through
	 * user interface components. */
	public static List<World> identifyKnownWorlds()
	{
		final ArrayList<World> identifiedWorlds = new ArrayList<>();
		
		boolean identifiedRealityWorkingCopy = false;

		// 1. Scan the Java preferences system for the list of worlds that
		// 		were open previously.
		log.info("Identifying worlds that were open previously...");
		try
		{
			for(String key : knownworlds.keys())
			{
				try
				{
					// Ignore miscellaneous settings from this class
					if(!key.startsWith("World ["))
						continue;
					
					// Any failure in this block, including a name that validateWorldName rejects,
					// skips only this key. Names already registered in Directory and "Reality" are
					// rejected, so they are never re-identified from preferences.
					Source source = new Source(knownworlds.get(key, null));
					String worldname = determineWorldName(source.toFile());
					validateWorldName(worldname);
					World w = new World(worldname, null, source);

					// Supercedes "My Working Copy" convention
					if(worldname.equals("My Working Copy"))
						identifiedRealityWorkingCopy = true;
					
					// But prevent the baseline world from 
					// being identified here
					else
					if(worldname.equals("baseline"))
						continue;
					
					log.info(() -> "Identified world: " + w.name());
					if(!identifiedWorlds.contains(w))
						identifiedWorlds.add(w);
				}
				catch(Exception e)
				{
					// Skip over the preference if it isn't accessible
				}
			}
		}
		catch(BackingStoreException bse)
		{
			bse.printStackTrace();
		}
		
		
		// 2. Examine the file system where worlds get installed, skipping
		//		worlds already identified in (1).
		log.info("Identifying worlds installed in standard locations on the local system...");
		try
		{
			File worldDir = IOUtilities.getWorldsPath().toFile();
			// list() returns null when the path is not a directory. The resulting exception lands
			// in the outer catch and ends this scan.
			for(String worldname : worldDir.list())
			{
				try
				{
					validateWorldName(worldname);
					World w = new World(worldname, null, IOUtilities.getWorldsPath());

					// Duplicates are matched by name here, while the preferences pass relies on
					// World.equals.
					boolean isAlreadyIdentified = identifiedWorlds.stream()
							.anyMatch(w1 -> w1.name().equals(worldname));
					
					// Supercedes "My Working Copy" convention
					identifiedRealityWorkingCopy = worldname.equals("My Working Copy");
					
					log.info(() -> "Identified world: " + w.name() + (isAlreadyIdentified ? " (already identified)" : ""));
					if(!isAlreadyIdentified)
						identifiedWorlds.add(w);
				}
				catch(IllegalArgumentException e)
				{
					// Skip over the directory
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch(IOException | SecurityException e)
		{
			// The directory doesn't exist
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}


		return identifiedWorlds;
	}
	
	
	/** Cleans up the preferences system so that the world doesn't
	 * try to load upon subsequent launches. 
	 * @see #recordMostRecentWorld(World) */
	public static void forgetKnownWorld(World w)
	{
		// The baseline world has no preference key to remove.
		if(w.isBaseline())
			return;
		
		try
		{
			log.info(() -> "Closing world [" + w.name() + "]");
			knownworlds.remove("World [" + w.name() + "]"
					+ (w.isProject() ? " project" : ""));
		}
		catch(Exception e)
		{
			// do nothing
		}
	}
	
	
	public static void validateWorldName(String name)
		throws IllegalArgumentException
	{
		// Recognize the initial main world so the user can't
		// duplicate it.
	    if(name.equals("Reality") || name.equals("Reality"))
	    	throw new IllegalArgumentException(
	    			"The world name you've chosen is already in use.");

		// Recognize a tutorial world so the user can't
		// duplicate it.
	    if(name.equals("Tutorial") || name.equals("Tutorial"))
	    	throw new IllegalArgumentException(
	    			"The world name you've chosen is reserved for use by tutorials.");
	
		if(name.startsWith("."))
			throw new IllegalArgumentException(
					"The world name you've chosen has an invalid" +
					" starting period character.");
		
		for(World w : Directory.getWorlds())
			if(name.equals(w.name()))
	    	throw new IllegalArgumentException(
	    			"The world name you've chosen is already in use.");
		
		// Invalid filesystem and configuration file characters and
		// UI component characters that might cause problems.
		CharSequence[] badItems = { 	
				"/", ",", "\"", "'", ".", ":", "..", "\\", 
				"&", "+", "?", "!", "<", ">", "%", 
				"=",
				"~",
				"@",
				"_"
				};
		
		// These are substring tests, so "My_World" fails on "_" while spaces are allowed, e.g. "My
		// Working Copy".
		for(CharSequence s : badItems)
			if(name.contains(s))
				// The message doesn't tell which of the invalid characters
				// caused the error.
				throw new IllegalArgumentException(
						"The world name you've chosen has an invalid character.");		
	}
	
	/** Determines the name of the world for the directory structure provided by
	 * reading the directory provided while also determining its validity in the
	 * process. If the directory does not represent a valid world directory 
	 * structure, an IllegalArgumentException is thrown. */
	public static String determineWorldName(File pathname)
		throws IllegalArgumentException
	{
		// The catch below also catches the two IllegalArgumentExceptions thrown inside this try.
		// Every failure therefore surfaces with the permissions message.
		try
		{
			if(!pathname.exists() || !pathname.canRead() || !pathname.canWrite())
				throw new IllegalArgumentException(
						"The directory structure has a file read/write permissions problem.");
				
			// Only the factoids subdirectory is required here. isValidWorldDirectoryStructure also
			// requires MyFactoids.xml.
			if(!new File(pathname + File.separator + "factoids" + File.separator).exists())
				throw new IllegalArgumentException(
						"The directory is not the top of the world's" +
						" directory structure.");
				
			// Otherwise, the world name is the last element of the directory's path.
			String path = pathname.getAbsolutePath();
			// A trailing separator is trimmed first, so "/worlds/Earth/" yields "Earth" rather
			// than "".
			if(path.endsWith(File.separator))
				path = path.substring(0, path.length()-File.separator.length());
			return path.substring(path.lastIndexOf(File.separator)+1);
		}
		catch (Exception e)
		{
			// Another issue when trying to access the file system.
			throw new IllegalArgumentException(
					"The directory structure has a file read/write permissions problem.");
		}
	}

	/** Determines whether the file path provided corresponds
	 * to a directory with factoids subdirectory(ies) and 
	 * MyFactoids.xml. 
	 * @see #validateWorldDirectoryStructure(File)
	 * @see #determineWorldName(File) */
	public static boolean isValidWorldDirectoryStructure(File pathname)
	{
		try
		{
			if(!pathname.exists() || !pathname.canRead() || !pathname.canWrite())
				return false;
				
			if(new File(pathname + File.separator 
					+ "factoids" + File.separator).exists() &&
				new File(pathname + File.separator 
						+ "factoids" + File.separator
						+ "MyFactoids.xml").exists())
				return true;

			// Otherwise accept a path pointing at a MyFactoids.xml file
			// inside a factoids directory.
			if(!pathname.toString().contains(("factoids" + File.separator)
					+ ("MyFactoids.xml")))
				return false;
				
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static void validateWorldDirectoryStructure(File pathname)
			throws IOException
	{
		validateWorldDirectoryStructure(pathname.getAbsolutePath());
	}

	/** Creates the configuration directory structure specific to the world 
	 * identified. The directories include an area for the user's 
	 * object and factoid changes. If the path for this world was not 
	 * specified, then a path in the user's path is used. */
	public static void validateWorldDirectoryStructure(World w)
	        throws IOException
	{
		// Transient and baseline worlds get no directories. The default path is built by direct
		// concatenation, so getUserPath must end with a separator.
		if(!w.isTransient() && !w.isBaseline())
		{
			if(w.persistence().source() == null)
			{
		        // Build this world's path for a given platform. 
				String worldName = w.name();
				String userPath = IOUtilities.getUserPath();
		        String worldpath = userPath + "worlds" 
				        + File.separator + worldName + File.separator;
		        
		        w.persistence().source(new Source(worldpath));
			}
			
			validateWorldDirectoryStructure(w.persistence().source().toFile().getAbsolutePath());
		}
	}
	
	private static void validateWorldDirectoryStructure(String path)
	        throws IOException
	{
		// Ensure that writes to the baseline world don't occur
		if(path.contains("baseline/Reality"))
			return;
		
	    try
	    {
	    	if(!path.endsWith(File.separator))
	    		path += File.separator;
	        
			File[] subdirectories = new File[]
					{
							new File(path),
							new File(path + "factoids" + File.separator),
							new File(path + "objects" + File.separator),
					};
			
	        // mkdir creates only one level, so the array must list each parent before its
	        // children. Existing directories are left as they are.
	        for(File f : subdirectories)
	        	if(!f.exists() && !f.mkdir())
	        		throw new IOException("Running Reality could not create a world's subdirectory: " + f);

	        // One folder per submission status, named as SubmissionFile names them
	        for(Submission.Status status : Submission.Status.values())
	        {
	        	File f = new File(path + "factoids" + File.separator + status.toString().toLowerCase() + File.separator);
	        	if(!f.exists() && !f.mkdir())
	        		throw new IOException("Running Reality could not create a world's subdirectory: " + f);
	        }
	    }
	    
		catch (SecurityException se)
	    {
	        // A SecurityException is rethrown as an IOException with a message for the user.
	        throw new IOException("You have not granted Running Reality\n"
	                + "permission to open or modify files on your\n"
	                + "computer. See your Java\n preferences.");
	    }
	}

}
