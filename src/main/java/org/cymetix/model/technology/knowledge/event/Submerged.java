/*
 * Builds a Submerged event: of sets the item as the first object, and by names a person or
 * organization as the second and returns the same event.
 */
package org.cymetix.model.technology.knowledge.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("")
@MetaDataAnnotations.WhenToUse("Use to indicate ")
public class Submerged extends RREvent {
	public static Submerged of(RRObject art) {
		Submerged e = new Submerged();
		e.setObject1(art);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person's name or organization is known.")
	public Submerged by(RRObject person) {
		// A locked event throws here instead of taking a new second object.
		if(isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(person);
		return this;
	}
}
