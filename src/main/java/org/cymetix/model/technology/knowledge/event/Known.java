/*
 * Builds a Known event marking that an item is known at a date; of sets the item as first object
 * and by optionally names the knower as second object on the same instance.
 */
package org.cymetix.model.technology.knowledge.event;

import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
import org.cymetix.api.agent.MetaDataAnnotations.Preposition;
import org.cymetix.api.agent.MetaDataAnnotations.WhenToUse;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@HistoricalMeaning("")
@WhenToUse("Use to indicate that something is known at the designated time, even if the date it was discovered is unknown")
public class Known extends RREvent {

  public static Known of(RRObject art) {
    Known e = new Known();
    e.setObject1(art);
    return e;
  }

  @Preposition
  @WhenToUse("If the person's name or organization is known.")
  public Known by(RRObject person) {
    // Locked events throw before any change.
    if (isLocked()) throw new IllegalArgumentException();
    setObject2(person);
    return this;
  }

}
