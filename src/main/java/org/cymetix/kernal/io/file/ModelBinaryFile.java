/*
 * Saves a World and its objects to one Java serialization stream and loads it back, merging the
 * result into an existing World. write and read must agree on the layout. The stream holds an int
 * count, the object type registry and the World itself. Then, for each WorldLayer in declaration
 * order, it holds an int count followed by that many objects. read adds objects in batches and
 * reports progress through LoadingCallback.
 */
package org.cymetix.kernal.io.file;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.world.TypeRegistry;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldLayer;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.InstalledFile;

/**
 * Creates a binary file of a model that can be quickly loaded.
 */
public class ModelBinaryFile
{
    
    private static final Logger log = Logger.getLogger( ModelBinaryFile.class.getName() );

    /**
     * Both are static and reset by every constructor; read replaces the estimate with the count
     * stored in the file.
     */
    public static int objectCountAccumulator = 0;
    public static int objectCountEstimate = 10000;
    
    public static final boolean DEBUG = false;

    final World world;
    final InstalledFile file;

    public ModelBinaryFile(final World w, final InstalledFile s)
    {
        world = w;
        file = s;
        
        objectCountAccumulator = 0;
        objectCountEstimate = 50000;
    }

    public InstalledFile getFile()
    {
        return file;
    }
    
    /**
     * Static, so only one read runs at a time across all instances; it is cleared in finally, so a
     * failed load does not block later ones.
     */
    private static boolean isLoading = false;

    public synchronized void read(final LoadingCallback callback) throws IOException, InvalidClassException, ClassNotFoundException
    {
        if(isLoading)
            throw new IOException("Can not load two WorldBinaryFiles at the same time.");
        
        isLoading = true;

        log.info( () -> "Reading ModelBinaryFile..." );

        long t1 = System.currentTimeMillis();

        try
        {
            // Reads through a 1,000,000-byte buffer, and every read below must follow the exact
            // order used by write.
            final ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream( file.toInputStream(), 1_000_000 ));

            // First value is the world.size() that write stored, kept as objectCountEstimate.
            objectCountEstimate = ois.readInt();
            
            // The registry must be read to get past it to the World, but its value is not used.
            final TypeRegistry<RRObjectType> ignore = (TypeRegistry<RRObjectType>) ois.readObject();

            final World loadedWorld = (World) ois.readObject();

            // The loaded World is merged first; the objects that follow are then added layer by
            // layer to the merged world.
            world.merge(loadedWorld);

            // Objects go in batches of 20000 so the callback can report progress; it receives each
            // batch size, not a running total.
            final int accumulator_size = 20000;
            final ArrayList<RRObject> accumulator = new ArrayList<>( accumulator_size );
            for( final WorldLayer layer : WorldLayer.values() )
            {
                final int objectsInLayer = ois.readInt();

                for( int i=0; i<objectsInLayer; i++ )
                {
                    final RRObject o = (RRObject) ois.readObject();

                    accumulator.add( o );

                    if( accumulator.size() >= accumulator_size )
                    {
                        world.add( layer, accumulator );
                        
                        if(callback != null)
                            callback.loaded( accumulator.size() );
                        
                        accumulator.clear();
                    }
                }
                // Flushes the rest of each layer; the callback may receive 0 here when the layer
                // is empty or its size is a multiple of 20000.
                world.add( layer, accumulator );

                if(callback != null)
                    callback.loaded( accumulator.size() );
                
                accumulator.clear();
            }

            ois.close();
        }
        
        finally
        {
            isLoading = false;
        }

        long t2 = System.currentTimeMillis();

        log.info( () -> "Loading time for ModelBinaryFile is: " + (((double)(t2-t1))/1000.) );
    }

    public synchronized void write() throws IOException
    {
        log.info( () -> "Writing world model binary file..." );

        final FileOutputStream fos = new FileOutputStream( file.toFile() );
        final ObjectOutputStream oos = new ObjectOutputStream( fos );
        
        // Becomes read's objectCountEstimate; the per-layer counts written below are what bound
        // read's loops.
        oos.writeInt(world.size());

        // The object type registry precedes the world object.
        oos.writeObject( Directory.ObjectTypes );

        log.info( () -> "Writing world object..." );
        oos.writeObject( world );
        log.info( () -> "Done writing world object." );


        log.info( () -> "Writing list of objects..." );
        // Layer counts carry no layer name, so WorldLayer.values() must keep the same order for
        // writing and reading.
        for( final WorldLayer layer : WorldLayer.values() )
        {
            final List<RRObject> o_layer = world
                    .objects( layer, null )
                    .toList();
                    

            log.info( () -> "Writing " + o_layer.size() + " objects for layer " + layer.name() + "..." );

            oos.writeInt( o_layer.size() );
            
            for( final RRObject o : o_layer )
                oos.writeObject( o );
        }
        log.info( () -> "Done writing list of objects." );


        oos.close();
    }

    public synchronized void copyToBaseline() throws IOException
    {
        // Proceeds only when the user.name system property is exactly "baselineadmin"; otherwise
        // nothing is moved.
        if( !System.getProperty("user.name").equals("baselineadmin") )
            throw new IOException( "You do not have permission\n" +
                                    "to modify the baseline\n" +
                                    "\"Reality\" world." );

        final File origin = file.toFile();
        final File destination = new InstalledFile("model/model.obj").toFile();
        // renameTo moves instead of copying, so after success the file is gone from its old path.
        final boolean success = origin.renameTo( destination );
        if( !success )
            throw new IOException( "Running Reality could not move " + origin + " to " + destination );
    }

    private boolean isInstalled = false;
    public synchronized boolean isInstalled()
    {
        // A true result is cached, a false one is checked again on each call, and any exception
        // during the check counts as not installed.
        if( !isInstalled )
            try
            {
                final InstalledFile test = new InstalledFile("model/model.obj");
                
                if( test.exists() )
                    isInstalled = true;
            }
            catch( final Exception e ) {}

        return isInstalled;
    }
    
    /**
     * Called during read with the size of each batch just added to the world.
     */
    public static interface LoadingCallback
    {
        public void loaded(final int count);
    }
}
