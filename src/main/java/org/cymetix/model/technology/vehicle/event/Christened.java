/*
 * Defines a christening event for a ship that can optionally name who performed it; no handler is
 * declared.
 */
package org.cymetix.model.technology.vehicle.event;

import lombok.val;
import org.cymetix.api.agent.MetaDataAnnotations.HistoricalMeaning;
import org.cymetix.api.agent.MetaDataAnnotations.Preposition;
import org.cymetix.api.agent.MetaDataAnnotations.WhenToUse;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@HistoricalMeaning("A ship is christened.")
@WhenToUse("Use when there is a specific date and celebration known.")
public class Christened extends RREvent {
	public static Christened of(RRObject structure) {
		val e = new Christened();
		e.setObject1(structure);
		return e;
	}

	@Preposition
	@WhenToUse("If the person or organization doing the christening is known.")
	public Christened by(RRObject nationGovernmentArmyOrPerson) {
		if (isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(nationGovernmentArmyOrPerson);
		return this;
	}
}
