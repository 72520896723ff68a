/*
 * Marks the end of a siege, with the besieged place as first object and at most one lifter as
 * second. Any armies nearby are left where they are.
 */
package org.cymetix.model.world.location.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("A siege of a city ends or is lifted.")
@MetaDataAnnotations.WhenToUse("Use to indicate the date the siege is lifted. If there are armies encamped near the city, move them away manually.")
public class SiegeLifted extends RREvent  {
  public static SiegeLifted of(RRObject government) {
    SiegeLifted e = new SiegeLifted();
    e.setObject1(government);
    return e;
  }

  // component objects
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("If the person or army lifting the siege is known.")
  @MetaDataAnnotations.MaxUsage( count = 1 )
  public SiegeLifted by(RRObject personNationOrCity) {
    // Locked events reject this change, so the lifter must be set before locking.
    if(isLocked()) throw new IllegalArgumentException();
    setObject2(personNationOrCity);
    return this;
  }
}
