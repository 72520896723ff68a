/*
 * Builds a Lost event: of makes the event with the lost item as first object, and by returns the
 * same event with who lost it as second object.
 */
package org.cymetix.model.technology.knowledge.event;

import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
import org.cymetix.api.agent.MetaDataAnnotations.Preposition;
import org.cymetix.api.agent.MetaDataAnnotations.WhenToUse;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@HistoricalMeaning("")
@WhenToUse("Use to indicate ")
public class Lost extends RREvent {

  public static Lost of(RRObject art) {
    Lost e = new Lost();
    e.setObject1(art);
    return e;
  }

  @Preposition
  @WhenToUse("If the person's name or organization is known.")
  public Lost by(RRObject person) {
    // Locked events reject edits.
    if (isLocked()) throw new IllegalArgumentException();
    setObject2(person);
    return this;
  }

}
