/*
 * Builds a Printed event for a work: of puts the work in the first object slot, and by may then
 * add the person or organization in the second slot.
 */
package org.cymetix.model.technology.knowledge.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("")
@MetaDataAnnotations.WhenToUse("Use to indicate ")
public class Printed extends RREvent {
	public static Printed of(RRObject art) {
		Printed e = new Printed();
		e.setObject1(art);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person's name or organization is known.")
	public Printed by(RRObject person) {
		// A locked event cannot be altered, and the IllegalArgumentException thrown here carries
		// no message.
		if(isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(person);
		return this;
	}
}
