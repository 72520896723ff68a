/*
 * Marks a government being incorporated as a more formal entity, with the government as first
 * object and an optional initiator as second. It only records the event and changes no timeline.
 */
package org.cymetix.model.world.location.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("A city is incorporated as a more structured political entity.")
@MetaDataAnnotations.WhenToUse("Use to mark the incorporation of a formal government. This event does not start a city timeline, for that use a founded event.")
public class Incorporated extends RREvent {

  public static Incorporated of(RRObject government) {
    Incorporated e = new Incorporated();
    e.setObject1(government);
    return e;
  }

  // component objects
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If the person or organization initiating the incorporation is known.")
  public Incorporated by(RRObject personNationOrCity) {
    // Locked events reject changes; repeated calls before locking overwrite the second object.
    if(isLocked()) throw new IllegalArgumentException();
    setObject2(personNationOrCity);
    return this;
  }
}
