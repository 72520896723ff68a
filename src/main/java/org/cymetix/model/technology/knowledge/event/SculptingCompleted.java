/*
 * Builds a SculptingCompleted event: of stores the work in the first slot, and the chainable by
 * stores the sculptor in the second, as in SculptingBegun.
 */
package org.cymetix.model.technology.knowledge.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("")
@MetaDataAnnotations.WhenToUse("Use to indicate ")
public class SculptingCompleted extends RREvent {
	public static SculptingCompleted of(RRObject art) {
		SculptingCompleted e = new SculptingCompleted();
		e.setObject1(art);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person's name or organization is known.")
	public SculptingCompleted by(RRObject person) {
		// After locking, by throws and the second object stays as it was.
		if(isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(person);
		return this;
	}
}
