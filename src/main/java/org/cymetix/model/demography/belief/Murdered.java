/*
 * Models a death by murder as a subtype of Death: of sets the victim as the first object and by
 * sets the murderer as the second.
 */
package org.cymetix.model.demography.belief;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.object.RRObject;
import org.cymetix.model.demography.family.Death;

/**
 * TODO Consider adding wanted, charge, and capture events
 *
 */
@MetaDataAnnotations.HistoricalMeaning("The murder of someone.")
@MetaDataAnnotations.WhenToUse("Use this variant on a death event for when the person dies by murder or homicide.")
public class Murdered extends Death {
    
    public static Murdered of(RRObject person) {
        Murdered e = new Murdered();
        e.setObject1(person);
        return e;
    }

    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("The murderer, if known.")
    @MetaDataAnnotations.MaxUsage(count = 3)
    public Murdered by(RRObject person) {
        // Throws IllegalArgumentException on a locked event, leaving the second object as it was.
        if (isLocked()) {
            throw new IllegalArgumentException();
        }
        setObject2(person);
        return this;
    }

}
