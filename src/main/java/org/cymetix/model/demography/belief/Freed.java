/*
 * Models release from prison as an event whose only object, set by the of factory, is the person
 * freed.
 */
package org.cymetix.model.demography.belief;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("The act of being freed from prison.")
@MetaDataAnnotations.WhenToUse("Use when it is known that someone was imprisoned.")
public class Freed extends RREvent {
    
    /**
     * Each call builds a new event; no date is set here.
     */
    public static Freed of(RRObject person) {
        Freed e = new Freed();
        e.setObject1(person);
        return e;
    }

}
