/*
 * Marks the start of a siege, with the besieged place as first object and up to two besiegers
 * declared for the second.
 */
package org.cymetix.model.world.location.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("A siege of a city begins.")
@MetaDataAnnotations.WhenToUse("Use to mark that a city is under seige.")
public class SiegeLaid extends RREvent {
  public static SiegeLaid of(RRObject government) {
    SiegeLaid e = new SiegeLaid();
    e.setObject1(government);
    return e;
  }

  // component objects
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If the person or army laying the siege is known.")
  @MetaDataAnnotations.MaxUsage( count = 2 )
  public SiegeLaid by(RRObject personNationOrCity) {
    // Throws once locked; each call before locking overwrites the second object.
    if(isLocked()) throw new IllegalArgumentException();
    setObject2(personNationOrCity);
    return this;
  }
}
