/*
 * Base for construction steps: callers set the world and agent, then call processData, and
 * subclasses update the shared counters that drive the default progress ratio.
 */
package org.cymetix.kernal.engine.constructor;

import org.cymetix.api.agent.Agent;
import org.cymetix.api.world.World;

public abstract class ConstructionCommand
{    
    public abstract String getCommandName();
    public abstract void processData() throws InterruptedException;
       
    public float getPercentComplete()
    {
        // Int over float gives a float ratio; while the total is still 0 this is 0/0, which is
        // NaN.
        return countOfObjects / countOfObjectsEstimatedTotal;
    }
    
    protected int countOfObjects = 0;
    protected float countOfObjectsEstimatedTotal = 0;
    
    protected Agent agent = null;
    
    public Agent getAgent()
    {
        return agent;
    }
    public void setAgent(Agent newAgent)
    {
        this.agent = newAgent;
    }
    
    protected World world = null;
    
    public World getWorld()
    {
        return world;
    }
    public void setWorld(World newWorld)
    {
        this.world = newWorld;
    }
}
