/*
 * Builds a Stolen event whose first object, from of, is the item and whose second, from the
 * chainable by, is the party named.
 */
package org.cymetix.model.technology.knowledge.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("")
@MetaDataAnnotations.WhenToUse("Use to indicate ")
public class Stolen extends RREvent {
	public static Stolen of(RRObject art) {
		Stolen e = new Stolen();
		e.setObject1(art);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person's name or organization is known.")
	public Stolen by(RRObject person) {
		// A locked event is not altered, and the call throws instead.
		if(isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(person);
		return this;
	}
}
