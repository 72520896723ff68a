/*
 * Records that a place was rediscovered and excavated, with the place as first object and an
 * optional excavator as second.
 */
package org.cymetix.model.world.location.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("")
@MetaDataAnnotations.WhenToUse("Use to indicate a city was rediscovered but not repopulated, and some structures start to be excavated.")
public class Excavated extends RREvent {

  public static Excavated of(RRObject art) {
    Excavated e = new Excavated();
    e.setObject1(art);
    return e;
  }

  // component objects
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If the person's name or organization is known.")
  public Excavated by(RRObject person) {
    // Throws once locked; no usage limit is declared for this preposition.
    if(isLocked()) throw new IllegalArgumentException();
    setObject2(person);
    return this;
  }
}
