/*
 * Builds a SculptingBegun event: of stores the work as the first object, and by, which returns
 * this same event, stores the sculptor as the second.
 */
package org.cymetix.model.technology.knowledge.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("")
@MetaDataAnnotations.WhenToUse("Use to indicate ")
public class SculptingBegun extends RREvent {
	public static SculptingBegun of(RRObject art) {
		SculptingBegun e = new SculptingBegun();
		e.setObject1(art);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person's name or organization is known.")
	public SculptingBegun by(RRObject person) {
		// Changing the sculptor is refused once the event is locked.
		if(isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(person);
		return this;
	}
}
