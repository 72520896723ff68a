/*
 * Empties the world, then the factoid database's baseline, reporting progress 0 before and 1
 * after, with every event queued to the Swing event thread in call order.
 */
package org.cymetix.kernal.engine.constructor;

import javax.swing.SwingUtilities;

import org.cymetix.api.world.WorldEvent;
import org.cymetix.api.world.WorldEvent.WorldProgressEvent;

public class ClearWorld extends ConstructionCommand
{
    @Override
    public String getCommandName()
    {
        return "Clear the world's timeline";
    }

    @Override
    public float getPercentComplete()
    {
        // Fixed at 1 because this command keeps no counters.
        return 1f;
    }

    @Override
    public void processData() throws InterruptedException
    {
        world.clear();
        SwingUtilities.invokeLater(() -> world.fireEvent(new WorldProgressEvent(0f)));
        
        // Clear the baseline factoids of the factoid database
        SwingUtilities.invokeLater(() -> world.fireEvent(new WorldEvent("  Clearing factoid database...")));
        // Runs on the calling thread, so the queued messages around it may show up later on the
        // event thread.
        world.factoidDatabase().clearBaseline();
        SwingUtilities.invokeLater(() -> world.fireEvent(new WorldEvent("  Factoid database cleared and ready.")));
        
        SwingUtilities.invokeLater(() -> world.fireEvent(new WorldProgressEvent(1f)));
    }    
}
