/*
 * An event for receiving an award. It is built fluently: of sets the first object, and by or award
 * then fills the second object slot before the event is locked.
 */
package org.cymetix.model.demography.education;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning(
        "Use to indicate receipt of an award, certificate, prize, or degree.")
@MetaDataAnnotations.WhenToUse(
        "Use when the date or award is known with specificity.")
public class Awarded extends RREvent {

    /**
     * This factory creates the event and stores the recipient as the first object; the
     * prepositions below are chained onto the result.
     */
    public static Awarded of(RRObject art) {
        Awarded e = new Awarded();
        e.setObject1(art);
        return e;
    }

    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse(
            "If the name or organization or the award giver is known.")
    public Awarded by(RRObject person) {
        // Once the event is locked, any further change is refused with IllegalArgumentException.
        if (isLocked()) {
            throw new IllegalArgumentException();
        }
        setObject2(person);
        return this;
    }

    /**
     * Like by, this writes its argument into the second object slot and returns the same event so
     * that calls can be chained.
     */
    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse(
            "The award, certificate, prize, or degree.")
    public Awarded award(RRObject person) {
        if (isLocked()) {
            throw new IllegalArgumentException();
        }
        setObject2(person);
        return this;
    }

}
