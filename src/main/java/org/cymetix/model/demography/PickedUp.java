/*
 * Builds the event of a person picking up an item: of(person) sets the first object and item(...)
 * the second, so PickedUp.of(person).item(item) gives a complete event for InventoryHandler.
 */
package org.cymetix.model.demography;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("A person picked up an item on a known date.")
@MetaDataAnnotations.WhenToUse("Use [Inventory] picked up [Item] when a source dates the action itself; use [Inventory] has item = [Item] for an observation of carrying.")
@RREvent.Data(handler = InventoryHandler.class)
public class PickedUp extends RREvent {

    public static PickedUp of(RRObject person) {
        PickedUp event = new PickedUp();
        event.setObject1(person);
        return event;
    }

    public PickedUp item(RRObject item) {
        // Once the event is locked, its item can no longer be set.
        if (isLocked()) {
            throw new IllegalArgumentException();
        }
        setObject2(item);
        return this;
    }
}
