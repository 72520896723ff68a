/*
 * Dedicated records a dedication ceremony at a structure, with the officiant optionally set as
 * object 2. It declares no handler of its own.
 */
package org.cymetix.model.world.structure.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("A dedication ceremony takes place at a structure.")
@MetaDataAnnotations.WhenToUse("Use when someone holds a dedication, renaming, or rededication ceremony.")
@RREvent.Icon("/org/cymetix/model/world/structure/relationship/Structure.png")
public class Dedicated extends RREvent {

    public static Dedicated of(RRObject structure) {
        Dedicated e = new Dedicated();
        e.setObject1(structure);
        return e;
    }

    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("If the person doing the dedication is known")
    @MetaDataAnnotations.MaxUsage(count = 1)
    public Dedicated by(RRObject nationGovernmentArmyOrPerson) {
        // Once the event is locked, a new object 2 is refused with IllegalArgumentException.
        // MaxUsage above limits this preposition to one use.
        if (isLocked()) throw new IllegalArgumentException();
        setObject2(nationGovernmentArmyOrPerson);
        return this;
    }

}
