/*
 * Event for raising a sunken structure: of() puts the structure in the first slot, and by() puts
 * the party doing the raising in the second, returning the same event.
 */
package org.cymetix.model.technology.vehicle.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("A ship is raised from the seabed or riverbed.")
@MetaDataAnnotations.WhenToUse("Use when the date is know.")
public class Raised extends RREvent {

	public static Raised of(final RRObject structure) {
		final Raised e = new Raised();
		e.setObject1(structure);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person or organization doing the raising is known")
	@MetaDataAnnotations.MaxUsage(count = 1)
	public Raised by(final RRObject nationGovernmentArmyOrPerson) {
		// Locked events reject the change by throwing.
		if (isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(nationGovernmentArmyOrPerson);
		return this;
	}

}
