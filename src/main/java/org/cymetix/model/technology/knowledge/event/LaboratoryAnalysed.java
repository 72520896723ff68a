/*
 * Builds a LaboratoryAnalysed event: of sets the analysed item as first object, while by and at
 * both write the second object slot, so a chain using both keeps only the later value.
 */
package org.cymetix.model.technology.knowledge.event;

import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
import org.cymetix.api.agent.MetaDataAnnotations.Preposition;
import org.cymetix.api.agent.MetaDataAnnotations.WhenToUse;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@HistoricalMeaning("")
@WhenToUse("Use to indicate ")
public class LaboratoryAnalysed extends RREvent {

  public static LaboratoryAnalysed of(RRObject art) {
    LaboratoryAnalysed e = new LaboratoryAnalysed();
    e.setObject1(art);
    return e;
  }

  @Preposition
  @WhenToUse("If the person's name or organization is known.")
  public LaboratoryAnalysed by(RRObject person) {
    if (isLocked()) throw new IllegalArgumentException();
    setObject2(person);
    return this;
  }

  @Preposition
  @WhenToUse("If the laboratory's name or organization is known.")
  public LaboratoryAnalysed at(RRObject organization) {
    // Shares by's lock guard: a locked event throws IllegalArgumentException rather than store the
    // organization.
    if (isLocked()) throw new IllegalArgumentException();
    setObject2(organization);
    return this;
  }

}
