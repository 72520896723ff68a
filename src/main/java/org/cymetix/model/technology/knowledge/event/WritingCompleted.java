/*
 * Builds a WritingCompleted event in the same shape as WritingBegun: of stores the work first and
 * by stores the writer second, and neither does any date or ordering check.
 */
package org.cymetix.model.technology.knowledge.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("")
@MetaDataAnnotations.WhenToUse("Use to indicate ")
public class WritingCompleted extends RREvent {
	public static WritingCompleted of(RRObject art) {
		WritingCompleted e = new WritingCompleted();
		e.setObject1(art);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person's name or organization is known.")
	public WritingCompleted by(RRObject person) {
		// The writer cannot be replaced once the event is locked.
		if(isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(person);
		return this;
	}
}
