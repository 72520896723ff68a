/*
 * Builds a bare Simple event that holds only one object, the item passed to of, with no
 * preposition method for naming a second party.
 */
package org.cymetix.model.technology.knowledge.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("")
@MetaDataAnnotations.WhenToUse("Use to indicate ")
public class Simple extends RREvent {
	public static Simple of(RRObject art) {
		Simple e = new Simple();
		e.setObject1(art);
		return e;
	}
}
