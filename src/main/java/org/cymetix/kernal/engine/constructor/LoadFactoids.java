/*
 * Reads every XML file the world's persistence layer lists and stores each usable factoid as a
 * baseline entry in the factoid database. The files' estimated counts are summed first to give
 * progress a denominator, then each file is parsed by its own reader. Listeners route citations,
 * type links and subtypes straight into the world and hold voids back in a list. Voids are added
 * to the baseline only after every file has been read, and a failure in one file fires a
 * load-exception event while the loop goes on to the next file.
 */
package org.cymetix.kernal.engine.constructor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Optional;

import javax.swing.SwingUtilities;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Void;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.world.TypeLink;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.api.world.WorldEvent.WorldProgressEvent;
import org.cymetix.api.world.WorldEvent.WorldProgressEvent.Stage;
import org.cymetix.kernal.io.file.WorldXMLFile;
import org.cymetix.kernal.io.operation.XMLFactoidReader;

public class LoadFactoids extends ConstructionCommand
{
    @Override
    public String getCommandName()
    {
        return "Load factoids into the internal database";
    }

    @Override
    public float getPercentComplete()
    {
        return percentComplete;
    }
    
    @Override
    public void processData() throws InterruptedException
    {
        SwingUtilities.invokeLater(() -> world.fireEvent(new WorldEvent("Loading factoids into the internal database.")));

        float estimatedNumberOfFactoids = 0;
        float countOfFactoids = 0;
        
        WorldProgressEvent event = new WorldProgressEvent(0);
        
        try
        {
            // The iterable is walked twice below, first to sum the estimates and then to read, so
            // both walks need to yield the same files.
            Iterable<WorldXMLFile> files = world.persistence().allXMLFiles();
            
            for(WorldXMLFile file: files) estimatedNumberOfFactoids += file.getFactoidEstimatedCount();
            
            for(WorldXMLFile file: files)
            {
                try
                {
                    int countOfFactoidsFromJustThisFile = 0;
                    XMLFactoidReader reader = new XMLFactoidReader(file.getSource());
                    
                    // The same listener fields are attached to every file's reader, so citations,
                    // links, subtypes and voids from all files go into one set of stores.
                    reader.addCitationReadListener(citationListener);
                    reader.addVoidReadListener(voidListener);
                    reader.addSubTypeReadListener(subTypeListener);
                    reader.addTypeLinkReadListener(linkListener);
                    
                    while(reader.hasMoreFactoids())                
                    {
                        Optional<Factoid> f = reader.readFactoid();

                        // Factoids that are absent, have no object or have no reference spelling
                        // are skipped silently and not counted.
                        if(f.isPresent() && f.get().object != null && f.get().object.getReferenceSpelling() != null)
                        { 
                            world.factoidDatabase().addBaseline(f.get());
                            countOfFactoids++;
                            countOfFactoidsFromJustThisFile++;
                            
                            // Float division: 250 factoids read against an estimate of 1000 gives
                            // 0.25, and the ratio can pass 1 when the estimate is low.
                            percentComplete = (countOfFactoids / estimatedNumberOfFactoids);
                            
                            // The queued task reads the percentComplete field when it runs, not
                            // when it is queued, so it may show a later value.
                            if(countOfFactoids % 100 == 0) SwingUtilities.invokeLater(() -> world.fireEvent(event.setPercentComplete(percentComplete, Stage.FACTOID_DB)));
                        }  
                    }
                    
                    // A final copy is needed because the lambda below cannot capture a counter
                    // that the loop changes.
                    final int countOfFactoidsFromJustThisFile_final = countOfFactoidsFromJustThisFile;
                    SwingUtilities.invokeLater(() -> world.fireEvent(new WorldEvent("  Loaded " + file + " (" + countOfFactoidsFromJustThisFile_final + "factoids)")));
                    SwingUtilities.invokeLater(() -> world.fireEvent(event.setPercentComplete(percentComplete, Stage.FACTOID_DB)));
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    SwingUtilities.invokeLater(() -> world.fireEvent(new WorldEvent.WorldLoadedExceptionEvent("  There was a problem loading factoids from file: " + file, e)));
                }
            }
            
            // Inject any Factoid Voids
            for(Void v: accumulatedFactoidVoids)
            {                
                try
                {
                    // Each void has its own try, so one rejected void fires an injection event
                    // naming that void while the rest are still added.
                    world.factoidDatabase().addBaseline(v);
                }
                catch(Exception e)
                {
                    SwingUtilities.invokeLater(() -> world.fireEvent(new WorldEvent.WorldInjectionExceptionEvent(v, e)));
                }
            }
            
            long countOfFactoids_final = (long)countOfFactoids;
            SwingUtilities.invokeLater(() -> world.fireEvent(new WorldEvent("  Count of factoids: " + countOfFactoids_final)));
            SwingUtilities.invokeLater(() -> world.fireEvent(new WorldEvent("  Count of factoids that are voided: " + accumulatedFactoidVoids.size())));
        }
        catch (IOException e)
        {
            // Only failures outside the per-file try end up here, such as listing the files or
            // reading their estimates, and then no factoids are read at all.
            e.printStackTrace();
            SwingUtilities.invokeLater(() -> world.fireEvent(new WorldEvent.WorldLoadedExceptionEvent("No factoids could be found.", e)));
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            SwingUtilities.invokeLater(() -> world.fireEvent(new WorldEvent.WorldLoadedExceptionEvent("Webstarted CymeTix can not load factoids.", e)));
        }
    }
    
    /**
     * Filled by voidListener while files are read; its size is the void count reported at the end.
     */
    private ArrayList<Void> accumulatedFactoidVoids = new ArrayList<Void>();
    
    private float percentComplete = 0;
    
    XMLFactoidReader.ResultListener<Citation> citationListener = (Citation c) -> {world.citationDatabase().add(c);};
    
    XMLFactoidReader.ResultListener<TypeLink> linkListener = (TypeLink l) -> {world.addLink(l);};
    
    XMLFactoidReader.ResultListener<org.cymetix.api.data.Void> voidListener = (org.cymetix.api.data.Void v) -> {accumulatedFactoidVoids.add(v);};
    
    XMLFactoidReader.ResultListener<RRObjectSubType> subTypeListener = (RRObjectSubType ost) -> {world.addOrMergeSubType(ost);};

}
