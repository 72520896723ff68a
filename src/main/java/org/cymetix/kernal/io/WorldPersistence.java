package org.cymetix.kernal.io;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.json.JSONException;
import org.cymetix.api.world.Submission;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.api.world.WorldListener;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.file.ArchiveFile;
import org.cymetix.kernal.io.file.BaselineFile;
import org.cymetix.kernal.io.file.FactoidDatabaseFile;
import org.cymetix.kernal.io.file.ModelBinaryFile;
import org.cymetix.kernal.io.file.MyFactoidsFile;
import org.cymetix.kernal.io.file.RRWorldFile;
import org.cymetix.kernal.io.file.SubmissionFile;
import org.cymetix.kernal.io.file.WorldXMLFile;
import org.cymetix.kernal.io.operation.XMLFactoidRepair;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.layer.Layer;
import org.cymetix.manager.resource.project.ProjectAssistant;

/**
 * Holds a world's load state and its file handles. The file handles and the loading flag are
 * transient, so a deserialized instance is not loading and recreates its files on first use.
 */
public class WorldPersistence implements Serializable
{
   private final static Logger log = Logger.getLogger(WorldPersistence.class.getName());

   private final World world;

   //===========================================================================================
   // Constructor
   //===========================================================================================

   public WorldPersistence(World w)
   {
      this.world = w;
   }

   private String lastExceptionMessage = null;

   //===========================================================================================
   // Return the loading status of this world
   //===========================================================================================

   public String getStatus()
   {
      // Loading is checked first, so a partly filled world reports that it is loading rather than
      // a count.
      if (this.isModelLoading())
      {
         return "Timeline is loading...";
      }
      else if (this.world.isEmpty())
      {
         return "Timeline is not loaded.";
      }
      else if (this.world.isBaseline())
      {
         return "Loaded " + this.world.size() + " objects. Read-only.";
      }
      else
      {
         return "Loaded " + this.world.size() + " objects. Editable.";
      }
   }

   //===========================================================================================
   // Clear and load this world, if it is not the loaded world. Otherwise, do nothing.
   //===========================================================================================

   public synchronized void ensureIsLoaded()
   {
      // Worlds are matched by name, ignoring case. If the current world has this name, nothing
      // happens, even when it is a different World instance.
      if( Directory.getCurrentWorld() == null || !Directory.getCurrentWorld().name().equalsIgnoreCase(world.name()) )
      {
         // Is the previous world loading?
         if( Directory.getCurrentWorld() != null && Directory.getCurrentWorld().persistence().isModelLoading() )
         {
            log.info(() -> "The world [" + Directory.getCurrentWorld().name() + "] is loading; queuing [" + world.name() + "] to load when it finishes.");

            // Remember the world that is loading
            final World currentWorld = Directory.getCurrentWorld();

            // Add a listener for world loaded, to trigger the load for this world
            currentWorld.addWorldListener( new WorldListener()
            {
               // Fires once: the listener removes itself, then calls ensureIsLoaded again, which
               // rechecks every condition from the start.
               @Override public void worldChanged(WorldEvent event)
               {
                  if( event instanceof WorldEvent.WorldLoadedEvent )
                  {
                     currentWorld.removeWorldListener(this);
                     world.persistence().ensureIsLoaded();
                  }
               }
            });
         }
         else
         {
            try
            {
               // load() throws unless the world is empty. The current world is set before loading,
               // so a repeat call sees this world as current and the queuing check above finds its
               // loading flag.
               this.world.clear();
               Directory.setCurrentWorld(this.world);
               this.load();
               // load() returns as soon as its threads start, so the frame receives the world
               // while it is still loading.
               ApplicationFrame.getApplicationFrame().setWorld(this.world);
               ApplicationFrame.getApplicationFrame().getWorldTimelineManager().setWorld(this.world);
            }
            catch (IllegalArgumentException iae)
            {
               // By the time this is caught, this world is already the current world.
               log.warning(iae.getMessage());
            }
         }
      }
   }

   //===========================================================================================
   // Load this world on a background thread: copy it from the loaded baseline, or read the
   // binary model file, then read the editable XML factoids.
   // Layers and data sources are loaded on a second thread.
   //===========================================================================================

   public synchronized void load()
   {
      // Are we already loading?
      if( this.isModelLoading )
      {
         return;
      }

      // Only an empty world can be loaded. To reload a world, clear it first.
      if( !this.world.isEmpty() )
      {
         throw new IllegalArgumentException("This world has already been loaded. Clear it first, then reload.");
      }

      // Only one world may load at a time
      if( isAnyWorldLoading() )
      {
         throw new IllegalArgumentException("Another world is loading. Wait for it to finish, then reload [" + this.world.name() + "].");
      }

      // Reset the counter
      ModelBinaryFile.objectCountAccumulator = 0;

      Thread loadingThread = new Thread()
      {
         public void run()
         {
            // Check for concurrency
            if( isModelLoading || isAnyWorldLoading )
            {
               // This return sits outside the try, so the finally below does not clear the flags
               // of the load that is already running.
               return;
            }

            // Mark this world as loading
            isModelLoading = true;

            // Set any world loading
            isAnyWorldLoading = true;

            try
            {
               // Notify that we are loading
               SwingUtilities.invokeLater(() -> world.fireEvent(new WorldEvent("Loading world [" + world.name() + "]...")));

               // If the baseline is already loaded, copy its objects instead of reading the binary file
               World baseline = Directory.getBaselineWorld();

               // Copy only when this world is not the baseline and the baseline is in memory. The
               // baseline is then cleared to free its memory, so the next such load reads the
               // binary file instead.
               if( !world.isBaseline() && !baseline.isEmpty() )
               {
                  // Set up an estimate of how many objects are being gathered in RAM
                  ModelBinaryFile.objectCountEstimate = world.size();

                  // Now copy in the objects that are here already in RAM
                  world.copyFrom(baseline);

                  // Update progress
                  ModelBinaryFile.objectCountAccumulator = (int)(world.size() * 0.85);

                  // Clear the baseline's RAM to recover the bulk of the RAM
                  baseline.clear();

                  // Update progress
                  ModelBinaryFile.objectCountAccumulator = (int) (world.size() * 0.9);
               }
               else if( modelBinaryFile().isInstalled() )
               {
                  // Read the binary model file; without an installed model the world starts empty
                  modelBinaryFile().read( n ->
                  {
                     SwingUtilities.invokeLater(() ->
                     {
                        // Report progress from the object count accumulator
                        float percentComplete = (float)ModelBinaryFile.objectCountAccumulator/(float)ModelBinaryFile.objectCountEstimate;
                        world.fireEvent(new WorldEvent.WorldProgressEvent(percentComplete));
                     });
                  });
               }

               if( world.isEditable() && !world.isTransient() )
               {
                  // Read MyFactoids.xml and the pending submission files; a file that needs repair is repaired
                  // and the load is aborted
                  final WorldXMLFile file_MyFactoids = myFactoidsXMLFile();

                  try
                  {
                     // Now read MyFactoids.xml
                     file_MyFactoids.read();
                  }
                  catch (XMLFactoidRepair.XMLFactoidFileNeedsRepairException e)
                  {
                     // The file is repaired, then the exception is rethrown so the outer catch
                     // ends the load. Objects already read stay in the world, and ensureIsLoaded
                     // clears the world before it loads again.
                     file_MyFactoids.repair();
                     throw e;
                  }

                  // Next, read the submission queue files that are PENDING
                  for (SubmissionFile file_SubmittedButPending : submittedXMLFiles())
                  {
                     if (file_SubmittedButPending.getStatus() == Submission.Status.PENDING)
                     {
                        try
                        {
                           file_SubmittedButPending.read();
                        }
                        catch (XMLFactoidRepair.XMLFactoidFileNeedsRepairException e)
                        {
                           file_SubmittedButPending.repair();
                           throw e;
                        }
                     }
                  }
               }

               // Mark progress as complete
               ModelBinaryFile.objectCountAccumulator = (int) (world.size() * 1.0);

               // Notify that we are loaded
               isModelLoading = false;

               // There is no longer any world loading
               isAnyWorldLoading = false;

               // Notify that we are loaded
               SwingUtilities.invokeLater(() ->{ world.fireEvent(new WorldEvent.WorldLoadedEvent()); });
            }
            // An XML factoid file was repaired; the world has to be reloaded
            catch (XMLFactoidRepair.XMLFactoidFileNeedsRepairException e)
            {
               lastExceptionMessage = "The world's file had to be repaired. Reload it from the 'Edit -> History Engine -> Reload' menu.";
               System.out.println(e.getMessage());
               SwingUtilities.invokeLater(() ->{ world.fireEvent(new WorldEvent.WorldLoadedExceptionEvent(lastExceptionMessage, e)); });
               return;
            }
            // The binary file does not match the current engine's classes
            catch (InvalidClassException e)
            {
               lastExceptionMessage = "This world's file must be reconstructed due to an upgrade to Running Reality's core engine.";
               System.out.println(e.getMessage());
               SwingUtilities.invokeLater(() ->{ world.fireEvent(new WorldEvent.WorldLoadedExceptionEvent(lastExceptionMessage, e)); });
               return;
            }
            // More general file error case:
            catch (IOException e)
            {
               lastExceptionMessage = "This world's file can not be loaded, due to a file error.";
               SwingUtilities.invokeLater(() ->{ world.fireEvent(new WorldEvent.WorldLoadedExceptionEvent(lastExceptionMessage, e)); });
               e.printStackTrace();
               return;
            }
            catch (Exception e)
            {
               lastExceptionMessage = "This world's file can not be loaded, due to an internal error.";
               SwingUtilities.invokeLater(() ->{ world.fireEvent(new WorldEvent.WorldLoadedExceptionEvent(lastExceptionMessage, e)); });
               e.printStackTrace();
               return;
            }
            finally
            {
               // Runs on every exit from the try, including the early returns in the catches, so a
               // failed load does not block later loads or leave getStatus reporting loading.
               isModelLoading = false;
               isAnyWorldLoading = false;
            }
         }
      };

      loadingThread.setName("World Persistence Loader");
      loadingThread.start();

      // Load the layers and data sources named in the RRWorld file on a separate thread
      Thread loadingLayersThread = new Thread()
      {
         public void run()
         {
            try
            {
               // Don't load the RRWorld for the baseline world
               if (world.isBaseline())
               {
                  return;
               }

               // Read the RRWorld
               RRWorldFile rrworld = getRRWorldFile();

               // At start the frame is still being built: it runs queued events (the attaches
               // below) before it has made its data-source manager, so wait for it, up to 5 s.
               boolean anyToAttach = !rrworld.layers().isEmpty() || !rrworld.datasources().isEmpty();
               for (int i = 0; anyToAttach && i < 50 && ApplicationFrame.getApplicationFrame().getDataSourceManager() == null; i++)
                  Thread.sleep(100);

               // Attach all layers
               for (Layer image : rrworld.layers())
               {
                  // Notify that we are loading something
                  log.info(() -> "Loading layer " + image.name());

                  // Attach the layer's data source on the event dispatch thread
                  SwingUtilities.invokeLater(() ->
                  {
                     try
                     {
                        ApplicationFrame.getApplicationFrame().getDataSourceManager().attachLoadedDataSource(image.source());
                     }
                     catch (Exception e_layer)
                     {
                        world.fireEvent(new WorldEvent("Invalid layer parameter: " + e_layer.getMessage()));
                        e_layer.printStackTrace();
                     }
                  });
               }

               // Attach all data sources
               for (DataSource dataSource : rrworld.datasources())
               {
                  // Notify that we are loading something
                  log.info(() -> "Loading data source " + dataSource.name());

                  // Attach the data source on the event dispatch thread
                  SwingUtilities.invokeLater(() ->
                  {
                     try
                     {
                        ApplicationFrame.getApplicationFrame().getDataSourceManager().attachLoadedDataSource(dataSource);
                     }
                     catch (Exception e_ds)
                     {
                        world.fireEvent(new WorldEvent("Invalid data source parameter: " + e_ds.getMessage()));
                        log.log(Level.SEVERE, e_ds.getMessage(), e_ds);
                        e_ds.printStackTrace();
                     }
                  });
               }

               // Change to this project, if it was offered
               rrworld.projecttitle().ifPresent((p)-> ProjectAssistant.setSelectedProject(p));
            }
            catch (Exception e)
            {
               SwingUtilities.invokeLater(() ->{ world.fireEvent(new WorldEvent("Problem parsing the RRWorld file.")); });
               WorldPersistence.log.log(Level.SEVERE, e.getMessage(), e);
               e.printStackTrace();
            }
         }
      };

      loadingLayersThread.setName("World Layers Loader");
      loadingLayersThread.start();
   }

   //===========================================================================================
   // Is the model loading?
   //===========================================================================================

   // Whether this world's model is loading
   private transient boolean isModelLoading = false;

   public synchronized boolean isModelLoading()
   {
      return isModelLoading;
   }

   // Whether any world is loading; only one world loads at a time
   private static transient boolean isAnyWorldLoading = false;

   public static boolean isAnyWorldLoading()
   {
      return isAnyWorldLoading;
   }


   //===========================================================================================
   // Files
   //===========================================================================================

   private transient ModelBinaryFile wbf = null;
   private transient FactoidDatabaseFile wfdf = null;
   private transient MyFactoidsFile myf = null;
   private transient RRWorldFile rrworld = null;
   private transient WorldLog enginelog = null;
   private transient WorldLog submitlog = null;

   public ModelBinaryFile modelBinaryFile()
   {
      if( wbf == null )
         wbf = new ModelBinaryFile(world, World.BASELINE_MODEL_SOURCE);

      return wbf;
   }

   public FactoidDatabaseFile databaseBinaryFile()
   {
      if( wfdf == null )
         wfdf = new FactoidDatabaseFile(world, new InstalledFile("model/database.obj"));

      return wfdf;
   }

   public MyFactoidsFile myFactoidsXMLFile() throws IOException
   {
      if( myf == null )
      {
         if (world.isBaseline())
         {
            // Unchecked, so it is not covered by the IOException in the signature.
            throw new IllegalArgumentException("There is no MyFactoids.xml file for the baseline world.");
         }
         myf = new MyFactoidsFile(world);
      }

      return myf;
   }

   /**
    * Scans factoids/<status in lower case>/ under source() for every status. A missing folder, or
    * any error building the path, adds nothing for that status. A file that fails to open is
    * skipped, and directories and hidden files are ignored.
    */
   public List<SubmissionFile> submittedXMLFiles()
   {
      if( world.isBaseline() )
         return Collections.emptyList();

      ArrayList<SubmissionFile> list = new ArrayList<>();

      for( org.cymetix.api.world.Submission.Status status : Submission.Status.values() )
      {
         try
         {
            Source path = new Source(source() + "factoids" + File.separator + status.toString().toLowerCase() + File.separator);

            if( path.exists() )
            {
               for( File f : path.toFile().listFiles() )
               {
                  if( !f.isDirectory() && !f.isHidden() )
                  {
                     try
                     {
                        list.add( new SubmissionFile(world, status, new Source(f)) );
                     }
                     catch(Exception e)
                     {
                        e.printStackTrace();
                     }
                  }
               }
            }
         }
         catch( Exception e )
         {
            // not present on drive
         }
      }

      return list;
   }

   /**
    * Every entry in the archive folder is listed, including directories. If an error occurs, the
    * files added before it are still returned.
    */
   public List<ArchiveFile> archivedXMLFiles()
   {
      if( world.isBaseline() )
         return Collections.emptyList();

      ArrayList<ArchiveFile> list = new ArrayList<>();

      try
      {
         Source path = new Source(source() + "factoids" + File.separator + "archive" + File.separator);

         for( File f : path.toFile().listFiles() )
         {
            list.add( new ArchiveFile(world, new Source(f)) );
         }
      }
      catch( Exception e )
      {
         // not present on drive
      }

      return list;
   }

   /**
    * Allowed only for the baseline or a reconstructable world. The order is fixed:
    * ReferenceCitations, then SubTypeDefinitions, then the other top-level XML files, then team,
    * then submissions, each group sorted by path.
    */
   private List<BaselineFile> baselineXMLFiles() throws IOException
   {
      if( !world.isBaseline() && !world.isReconstructable()  )
      {
         throw new IllegalArgumentException("Only the baseline world can access the baseline factoids.");
      }

      ArrayList<BaselineFile> list = new ArrayList<>();

      InstalledFile factoidDirectory = new InstalledFile("factoids/");

      list.add(new BaselineFile(world, new InstalledFile("factoids/ReferenceCitations.xml").toSource()) );
      list.add(new BaselineFile(world, new InstalledFile("factoids/SubTypeDefinitions.xml").toSource()) );

      // The remaining baseline files, sorted by name
      Files.list(factoidDirectory.toFile().toPath())
            .map(Path::toFile)
            .filter( f -> f.toString().endsWith(".xml") )
            .filter(f -> !f.toString().contains("ReferenceCitations"))
            .filter(f -> !f.toString().contains("SubTypeDefinitions"))
            .sorted()
            .map( f -> new BaselineFile(world, new Source(f)) )
            .forEach( bf -> list.add(bf));

      Files.list(new InstalledFile("factoids/team/").toFile().toPath())
            .map(Path::toFile)
            .filter( f -> f.toString().endsWith(".xml") )
            .sorted()
            .map( f -> new BaselineFile(world, new Source(f)) )
            .forEach( bf -> list.add(bf) );

      Files.list(new InstalledFile("factoids/submissions/").toFile().toPath())
            .map(Path::toFile)
            .filter( f -> f.toString().endsWith(".xml") )
            .sorted()
            .map( f -> new BaselineFile(world, new Source(f)) )
            .forEach( bf -> list.add(bf) );

      return list;
   }

   /**
    * Order: baseline files, if any, then MyFactoids.xml, then submission files of every status.
    */
   public List<WorldXMLFile> allXMLFiles() throws IOException
   {
      ArrayList<WorldXMLFile> list = new ArrayList<>();

      if( world.isBaseline() || world.isReconstructable() )
      {
         list.addAll( baselineXMLFiles() );
      }

      if( !world.isBaseline() )
         list.add(myFactoidsXMLFile());
      list.addAll( submittedXMLFiles() );

      return list;
   }

   /**
    * Created once and cached. A JSON format error becomes IllegalArgumentException. Nothing is
    * cached on failure, so the next call tries again.
    */
   public synchronized RRWorldFile getRRWorldFile() throws IOException
   {
      if( rrworld == null )
      {
         if (world.isBaseline())
         {
            throw new IllegalArgumentException("There is no RRWorld file for the baseline world.");
         }
         try
         {
            rrworld = new RRWorldFile(world);
         }
         catch (JSONException ex)
         {
            throw new IllegalArgumentException("The RRWorld file has an invalid format.");
         }
      }

      return rrworld;

   }

   /**
    * Get the engine log file for this world.
    * @return the engine log, or null for the baseline world
    */
   public WorldLog getEngineLogFile()
   {
      if (world.isBaseline())
      {
         return null;
      }

      if (enginelog == null)
      {
         enginelog = new WorldLog(world, "objects" + File.separator + "Engine.log");
      }

      return enginelog;
   }

   /**
    * Returns null for the baseline world; callers must check for it.
    */
   public WorldLog getSubmissionLogFile()
   {
      if (world.isBaseline())
      {
         return null;
      }

      // Create the submission log on first use
      if (submitlog == null)
      {
         submitlog = new WorldLog(world, "factoids" + File.separator + "Submission.log");
      }

      return submitlog;
   }


   //===========================================================================================
   // The local source for this world; may be null.
   //===========================================================================================

   private Source localSource = null;

   public Source source()
   {
      return localSource;
   }

   /**
    * Null clears the source. File sources become absolute and normalized, with the world name
    * appended unless it is already the last path element (compared case-sensitively). For world
    * "Europe", "/data/worlds" becomes "/data/worlds/Europe/", and "/data/worlds/Europe" stays at
    * that folder.
    */
   public void source(Source s)
   {
      if (s != null)
      {
         // Automatically append the name of the world to the local source
         if (s.getProtocol() == Source.Protocol.FILE || s.getProtocol() == Source.Protocol.USERHOME)
         {
            try
            {
               Path sourcePath = s.toFile().toPath().toAbsolutePath().normalize();
               Path sourceName = sourcePath.getFileName();
               if (sourceName == null || !sourceName.toString().equals(world.name()))
               {
                  sourcePath = sourcePath.resolve(world.name()).normalize();
               }
               s = new Source(sourcePath.toString() + File.separator);
            }
            catch (IOException ex)
            {
               throw new IllegalArgumentException("Can not resolve the local source for world [" + world.name() + "].", ex);
            }
         }
         else
         {
            // Other sources always end with a separator. The name is appended only if it does not
            // appear anywhere in the text, so a parent folder that contains the name is left
            // unchanged.
            if (!s.toString().endsWith(File.separator))
            {
               s = new Source(s.toString() + File.separator);
            }
            if (!s.toString().contains(world.name()))
            {
               s = new Source(s.toString() + world.name() + File.separator);
            }
         }
      }

      localSource = s;
   }
}
