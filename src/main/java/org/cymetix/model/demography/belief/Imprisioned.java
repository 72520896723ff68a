/*
 * Models imprisonment as an event built by chaining: of names the prisoner as the first object, at
 * sets the place as the second object, and because takes a reason.
 */
package org.cymetix.model.demography.belief;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("The act of being imprisoned.")
@MetaDataAnnotations.WhenToUse("Use when it is known that someone was imprisoned, with the reason, only if known.")
public class Imprisioned extends RREvent {
    
    public static Imprisioned of(RRObject person) {
        Imprisioned e = new Imprisioned();
        e.setObject1(person);
        return e;
    }
    
    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("The location of the imprisonment.")
    @MetaDataAnnotations.MaxUsage(count = 1)
    public Imprisioned at(RRObject building) {
        // A locked event rejects the location with IllegalArgumentException before the second
        // object is touched.
        if (isLocked()) {
            throw new IllegalArgumentException();
        }
        setObject2(building);
        return this;
    } 
    
    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("If the specific charge, conviction, or reason is known.")
    @MetaDataAnnotations.MaxUsage(count = 1)
    public Imprisioned because(String reason) {
        // A locked event rejects this call with IllegalArgumentException; otherwise the same event
        // is returned for further chaining.
        if (isLocked()) {
            throw new IllegalArgumentException();
        }
        // TODO -- put this in causedby when such a reason str is added
        return this;
    }

}
