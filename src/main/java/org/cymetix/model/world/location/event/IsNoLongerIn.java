/*
 * Records that a city leaves a containing object such as a nation. The city is the first object,
 * set by of or city, and the former container is the second, set by isWithin. Each setter throws
 * once the event is locked.
 */
package org.cymetix.model.world.location.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("A city now falls within the borders of a nation, province, or other object.")
@MetaDataAnnotations.WhenToUse("Generated automatically by the history engine.")
public class IsNoLongerIn extends RREvent{

  public static IsNoLongerIn of(RRObject city) {
    IsNoLongerIn e = new IsNoLongerIn();
    e.setObject1(city);
    return e;
  }

  // component objects
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("The city that is now within the nation.")
  @MetaDataAnnotations.MaxUsage( count = 2 )
  public IsNoLongerIn city(RRObject city) {
    if(isLocked()) throw new IllegalArgumentException();
    // Same slot as of, so a later city call replaces the city passed to of.
    setObject1(city);
    return this;
  }

  // verb attributes
  @MetaDataAnnotations.Preposition
  @MetaDataAnnotations.WhenToUse("The nation in which the city is now within.")
  @MetaDataAnnotations.MaxUsage( count = 1 )
  public IsNoLongerIn isWithin(RRObject nation) {
    if(isLocked()) throw new IllegalArgumentException();
    // Despite the method name, this holds the container the city is leaving, stored in the second
    // object.
    setObject2(nation);
    return this;
  }
}
