/*
 * Event for an object running aground and becoming stuck; of() is its only builder, putting the
 * object in the first slot, and no second party can be attached.
 */
package org.cymetix.model.technology.vehicle.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("A ship has run aground and has become stuck.")
@MetaDataAnnotations.WhenToUse("Use when a ship becomes stuck.")
@RREvent.Icon("/org/cymetix/model/world/planet/event/Lake.png")
public class RanAground extends RREvent {

	public static RanAground of(final RRObject structure) {
		final RanAground e = new RanAground();
		e.setObject1(structure);
		return e;
	}

}
