/*
 * An event recording that a person put down an item, built by of(person) and then given the item
 * through item(item).
 */
package org.cymetix.model.demography;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("A person put down an item on a known date.")
@MetaDataAnnotations.WhenToUse("Use [Inventory] put down [Item] when a source dates the action itself; "
    + "use [Inventory] has item = [Item] for an observation of carrying.")
@RREvent.Data(handler = InventoryHandler.class)
public class PutDown extends RREvent
{
    /**
     * The person becomes the event's first object.
     */
    public static PutDown of (RRObject person)
    {
        PutDown event = new PutDown();
        event.setObject1(person);
        return event;
    }
    
    /**
     * The item can be set only while the event is unlocked, and the method returns the event so
     * calls can be chained.
     */
    public PutDown item (RRObject item)
    {
        if (isLocked())
            throw new IllegalArgumentException();
        
        setObject2(item);
        return this;
    }
}
