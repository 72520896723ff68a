/*
 * Builds a Published event: of stores the published item as the first object and returns the new
 * event, and by sets the publisher in the second slot so calls can be chained.
 */
package org.cymetix.model.technology.knowledge.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("")
@MetaDataAnnotations.WhenToUse("Use to indicate ")
public class Published extends RREvent {
	public static Published of(RRObject art) {
		Published e = new Published();
		e.setObject1(art);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person's name or organization is known.")
	public Published by(RRObject person) {
		// Once the event is locked, it is left unchanged and this call throws.
		if(isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(person);
		return this;
	}
}
