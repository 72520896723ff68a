/*
 * Event for the start of a mutiny: of() puts the structure in the first slot, and by() puts the
 * mutiny's single leader in the second, returning the same event.
 */
package org.cymetix.model.technology.vehicle.event;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;

@MetaDataAnnotations.HistoricalMeaning("The crew of a ship mutinies.")
@MetaDataAnnotations.WhenToUse("Use when to indicate the point at which a mutiny starts.")
public class Mutiny extends RREvent {

	public static Mutiny of(final RRObject structure) {
		final Mutiny e = new Mutiny();
		e.setObject1(structure);
		return e;
	}

	@MetaDataAnnotations.Preposition
	@MetaDataAnnotations.WhenToUse("If there is a single individual leading the mutiny.")
	@MetaDataAnnotations.MaxUsage(count = 1)
	public Mutiny by(final RRObject nationGovernmentArmyOrPerson) {
		// by() throws IllegalArgumentException on a locked event instead of editing it.
		if (isLocked()) {
			throw new IllegalArgumentException();
		}
		setObject2(nationGovernmentArmyOrPerson);
		return this;
	}

}
