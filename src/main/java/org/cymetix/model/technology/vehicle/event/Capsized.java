/*
 * Defines a capsizing event for a ship, with the vessel as object 1 and an optional cause as
 * object 2; it declares no handler and no Creation or Termination marker.
 */
package org.cymetix.model.technology.vehicle.event;

import lombok.val;
import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
import org.cymetix.api.agent.MetaDataAnnotations.MaxUsage;
import org.cymetix.api.agent.MetaDataAnnotations.Preposition;
import org.cymetix.api.agent.MetaDataAnnotations.WhenToUse;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.event.RREvent.Icon;
import org.cymetix.api.object.RRObject;

@HistoricalMeaning("A ship turns on its side and capsizes.")
@WhenToUse("Use when a ship capsizes. Does not end the ship timeline.")
@Icon("/org/cymetix/model/world/planet/event/Lake.png")
public class Capsized extends RREvent {
	public static Capsized of(RRObject structure) {
		val e = new Capsized();
		e.setObject1(structure);
		return e;
	}

	@Preposition
	@WhenToUse("If the storm or other ship forcing the ship over is known")
	@MaxUsage(count = 1)
	public Capsized by(RRObject storm) {
		if (isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(storm);
		return this;
	}
}
