/*
 * Walks every object in the current world and, for each one that has a factoid cited to Wikipedia,
 * builds one WikiSynopsis, while reporting progress and errors on the supplied listener. The
 * listener's total is set first. Its transferred or errors counter is bumped once per object,
 * progress() fires when transferred is a multiple of ten, and complete() is called once at the
 * end.
 */
package org.cymetix.manager.resource.type.wiki;

import org.openide.util.Exceptions;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.util.ProgressListener;

public class WikiCacheGenerator 
{
    public static void exportObjectsToServer(ProgressListener progressListener)
    {
        int GENERATION_LIMIT = 100000;
        final int ALREADY_COMPLETED = 0;
        // The total is the world's object count, since ALREADY_COMPLETED is 0.
        progressListener.total2transfer = Directory.getCurrentWorld().objects().count() - ALREADY_COMPLETED;
        // A single lock is shared by every synopsis callback. This class never notifies it, so
        // each callback's wait ends after its 1000 ms timeout or on an interrupt.
        Object lock = new Object();
        RRObject.all().forEach((RRObject o) ->
        {
            try {
                // Only objects with a Wikipedia-cited factoid get a synopsis generated
                Directory.getCurrentWorld().factoidDatabase().getByObject(o.name()).stream()
                         .filter(f -> f.citation != null && f.citation.cite != null)
                         .filter(f -> f.citation.cite.equals("Wikipedia"))
                         .anyMatch((Factoid f) -> {
                    new WikiSynopsis(o, event ->
                    {   synchronized(lock) {    try {   lock.wait(1000);    }
                                                        catch (InterruptedException ex) {  Exceptions.printStackTrace(ex);   }   }   }, true); 
                    // The lambda always returns true, so anyMatch stops at the first
                    // Wikipedia-cited factoid and at most one synopsis is built per object.
                    return (true); });
                // This is counted whether or not any Wikipedia factoid was found.
                progressListener.transferred++; } 
            catch(Exception e) {
                System.out.println("Generation error on [" + o.name() + "]   " + e.getMessage());
                progressListener.errors++; }
            // The check also runs after an error, when transferred has not changed.
            if(progressListener.transferred % 10 == 0) {
                System.out.println("Generated " + progressListener.transferred);
                progressListener.progress(); } }); 
        progressListener.complete(); 
    } 
}
