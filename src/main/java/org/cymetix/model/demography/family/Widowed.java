/*
 * An event with a single fluent preposition: of sets the first person and from sets the other
 * person, and the class has no handler.
 */
package org.cymetix.model.demography.family;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning(
        "A marriage of two people.")
@MetaDataAnnotations.WhenToUse(
        "Use when both or only one of the people in the marraige is known.")
public class Widowed extends RREvent {

    public static Widowed of(RRObject person) {
        Widowed e = new Widowed();
        e.setObject1(person);
        return e;
    }

    /**
     * The other person is stored as the second object, with at most one use allowed, and the same
     * event is returned for chaining; a locked event throws IllegalArgumentException.
     */
    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse(
            "If the other person's name is known.")
    @MetaDataAnnotations.MaxUsage(count = 1)
    public Widowed from(RRObject person) {
        if (isLocked()) {
            throw new IllegalArgumentException();
        }
        setObject2(person);
        return this;
    }

}
