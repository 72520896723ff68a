/*
 * Builds a Translated event: of stores the work as the first object, and either by, naming the
 * translator, or into, naming the language, fills the second slot.
 */
package org.cymetix.model.technology.knowledge.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("")
@MetaDataAnnotations.WhenToUse("Use to indicate ")
public class Translated extends RREvent {
	public static Translated of(RRObject art) {
		Translated e = new Translated();
		e.setObject1(art);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person's name or organization is known.")
	public Translated by(RRObject person) {
		if(isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(person);
		return this;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the language is known.")
	public Translated into(RRObject language) {
		// The language goes into the same slot as the translator, so into after by replaces the
		// person, and by after into replaces the language.
		if(isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(language);
		return this;
	}
}
