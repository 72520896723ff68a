/*
 * Defines a generic damage event for a vehicle, with an optional damaging party as object 2; it
 * declares no handler, unlike BrokenDown, whose handler sets the structure condition to damaged.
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

@HistoricalMeaning("A vehicle is damaged.")
@WhenToUse("Use when the source of damage is unknown, otherwise use explosion, fire, collision, etc....")
@Icon("/org/cymetix/model/world/location/event/Fire.png")
public class Damaged extends RREvent {
	public static Damaged of(RRObject structure) {
		val e = new Damaged();
		e.setObject1(structure);
		return e;
	}

	@Preposition
	@WhenToUse("If the person, thing, or organization doing the damage is known.")
	@MaxUsage(count = 1)
	public Damaged by(RRObject nationGovernmentArmyOrPerson) {
		if (isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(nationGovernmentArmyOrPerson);
		return this;
	}
}
