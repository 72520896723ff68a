/*
 * Announces the step, then initializes the world's route network and marks all its routes as
 * registered, in that order.
 */
package org.cymetix.kernal.engine.constructor;

import org.cymetix.api.world.WorldEvent;

public class ProcessRouteNetwork extends ConstructionCommand
{

    @Override
    public String getCommandName()
    {
        return "Process the route network from sea routes.";
    }

    @Override
    public void processData() throws InterruptedException
    {
        world.fireEvent(new WorldEvent(getCommandName()));
        
        world.routeNetwork().initRoutes();
        
        world.routeNetwork().allRoutesRegistered(true);
    }
        
}
