/*
 * Event marking the start of a refit: of() sets the vehicle in the first slot, and by() sets the
 * party doing the refit in the second and returns the same event.
 */
package org.cymetix.model.technology.vehicle.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("A vehicle is refit to a new purpose.")
@MetaDataAnnotations.WhenToUse("Use when to indicate the start of the refit process.")
public class Refit extends RREvent {

	public static Refit of(final RRObject structure) {
		final Refit e = new Refit();
		e.setObject1(structure);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If the person or organization doing the refit is known")
	@MetaDataAnnotations.MaxUsage(count = 1)
	public Refit by(final RRObject nationGovernmentArmyOrPerson) {
		// A locked event throws instead of being changed.
		if (isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(nationGovernmentArmyOrPerson);
		return this;
	}

}
