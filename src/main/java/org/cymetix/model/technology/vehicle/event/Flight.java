/*
 * Event for an object taking flight: of() sets the flying object as the first slot, and by()
 * optionally records the pilot in the second and returns the same event for chaining.
 */
package org.cymetix.model.technology.vehicle.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("And airship takes flight.")
@MetaDataAnnotations.WhenToUse("Use when a specific, historically important flight date is known.")
public class Flight extends RREvent {

	public static Flight of(final RRObject structure) {
		final Flight e = new Flight();
		e.setObject1(structure);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person or organization piloting the flight is known")
	public Flight by(final RRObject nationGovernmentArmyOrPerson) {
		// Changes are refused once the event is locked.
		if (isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(nationGovernmentArmyOrPerson);
		return this;
	}

}
