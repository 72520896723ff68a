/*
 * Marks the date an agreement's provisions take effect after signing; it offers only the of
 * factory, which wraps the agreement as object1, and declares no handler or Data annotation.
 */
package org.cymetix.model.organization.government.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("The date the provisions of a document or agreement become effective, after " +
    "signiture.")
@MetaDataAnnotations.WhenToUse("Use when there is a known date after the known signature date.")
public class EnteredIntoEffect extends RREvent {

  public static EnteredIntoEffect of(RRObject government) {
    EnteredIntoEffect e = new EnteredIntoEffect();
    e.setObject1(government);
    return e;
  }
}
