/*
 * Drained records a specific draining of the water held behind a dam. It has no handler, and
 * of(...) only sets the structure as object 1.
 */
package org.cymetix.model.world.structure.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("Drain the water from behind a dam.")
@MetaDataAnnotations.WhenToUse("Use when there was a specific event to drain the water.")
@RREvent.Icon("/org/cymetix/model/world/planet/event/Lake.png")
public class Drained extends RREvent {

    public static Drained of(RRObject structure) {
        Drained e = new Drained();
        e.setObject1(structure);
        return e;
    }

}
