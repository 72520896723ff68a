/*
 * Models a city-wide general strike as an event whose first object is the city. An optional name
 * is set through a chained setter, which refuses changes once the event is locked.
 */
package org.cymetix.model.demography.labor;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning(value = "A city-wide general strike of workers.")
@MetaDataAnnotations.WhenToUse(value = "Use for the date on which the strike begins. Use for city-wide strikes, not company-specific ones.")
public class GeneralStrike extends RREvent {
    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse(value = "The city where the strike occurs.")
    @MetaDataAnnotations.MaxUsage(count = 1)
    public GeneralStrike of (RRObject city) {
        // Sets the city as this event's first object and returns this event.
        setObject1(city);
        return this;
    }

    @MetaDataAnnotations.Preposition
    @MetaDataAnnotations.WhenToUse(value = "If this strike is known by a specific name.")
    public GeneralStrike knownAs (Name eventName) {
        // A locked strike event rejects a new name with IllegalArgumentException, so the name must
        // be set before locking.
        if (isLocked())
            throw new IllegalArgumentException();

        setName(eventName);

        return this;
    }
}
