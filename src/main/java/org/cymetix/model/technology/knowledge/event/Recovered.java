/*
 * Builds a Recovered event: of sets the item as the first object, and by, which returns the same
 * event, sets the party named with it as the second.
 */
package org.cymetix.model.technology.knowledge.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("")
@MetaDataAnnotations.WhenToUse("Use to indicate ")
public class Recovered extends RREvent {
	public static Recovered of(RRObject art) {
		Recovered e = new Recovered();
		e.setObject1(art);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person's name or organization is known.")
	public Recovered by(RRObject person) {
		// No update is allowed after locking.
		if(isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(person);
		return this;
	}
}
