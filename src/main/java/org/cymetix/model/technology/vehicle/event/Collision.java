/*
 * Defines a collision event whose object 1 is one vehicle and whose optional object 2, set by
 * with, is the other party; no handler is declared.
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

@HistoricalMeaning("A vehicle collides with (or is hit by) another.")
@WhenToUse("Use for the bigger vehicle or vessel. This event does not terminate the timeline.")
@Icon("/org/cymetix/model/world/location/event/Fire.png")
public class Collision extends RREvent {
	public static Collision of(RRObject structure) {
		val e = new Collision();
		e.setObject1(structure);
		return e;
	}

	@Preposition
	@WhenToUse("If the vessel, aircraft, or other object is known")
	@MaxUsage(count = 1)
	public Collision with(RRObject nationGovernmentArmyOrPerson) {
		if (isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(nationGovernmentArmyOrPerson);
		return this;
	}
}
