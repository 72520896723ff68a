/*
 * Replays the proposals the engine accumulated for retry, under this command's agent, and counts
 * those that now succeed. The engine's list is copied and then cleared, so the loop works on its
 * own snapshot. After each success the proposal's factoids have their error flag reset and a
 * progress event is fired on the calling thread. The start and end messages are queued to the
 * Swing event thread.
 */
package org.cymetix.kernal.engine.constructor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.data.DataException;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.api.world.WorldEvent.WorldProgressEvent;
import org.cymetix.api.world.WorldEvent.WorldProgressEvent.Stage;
import org.cymetix.kernal.engine.WorldEngine;

public class BuildObjectsCascade extends ConstructionCommand
{

    @Override
    public String getCommandName()
    {
        return "Create the objects of the world that were deferred from the first pass awaiting other data to be loaded.";
    }
    
    @Override
    public float getPercentComplete()
    {
        return countOfLinks / countOfLinksEstimatedTotal;
    }

    @Override
    public void processData() throws InterruptedException
    {
        SwingUtilities.invokeLater(() ->  world.fireEvent(new WorldEvent("Creating the links between objects.")));
        
        WorldEngine engine = world.engine();
        
        List<Proposal> proposals = new ArrayList<>(engine.getAccumulatedRetryProposals());
        engine.clearAccumulatedRetryProposals();
        
        countOfLinks = 0;
        // The +1 keeps the divisor above zero on an empty list and keeps progress under 1: with 4
        // proposals that all succeed, it ends at 4 / 5 = 0.8.
        countOfLinksEstimatedTotal = proposals.size() + 1;
        
        WorldProgressEvent event = new WorldProgressEvent(0);
        
        for(Proposal proposal: proposals)
        {
            try
            {                
                proposal.setAgent(getAgent());
                engine.propose(proposal);
                // Reached only when propose returned without throwing, so a proposal that fails
                // again keeps its factoids' error flags.
                proposal.getFactoids().forEach(f -> f.isError = false);
                countOfLinks++;
                
                world.fireEvent(event.setPercentComplete(getPercentComplete(), Stage.LINKAGES));
            }
            catch(DataException | ProposalException e)
            {
            }
            catch(Exception e)
            {
                SwingUtilities.invokeLater(() -> world.fireEvent(new WorldEvent.WorldInjectionExceptionEvent(e)));
                // Data and proposal exceptions are dropped above with no count and no event; any
                // other exception fires an event and is printed unless its message starts with the
                // known missing-type text.
                if(e.getMessage() == null || !e.getMessage().startsWith("None of the factoids provided appears to have RRObjectType information."))
                {
                    System.out.println("[" + proposal.getProposer() + "] Exception during processing of object :: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        
        SwingUtilities.invokeLater(() ->  world.fireEvent(new WorldEvent("  Count of links: " + countOfLinks)));
    }

    private int countOfLinks = 0;
    private float countOfLinksEstimatedTotal = 0;
}
