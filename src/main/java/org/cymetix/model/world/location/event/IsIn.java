/*
 * Records that a city falls within a containing object such as a nation. The city is the first
 * object, set by of or city, and the container is the second, set by isWithin. Each setter throws
 * once the event is locked.
 */
package org.cymetix.model.world.location.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("A city now falls within the borders of a nation, province, or other object.")
@MetaDataAnnotations.WhenToUse("Generated automatically by the history engine.")
public class IsIn extends RREvent{

  public static IsIn of(RRObject city) {
    IsIn e = new IsIn();
    e.setObject1(city);
    return e;
  }

  // component objects
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("The city that is now within the nation.")
  @MetaDataAnnotations.MaxUsage( count = 2 )
  public IsIn city(RRObject city) {
    if(isLocked()) throw new IllegalArgumentException();
    // Writes the same slot as of, so calling city after of replaces the city given there.
    setObject1(city);
    return this;
  }

  // verb attributes
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("The nation in which the city is now within.")
  @MetaDataAnnotations.MaxUsage( count = 1 )
  public IsIn isWithin(RRObject nation) {
    if(isLocked()) throw new IllegalArgumentException();
    // The container goes in the second object; a later call replaces an earlier one.
    setObject2(nation);
    return this;
  }
}
