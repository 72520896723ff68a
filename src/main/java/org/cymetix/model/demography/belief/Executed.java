/*
 * Models a death by execution as a subtype of Death, built by chaining: of sets the person who
 * died as the first object and by sets the executioner as the second.
 */
package org.cymetix.model.demography.belief;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.object.RRObject;
import org.cymetix.model.demography.family.Death;

/**
 * TODO Consider adding wanted, charge, and capture events
 *
 */
@MetaDataAnnotations.HistoricalMeaning("The execution of someone.")
@MetaDataAnnotations.WhenToUse("Use this variant on a death event for when the person dies by execution.")
public class Executed extends Death {
    
    public static Executed of(RRObject person) {
        Executed e = new Executed();
        e.setObject1(person);
        return e;
    }

    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse("The executioner, if known, as a person or a government.")
    @MetaDataAnnotations.MaxUsage(count = 3)
    public Executed by(RRObject person) {
        // On a locked event this throws IllegalArgumentException before the second object is set.
        if (isLocked()) {
            throw new IllegalArgumentException();
        }
        setObject2(person);
        return this;
    }   

}
