/*
 * Event for the start of a modernization: of() records the structure in the first slot, and by()
 * records the party doing the work in the second, returning the same event for further chaining.
 */
package org.cymetix.model.technology.vehicle.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("A ship undergoes a major effort to modernize it.")
@MetaDataAnnotations.WhenToUse("Use when the modernization effort for a ship is started.")
public class Modernized extends RREvent {

	public static Modernized of(final RRObject structure) {
		final Modernized e = new Modernized();
		e.setObject1(structure);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person or organization doing the modernization is known")
	@MetaDataAnnotations.MaxUsage(count = 1)
	public Modernized by(final RRObject nationGovernmentArmyOrPerson) {
		// The second slot can only be set while the event is unlocked.
		if (isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(nationGovernmentArmyOrPerson);
		return this;
	}

}
