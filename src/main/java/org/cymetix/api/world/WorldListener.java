/*
 * Callback that receives each WorldEvent; it can be written as a lambda.
 */
package org.cymetix.api.world;

import java.util.EventListener;

@FunctionalInterface
public interface WorldListener
   extends EventListener
{
   public void worldChanged(WorldEvent worldEvent);
}
