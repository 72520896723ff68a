/*
 * Builds a RestorationCompleted event, shaped like RestorationBegun: of stores the restored item
 * first, and by adds the restorer second and returns the same event.
 */
package org.cymetix.model.technology.knowledge.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("")
@MetaDataAnnotations.WhenToUse("Use to indicate ")
public class RestorationCompleted extends RREvent {
	public static RestorationCompleted of(RRObject art) {
		RestorationCompleted e = new RestorationCompleted();
		e.setObject1(art);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person's name or organization is known.")
	public RestorationCompleted by(RRObject person) {
		// A locked event keeps its agent, because this throws before anything is written.
		if(isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(person);
		return this;
	}
}
