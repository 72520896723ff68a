/*
 * Marks the start of construction on a structure. It declares no handler of its own and carries
 * only the structure, which of(...) sets as object 1.
 */
package org.cymetix.model.world.structure.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("Begin the construction phase for a structure.")
@MetaDataAnnotations.WhenToUse("Use when the construction begin/finish dates are known. Separately, use a 'built' event to indicate start of structure's timeline, probably the same date as consruction began (or earlier).")
@RREvent.Icon("/org/cymetix/model/world/structure/relationship/Structure.png")
public class BeginConstruction extends RREvent {

    /**
     * Sets only object 1. Dating and asserting happen on the returned instance.
     */
    public static BeginConstruction of(RRObject structure) {
        BeginConstruction e = new BeginConstruction();
        e.setObject1(structure);
        return e;
    }

}
