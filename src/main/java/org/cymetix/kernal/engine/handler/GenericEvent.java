/*
 * Defines a plain event tied to one object that carries only a short name. The event is built with
 * the static of factory and named through the knownAs preposition.
 */
package org.cymetix.kernal.engine.handler;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("An event has occured of historical importance.")
@MetaDataAnnotations.WhenToUse("Use to define an event that happened that has historical importance but is not otherwise defined and does not affect any data, parameter, relationship, or location.")
public class GenericEvent extends RREvent {
    
    public static GenericEvent of(RRObject o) {
        GenericEvent e = new GenericEvent();
        e.setObject1(o);
        return e;
    }
    
    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.Important
    @MetaDataAnnotations.WhenToUse("A short 1-3 word description of the event")
    @MetaDataAnnotations.MaxUsage(count=1)
    public GenericEvent knownAs(Name eventName) {
        // Renaming is refused once the event is locked. MaxUsage allows one knownAs per event.
        if (isLocked()) throw new IllegalArgumentException();
        setName(eventName);
        return this;
    }
    
}
