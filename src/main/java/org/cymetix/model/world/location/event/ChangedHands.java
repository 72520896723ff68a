/*
 * Records a city changing hands without violence, with the city as first object and the new holder
 * as an optional second object, plus an optional name. It is built by chaining of, by and knownAs
 * before the event locks. Unlike the captured event it draws nothing on the map.
 */
package org.cymetix.model.world.location.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("A city changes hands in a non-violent way, that may be temporary.")
@MetaDataAnnotations.WhenToUse("Use when a city is known to have changed hands on a specific date. Alternatively, use a captured event if the event was known to be violent.")
@RREvent.Icon("/org/cymetix/model/world/location/event/Attacked.png")
public class ChangedHands extends RREvent {

  public static ChangedHands of(RRObject city) {
    ChangedHands e = new ChangedHands();
    e.setObject1(city);
    return e;
  }

  // component objects
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If the army, nation, of commander taking control is known")
  @MetaDataAnnotations.MaxUsage(count = 1)
  public ChangedHands by(RRObject nationGovernmentArmyOrPerson) {
    // Locked events reject changes, so the holder must be set before locking.
    if(isLocked()) throw new IllegalArgumentException();
    setObject2(nationGovernmentArmyOrPerson);
    return this;
  }

  // verb attributes
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If this change of hands is known by a specific name.")
  public ChangedHands knownAs(Name eventName) {
    // Same lock rule as by; the name replaces any name set earlier.
    if(isLocked()) throw new IllegalArgumentException();
    setName(eventName);
    return this;
  }
}
