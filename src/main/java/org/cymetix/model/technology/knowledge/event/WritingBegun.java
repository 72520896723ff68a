/*
 * Builds a WritingBegun event: of stores the work as the first object, and by, which returns the
 * same event for chaining, stores the writer as the second.
 */
package org.cymetix.model.technology.knowledge.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("")
@MetaDataAnnotations.WhenToUse("Use to indicate ")
public class WritingBegun extends RREvent {
	public static WritingBegun of(RRObject art) {
		WritingBegun e = new WritingBegun();
		e.setObject1(art);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person's name or organization is known.")
	public WritingBegun by(RRObject person) {
		// A locked event throws here instead of taking a new writer.
		if(isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(person);
		return this;
	}
}
