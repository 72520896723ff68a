/*
 * Defines the start of a ship repair in dry dock, with an optional repairing party as object 2; no
 * handler is declared.
 */
package org.cymetix.model.technology.vehicle.event;

import lombok.val;
import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
import org.cymetix.api.agent.MetaDataAnnotations.MaxUsage;
import org.cymetix.api.agent.MetaDataAnnotations.Preposition;
import org.cymetix.api.agent.MetaDataAnnotations.WhenToUse;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@HistoricalMeaning("A ship is brought into dry dock to begin a repair.")
@WhenToUse("Use when the repair of a ship is started.")
public class DryDocked extends RREvent {
	public static DryDocked of(RRObject structure) {
		val e = new DryDocked();
		e.setObject1(structure);
		return e;
	}

	@Preposition
	@WhenToUse("If the person or organization doing the repair is known")
	@MaxUsage(count = 1)
	public DryDocked by(RRObject nationGovernmentArmyOrPerson) {
		if (isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(nationGovernmentArmyOrPerson);
		return this;
	}
}
