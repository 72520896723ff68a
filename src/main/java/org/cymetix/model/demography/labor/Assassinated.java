/*
 * Defines assassination as a kind of death event, built fluently. The static factory records the
 * victim as the event's first object. The chained preposition records the assassin as the second
 * object while the event is still unlocked.
 */
package org.cymetix.model.demography.labor;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.object.RRObject;
import org.cymetix.model.demography.family.Death;

@MetaDataAnnotations.HistoricalMeaning(value = "An assassination of someone.")
@MetaDataAnnotations.WhenToUse(value = "Use this variant on a death event for when the person dies by assassination.")
public class Assassinated extends Death {
    public static Assassinated of (RRObject person) {
        Assassinated e = new Assassinated();
        e.setObject1(person);
        return e;
    }

    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse(value = "The assassin, if known. This can't handle the case of Julius Caesar having so many assassins, thought.")
    @MetaDataAnnotations.MaxUsage(count = 3)
    public Assassinated by (RRObject person) {
        // A locked event refuses a new assassin with IllegalArgumentException, so set it before
        // the event is locked.
        if (isLocked())
            throw new IllegalArgumentException();

        setObject2(person);

        return this;
    }
}
