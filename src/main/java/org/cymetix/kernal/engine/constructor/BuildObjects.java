/*
 * Creates one engine object for each object name in the world's factoid database and links each
 * name to its object. For each name it fetches that name's factoids, derives the object type from
 * them, has the engine create the object, then proposes the factoids under this command's agent. A
 * failure on one name fires an injection event and the loop moves on, so one bad object never
 * stops the pass.
 */
package org.cymetix.kernal.engine.constructor;

import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.api.world.WorldEvent.WorldProgressEvent;
import org.cymetix.api.world.WorldEvent.WorldProgressEvent.Stage;
import org.cymetix.kernal.engine.WorldEngine;

public class BuildObjects extends ConstructionCommand
{

    @Override
    public String getCommandName()
    {
        return "Create the objects of the world.";
    }
    
    @Override
    public float getPercentComplete()
    {
        return countOfObjects / countOfObjectsEstimatedTotal;
    }

    @Override
    public void processData() throws InterruptedException
    {
        world.fireEvent(new WorldEvent("Creating the objects of the world."));
        
        Set<Name> names = world.factoidDatabase().getObjectNames();
        
        WorldEngine engine = world.engine();
        
        this.countOfObjects = 0;
        // The total has a floor of 350000, so on a small world progress stays low: with 1000
        // names, finishing all of them gives 1000 / 350000, about 0.003.
        this.countOfObjectsEstimatedTotal = Math.max(names.size() + 1, 350000);
        
        WorldProgressEvent event = new WorldProgressEvent(0);
        
        for(Name oName: names)
        {
            try
            {
                List<Factoid> oFactoids = world.factoidDatabase().getByObject(oName);
                
                RRObject o = engine.create(oName, RRObjectType.lookupFromFactoidList(oFactoids));
                
                engine.propose(o,oFactoids,getAgent());
                // Reached only after propose succeeds, so a name whose creation or proposal throws
                // keeps no object reference.
                oName.setObject(o);
                countOfObjects++;
                
                // Only announce the current percentage every 10 objects
                if(countOfObjects % 10 == 0) SwingUtilities.invokeLater(() -> world.fireEvent(event.setPercentComplete(getPercentComplete(), Stage.OBJECT)));
            }
            catch(Exception e)
            {
                SwingUtilities.invokeLater(() -> world.fireEvent(new WorldEvent.WorldInjectionExceptionEvent(e)));
                
                // Every failure has already fired the injection event above; only null messages
                // and messages outside the two known patterns are also printed with a stack trace.
                if(e.getMessage() == null || !(e.getMessage().contains("None of the factoids provided appears to have RRObjectType information.") || e.getMessage().startsWith("The name [")))
                {
                    System.out.println("[" + oName + "] Exception during processing of object :: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        
        world.fireEvent(new WorldEvent("  Count of objects: " + countOfObjects));
    }
}
