/*
 * Runs the same retry pass as BuildObjectsCascade, reapplying every accumulated retry proposal
 * under this command's agent after copying and clearing the engine's list. Here every event,
 * including start, progress and the final count, is fired directly on the calling thread, and the
 * factoids' error flags are left as they are.
 */
package org.cymetix.kernal.engine.constructor;

import java.util.ArrayList;
import java.util.List;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.data.DataException;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.api.world.WorldEvent.WorldProgressEvent;
import org.cymetix.api.world.WorldEvent.WorldProgressEvent.Stage;
import org.cymetix.kernal.engine.WorldEngine;

public class BuildObjectsReinterpolate extends ConstructionCommand
{

    @Override
    public String getCommandName()
    {
        return "Create the links between objects";
    }
    
    @Override
    public float getPercentComplete()
    {
        return countOfLinks / countOfLinksEstimatedTotal;
    }

    @Override
    public void processData() throws InterruptedException
    {
        world.fireEvent(new WorldEvent("Creating the links between objects."));
        
        WorldEngine engine = world.engine();
        
        List<Proposal> proposals = new ArrayList<>(engine.getAccumulatedRetryProposals());
        engine.clearAccumulatedRetryProposals();
        
        countOfLinks = 0;
        // With an empty list the total is 1, so the divisor never reaches zero and
        // getPercentComplete stays 0.
        countOfLinksEstimatedTotal = proposals.size() + 1;
        
        WorldProgressEvent event = new WorldProgressEvent(0);
        
        for(Proposal proposal: proposals)
        {
            try
            {                
                proposal.setAgent(getAgent());
                engine.propose(proposal);
                // Counted only after propose returns; data and proposal exceptions below skip both
                // the count and the progress event.
                countOfLinks++;
                
                world.fireEvent(event.setPercentComplete(getPercentComplete(), Stage.LINKAGES));
            }
            catch(DataException | ProposalException e)
            {
            }
            catch(Exception e)
            {
                world.fireEvent(new WorldEvent.WorldInjectionExceptionEvent(e));
                // Unlike the quiet catch above, this path always fires the injection event, and it
                // prints unless the message begins with the known missing-type text.
                if(e.getMessage() == null || !e.getMessage().startsWith("None of the factoids provided appears to have RRObjectType information."))
                {
                    System.out.println("[" + proposal.getProposer() + "] Exception during processing of object :: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        
        world.fireEvent(new WorldEvent("  Count of links: " + countOfLinks));
    }

    private int countOfLinks = 0;
    private float countOfLinksEstimatedTotal = 0;
}
