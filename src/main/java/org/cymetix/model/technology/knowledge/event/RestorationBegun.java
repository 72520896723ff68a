/*
 * Builds a RestorationBegun event: of takes the item being restored as the first object, and by
 * records the restorer as the second and returns the same event.
 */
package org.cymetix.model.technology.knowledge.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("")
@MetaDataAnnotations.WhenToUse("Use to indicate ")
public class RestorationBegun extends RREvent {
	public static RestorationBegun of(RRObject art) {
		RestorationBegun e = new RestorationBegun();
		e.setObject1(art);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person's name or organization is known.")
	public RestorationBegun by(RRObject person) {
		// The lock check comes first, so a locked event keeps its earlier second object.
		if(isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(person);
		return this;
	}
}
