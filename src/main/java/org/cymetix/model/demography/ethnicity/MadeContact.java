/*
 * An event recording contact between two parties, built fluently: of sets the first party and with
 * sets the other.
 */
package org.cymetix.model.demography.ethnicity;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning(
        "An organization, group, or person made contact with another in a way that was historically significant.")
@MetaDataAnnotations.WhenToUse(
        "Use to denote the date of a meeting or first contact, if such a date is known.")
public class MadeContact extends RREvent {

    /**
     * This factory stores the party that made contact as the first object of a new event.
     */
    public static MadeContact of(RRObject person) {
        MadeContact e = new MadeContact();
        e.setObject1(person);
        return e;
    }

    /**
     * The other party is stored as the second object, with at most one use allowed, and the same
     * event is returned for chaining; a locked event throws IllegalArgumentException.
     */
    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse(
            "The other organization, person, or group.")
    @MetaDataAnnotations.MaxUsage(count = 1)
    public MadeContact with(RRObject other) {
        if (isLocked()) {
            throw new IllegalArgumentException();
        }
        setObject2(other);
        return this;
    }

}
